/*
 * Runs an automatic operation on a fixture bill with one operation variable set. It then finds the
 * bill that the operation made and checks that its status is the value the variable carried.
 */
package kd.tmc.cim.revenue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataLoader;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.TestData;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/** Automatic runs move the bills they make to the status that the operation variables name. */
public class OperationVariablesTest {

    @Before
    public void setUp() {
        TestData.load("/revenue/auto.json", "");
    }

    private static void op(String entity, String key, String billNo, String variable, String value) {
        OperateOption option = OperateOption.create();
        option.setVariableValue(variable, value);
        // Fails the test at once if the operation reports failure, before any made bill is looked
        // up.
        assertTrue(TmcOperateServiceHelper.execOperateWithoutThrow(key, entity,
                new Object[]{DataLoader.idOf(entity, billNo)}, option).isSuccess());
    }

    private static DynamicObject made(String entity, String field, Object source) {
        // Takes the first match; no match throws, which fails the test.
        return Store.query(entity, new QFilter(field, "=", source)).get(0);
    }

    @Test
    public void autoRevenueSubmitsAndRedepositAudits() {
        op("cim_deposit", "autorevenue", "DA1", "billstatus_param", "B");
        // The revenue bill made for DA1 is found through its source bill id.
        assertEquals("B", made("cim_dptrevenue", "sourcebillid", DataLoader.idOf("cim_deposit", "DA1")).getString("billstatus"));
        op("cim_deposit", "redeposit", "DD2", "billstatus_param", "C");
        assertEquals("C", made("cim_deposit", "srcdepositno", "DD2").getString("billstatus"));
    }
}
