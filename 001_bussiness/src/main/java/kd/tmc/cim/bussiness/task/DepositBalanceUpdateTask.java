/*
 * Scheduled task whose execute method accepts the request context and parameter map and returns
 * without doing any work.
 */
package kd.tmc.cim.bussiness.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 定期存款余额更新的定时服务
 */
public class DepositBalanceUpdateTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

    }
}
