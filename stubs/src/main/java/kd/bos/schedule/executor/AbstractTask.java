// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/** A scheduled task: the scheduler (here, whoever runs it) calls execute with the context and the job's parameters. */
public abstract class AbstractTask {
    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;
}
