/*
 * Scheduled task that creates a new MarketAbcAutoDeployService on every run and calls its process
 * method with null in place of an entity array, leaving all work to that service.
 */
package kd.tmc.cim.bussiness.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.tmc.cim.bussiness.opservice.supermarket.MarketAbcAutoDeployService;

/**
 * 农行理财超市自动配置的定时服务
 */
public class MarketAbcDeployTask extends AbstractTask {
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        MarketAbcAutoDeployService service = new MarketAbcAutoDeployService();
        service.process(null);
    }
}
