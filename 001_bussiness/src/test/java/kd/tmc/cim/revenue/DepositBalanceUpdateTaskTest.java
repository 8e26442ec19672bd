package kd.tmc.cim.revenue;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataLoader;
import kd.bos.host.Session;
import kd.bos.host.Store;
import kd.tmc.cim.bussiness.task.DepositBalanceUpdateTask;

/** The deposit balance task runs as the scheduler calls it and, having no body, leaves the deposits as they are. */
public class DepositBalanceUpdateTaskTest {

    @Test
    public void taskRunsAndChangesNothing() {
        Store.reset();
        Session.set(1L, "admin", 0L);
        DataLoader.load("{\"cim_deposit\": [{\"billno\": \"D1\", \"amount\": 1000, \"surplusamount\": 400}]}");
        new DepositBalanceUpdateTask().execute(RequestContext.get(), new HashMap<>());
        DynamicObject deposit = Store.loadAll("cim_deposit").get(0);
        assertEquals(0, deposit.getBigDecimal("surplusamount").compareTo(new java.math.BigDecimal("400")));
    }
}
