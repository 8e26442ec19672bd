/*
 * Tests the scheduled autorevenue operation on one deposit from the revenue data, after setUp
 * gives its revenue plan a row dated today that is not yet processed. autoRevenue runs the
 * operation with billstatus_param set to C and returns the result without throwing. Each test
 * checks either the audited revenue bill linked from the deposit or the refusal reported for the
 * deposit.
 */
package kd.tmc.cim.revenue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.host.ops.LinkStore;
import kd.tmc.cim.TestData;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/** The scheduled revenue of a deposit whose plan has a row dated today. */
public class AutoRevenueTest {
    /**
     * Primary key of the deposit in the revenue data that both tests run on.
     */
    private static final long DEP1 = 1100000000001L;

    @Before
    public void setUp() throws Exception {
        // The data is reloaded before each test, so the plan row below is added to a fresh
        // deposit.
        TestData.load("/revenue/data.json", "");
        DynamicObject deposit = Store.load("cim_deposit", DEP1);
        // The new row is dated today and has revenue state "0"; it is the plan row that
        // autorevenue picks up.
        DynamicObject row = deposit.getDynamicObjectCollection("revenue_entry").addNew();
        row.set("revenuedate", DateUtils.getCurrentDate());
        row.set("revenuestate", "0");
        Store.save(deposit);
    }

    private static OperationResult autoRevenue() {
        OperateOption option = OperateOption.create();
        // Asks for the revenue bill to end in status C, which the first test asserts.
        option.setVariableValue("billstatus_param", "C");
        return TmcOperateServiceHelper.execOperateWithoutThrow("autorevenue", "cim_deposit", new Object[]{DEP1}, option);
    }

    @Test
    public void todaysPlanRowGivesAuditedRevenue() {
        assertTrue(autoRevenue().isSuccess());
        // The revenue bill is found through the link from the deposit, not by a bill number.
        Set<Long> ids = LinkStore.findTargets("cim_deposit", DEP1, "cim_dptrevenue").get("cim_dptrevenue");
        DynamicObject revenue = Store.load("cim_dptrevenue", ids.iterator().next());
        assertEquals("C", revenue.getString("billstatus"));
        assertEquals("revenue", revenue.getString("revenuesort"));
        assertEquals(DateUtils.getCurrentDate(), revenue.getDate("bizdate"));
        // The actual pre-drawn interest equals the predicted one, and the deposit's total equals
        // that same amount.
        assertEquals(0, revenue.getBigDecimal("predictpreinstamt").compareTo(revenue.getBigDecimal("actpreinstamt")));
        assertEquals(0, revenue.getBigDecimal("actpreinstamt").compareTo(Store.load("cim_deposit", DEP1).getBigDecimal("totalamount")));
    }

    @Test
    public void refusedPushIsReportedForTheDeposit() {
        // The earlier push leaves a revenue bill that is not audited, so autorevenue must refuse
        // DEP1.
        TmcOperateServiceHelper.execOperateWithoutThrow("push2revenue", "cim_deposit", new Object[]{DEP1}, OperateOption.create());
        OperationResult result = autoRevenue();
        // The refusal shows as DEP1 missing from the success ids, and the message names the
        // pending revenue bill.
        assertFalse(result.getSuccessPkIds().contains(DEP1));
        assertTrue(TmcOperateServiceHelper.decodeErrorMsg(result).contains("该存款单存在暂存或已提交的收益单"));
    }
}
