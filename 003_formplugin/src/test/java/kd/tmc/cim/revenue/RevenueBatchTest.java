/*
 * Exercises the deposit revenue batch from list to push, on the fixtures in /revenue/data.json.
 * newBatch runs list new, the navigation form and next, and returns the batch bill that next
 * shows. The tests then save, submit, audit, unaudit or push it and read the results back from the
 * store, where revenue bills are linked to batch rows through intbillid. Every shown form is
 * reached through last, as each step adds the newest form to the end of the shown list.
 */
package kd.tmc.cim.revenue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.host.DataLoader;
import kd.bos.host.Store;
import kd.bos.host.forms.HostFormView;
import kd.bos.host.lists.Lists;
import kd.bos.mvc.list.ListView;
import kd.tmc.cim.TestData;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/** The revenue batch: navigate, batch bill, save, submit, audit, unaudit and its push. */
public class RevenueBatchTest {
    /**
     * A fixed deposit of 365,000 at 2% on an Actual_365 basis from 2024-01-01; only a renamed copy
     * of it is loaded, and only in the navigation test.
     */
    private static final String DEP7 = "{\"cim_deposit\": [{\"id\": 7, \"billno\": \"DEP7\", \"billstatus\": \"C\","
            + " \"bizstatus\": \"subscribe_done\", \"org\": \"ORG1\", \"currency\": \"CNY\", \"investvarieties\": \"FIX\","
            + " \"finorginfo\": \"FO1\", \"amount\": 365000, \"surplusamount\": 365000, \"interesttype\": \"fixed\","
            + " \"interestrate\": 2, \"basis\": \"Actual_365\", \"intdate\": \"2024-01-01\", \"expiredate\": \"2025-03-01\"}]}";

    @Before
    public void setUp() throws Exception {
        TestData.load("/revenue/data.json", "");
    }

    /** List "new" opens the navigate form; "next" computes the interest and opens the batch bill. */
    private HostFormView newBatch(String endDate) {
        ListView list = Lists.open("cim_dptrevenuebatch");
        list.invokeOperation("new");
        // The list's latest shown form is the navigation form, and after next the latest one is
        // the batch bill.
        HostFormView nav = list.openShownForm(last(list.getShownForms()));
        nav.setValue("endintdate", endDate);
        assertTrue(nav.invokeOperation("next").isSuccess());
        return list.openShownForm(last(list.getShownForms()));
    }

    private static FormShowParameter last(List<FormShowParameter> shown) {
        // Throws on an empty list, so a step that shows no form fails here.
        return shown.get(shown.size() - 1);
    }

    @Test
    public void batchGivesRevenueBillsThroughSubmitAndAudit() {
        HostFormView batch = newBatch("2024-03-31");
        DynamicObjectCollection rows = batch.getModel().getEntryEntity("entry");
        assertEquals(1, rows.size());
        assertEquals("DEP1", rows.get(0).getString("loanbillno"));
        // 9000 over 90 days agrees with 1,000,000 at 3.65% for 90/365, the 90 days running from
        // 2024-01-01 to 2024-03-31.
        assertEquals(0, new BigDecimal("9000").compareTo(rows.get(0).getBigDecimal("actualinstamt")));
        assertEquals(90, rows.get(0).getInt("intdays"));

        assertTrue(batch.invokeOperation("save").isSuccess());
        assertTrue(batch.invokeOperation("submit").isSuccess());
        // Submit writes each row's outcome and the id of the revenue bill it made back into the
        // entry, so the row is read again.
        DynamicObject row = batch.getModel().getEntryEntity("entry").get(0);
        assertEquals("success", row.getString("status"));
        DynamicObject revenue = Store.load("cim_dptrevenue", row.getLong("intbillid"));
        assertEquals("B", revenue.getString("billstatus"));
        assertEquals(0, new BigDecimal("9000").compareTo(revenue.getBigDecimal("actpreinstamt")));
        // Clearing the detail first shows that the row click, not leftover data, refills it.
        batch.getModel().getEntryEntity("intentry").clear();
        batch.rowClick("entry", 0);
        assertEquals(90, batch.getModel().getEntryEntity("intentry").get(0).getInt("intentrydays"));
        batch.hyperLinkClick("entry", "intdetailnum", 0);
        assertEquals(revenue.getPkValue(), ((kd.bos.bill.BillShowParameter) last(batch.getShownForms())).getPkId());

        Object batchId = batch.getModel().getDataEntity().getPkValue();
        assertTrue(TmcOperateServiceHelper.execOperateWithoutThrow("audit", "cim_dptrevenuebatch",
                new Object[]{batchId}, OperateOption.create()).isSuccess());
        // Auditing the batch audits its revenue bill and adds its 9000 to the deposit's total
        // amount.
        assertEquals("C", Store.load("cim_dptrevenue", revenue.getPkValue()).getString("billstatus"));
        assertEquals(0, new BigDecimal("9000").compareTo(
                Store.load("cim_deposit", 1100000000001L).getBigDecimal("totalamount")));

        assertTrue(TmcOperateServiceHelper.execOperateWithoutThrow("unaudit", "cim_dptrevenuebatch",
                new Object[]{batchId}, OperateOption.create()).isSuccess());
        // Unaudit deletes the revenue bill and clears the row's link to zero.
        assertFalse(Store.exists("cim_dptrevenue", revenue.getPkValue()));
        assertEquals(0, Store.load("cim_dptrevenuebatch", batchId).getDynamicObjectCollection("entry").get(0).getLong("intbillid"));
    }

    @Test
    public void pushGivesAuditedRevenueOnceAndLinksIt() {
        HostFormView batch = newBatch("2024-03-31");
        assertTrue(batch.invokeOperation("save").isSuccess());
        Object[] ids = {batch.getModel().getDataEntity().getPkValue()};
        OperationResult first = TmcOperateServiceHelper.execOperateWithoutThrow("push2revenue", "cim_dptrevenuebatch",
                ids, OperateOption.create());
        assertTrue(first.isSuccess());
        // The summary reports one bill pushed and none failed.
        assertEquals("下推成功1条，失败0条。", first.getMessage());
        long revenueId = Store.load("cim_dptrevenuebatch", ids[0]).getDynamicObjectCollection("entry").get(0).getLong("intbillid");
        assertEquals("C", Store.load("cim_dptrevenue", revenueId).getString("billstatus"));
        assertTrue(kd.bos.host.ops.LinkStore.findTargets("cim_dptrevenuebatch", ids[0], "cim_dptrevenue")
                .get("cim_dptrevenue").contains(revenueId));

        OperationResult again = TmcOperateServiceHelper.execOperateWithoutThrow("push2revenue", "cim_dptrevenuebatch",
                ids, OperateOption.create());
        // A second push finds every row already pushed and fails.
        assertFalse(again.isSuccess());
        assertTrue(TmcOperateServiceHelper.decodeErrorMsg(again).contains("已成功下推所有的存款收益处理单"));
    }

    /** From the deposit list the navigation is preset to the chosen deposit; a date with no interest is refused. */
    @Test
    public void navigationFromDepositListTakesTheChosenDeposit() {
        // A second deposit, DEP8, is loaded beside DEP1 and would accrue 365,000 * 2% * 31 / 365 =
        // 620 by 2024-02-01. The single row below therefore shows that the preset keeps to the
        // chosen deposit.
        DataLoader.load(DEP7.replace("DEP7", "DEP8").replace("\"id\": 7, ", ""));
        ListView deposits = Lists.open("cim_deposit");
        deposits.select("DEP1");
        deposits.invokeOperation("pushintorevenue");
        HostFormView nav = deposits.openShownForm(last(deposits.getShownForms()));
        assertEquals("DEP1", nav.getModel().getValue("finbillno"));
        assertFalse(nav.isEnabled("finbillno"));
        nav.setValue("endintdate", "2024-01-01");
        // An end date of 2024-01-01 gives no interest days, so next fails with the no-data
        // message.
        assertFalse(nav.invokeOperation("next").isSuccess());
        assertTrue(nav.getMessages().toString().contains("没有可收益的数据。"));
        nav.setValue("endintdate", "2024-02-01");
        assertTrue(nav.invokeOperation("next").isSuccess());
        DynamicObjectCollection rows = deposits.openShownForm(last(deposits.getShownForms())).getModel().getEntryEntity("entry");
        assertEquals(1, rows.size());
        // 1,000,000 * 3.65% * 31 / 365
        assertEquals(0, new BigDecimal("3100").compareTo(rows.get(0).getBigDecimal("interestamt")));
    }

    @Test
    public void depositInAnotherOpenBatchIsRefused() {
        assertTrue(newBatch("2024-03-31").invokeOperation("save").isSuccess());
        HostFormView second = newBatch("2024-03-31");
        // DEP1 already sits in the first saved batch, which is still open, so saving a second
        // batch with it is refused and the message names the deposit.
        OperationResult result = second.invokeOperation("save");
        assertFalse(result.isSuccess());
        assertTrue(TmcOperateServiceHelper.decodeErrorMsg(result).contains("存款单【DEP1】存在在途的存款收益批量处理单"));
    }
}
