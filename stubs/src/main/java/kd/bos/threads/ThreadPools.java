// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.threads;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** Background work; the stand-in runs it at once, and its failure does not reach the caller. */
public class ThreadPools {
    private static final Log LOG = LogFactory.getLog(ThreadPools.class);

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            LOG.error("background task " + name + " failed", e);
        }
    }
}
