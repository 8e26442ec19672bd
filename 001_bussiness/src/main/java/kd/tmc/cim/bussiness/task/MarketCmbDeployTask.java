/*
 * Scheduled task that creates a new MarketCmbAutoDeployService on every run and calls its process
 * method with null in place of an entity array, leaving all work to that service.
 */
package kd.tmc.cim.bussiness.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.tmc.cim.bussiness.opservice.supermarket.MarketCmbAutoDeployService;

/**
 * 招行理财超市自动配置的定时服务
 */
public class MarketCmbDeployTask extends AbstractTask {
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        MarketCmbAutoDeployService service = new MarketCmbAutoDeployService();
        service.process(null);
    }
}
