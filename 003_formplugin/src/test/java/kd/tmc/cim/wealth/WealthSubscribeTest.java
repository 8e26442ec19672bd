/*
 * Exercises the wealth subscription bill against the seeded bills FS001 (id 1001) and FS002 (id
 * 1002). It covers form-side derivation, and list operations that push redeem, revenue and pay
 * bills. It also covers revenue-plan import by dialog and by Excel, the interest micro-service,
 * valuation update, status change and pay-bill write-back. Tests either act through views and read
 * back shown forms, messages and the model, or call operations and services directly. Bills are
 * reloaded from the store with bill, so each check sees what was saved. A confirmation is answered
 * with answerConfirm after the operation that raised it.
 */
package kd.tmc.cim.wealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Kinds;
import kd.bos.host.Store;
import kd.bos.host.forms.Forms;
import kd.bos.host.forms.HostFormView;
import kd.bos.host.lists.Lists;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.mservice.api.BatchCalcBillIntReq;
import kd.tmc.cim.mservice.api.CalcBillIntReq;
import kd.tmc.cim.mservice.interest.CalcFinsubIntServiceImpl;
import kd.tmc.cim.mservice.paybill.Finsub2PayBillWriteBackService;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackParam;

/** Subscriptions: bill form, list, revenue plan, interest, valuation, status and pay-bill write-back. */
public class WealthSubscribeTest extends WealthTestBase {

    @Test
    public void billFormDerivesExpiryIntDateAndPlannedRevenue() {
        load("");
        HostFormView view = Forms.open("cim_finsubscribe", null);
        view.setValue("productfactory", "PF1");
        view.setValue("valuedate", "2024-01-01");
        view.setValue("term", "6m");
        // A planned revenue of 3.65 on 100000 gives 10 a day over a 365-day basis, and the planned
        // amount of 1810 checked below equals 181 such days.
        view.setValue("planrevenue", "3.65");
        view.setValue("amount", "100000");
        assertEquals("amount_redeem", view.getModel().getValue("redeemway"));
        assertEquals(Kinds.toDate("2024-07-01"), view.getModel().getValue("expiredate"));
        assertEquals(Kinds.toDate("2024-01-01"), view.getModel().getValue("intdate"));
        // surplusamount starts equal to the amount entered.
        assertEquals(0, new BigDecimal("100000").compareTo((BigDecimal) view.getModel().getValue("surplusamount")));
        assertEquals(0, new BigDecimal("1810").compareTo((BigDecimal) view.getModel().getValue("planamount")));
        // Unlike the deposit scheme, an expiry before the start date here clears the field to null
        // and leaves a tip.
        view.setValue("expiredate", "2023-12-01");
        assertEquals(null, view.getModel().getValue("expiredate"));
        assertTrue(view.getMessages().contains("tip: 理财到期日必须大于理财起始日。"));
    }

    @Test
    public void modifiedRateAddsRateRowAndRecalculatesPlan() {
        load("");
        ListView list = Lists.open("cim_finsubscribe_list");
        list.select("FS001");
        // premodifyrate only opens a dialog; closing that dialog with the bill ids and the new
        // rate of 4 applies the change.
        assertTrue(list.invokeOperation("premodifyrate").isSuccess());
        Map<String, Object> back = new HashMap<>();
        back.put("finsubbillids", new ArrayList<>(List.of(1001L)));
        back.put("planrevenue", new BigDecimal("4"));
        list.closeShownForm(list.getShownForms().get(0), back);
        DynamicObject sub = bill("cim_finsubscribe", "FS001");
        DynamicObjectCollection rates = sub.getDynamicObjectCollection("rateadjust_entry");
        assertEquals(2, rates.size());
        assertEquals(0, new BigDecimal("4").compareTo(rates.get(1).getBigDecimal("ra_yearrate")));
        // 3989.0410958904 equals 100000 × 4% × 364 / 365.
        assertEquals(0, new BigDecimal("3989.0410958904").compareTo(sub.getBigDecimal("planamount")));
        // the new rate starts today, after expiry: the plan still runs at 3.65% for the whole term
        assertEquals(0, new BigDecimal("3650").compareTo(sub.getBigDecimal("futureamount")));
        // After the rate change, revenue_entry still holds a single row.
        assertEquals(1, sub.getDynamicObjectCollection("revenue_entry").size());
    }

    @Test
    public void listPushesRedeemAndRevenueAndRefusesWhenNotAllowed() {
        load("");
        ListView list = Lists.open("cim_finsubscribe_list");
        list.select("FS001");
        // pushredeem creates a redeem bill linked to FS001, found through the BOTP link. It
        // carries the full 100000, the 2024-12-31 expiry as redeem date, and the receiving
        // account.
        assertTrue(list.invokeOperation("pushredeem").isSuccess());
        DynamicObject redeem = TmcBotpHelper.getTargetBill("cim_finsubscribe", 1001L, "cim_redeem");
        assertEquals(0, new BigDecimal("100000").compareTo(redeem.getBigDecimal("amount")));
        assertEquals(Kinds.toDate("2024-12-31"), redeem.getDate("redeemdate"));
        assertEquals("6222001", redeem.getString("recaccount"));
        list.select("FS001");
        assertTrue(list.invokeOperation("pushrevenue").isSuccess());
        DynamicObject revenue = TmcBotpHelper.getTargetBill("cim_finsubscribe", 1001L, "cim_revenue");
        // 3650 is one full year at 3.65% on 100000, and the revenue end date is the day before the
        // 2024-12-31 expiry.
        assertEquals(0, new BigDecimal("3650").compareTo(revenue.getBigDecimal("amount")));
        assertEquals(Kinds.toDate("2024-12-30"), revenue.getDate("revenueenddate"));
        assertEquals("revenue", revenue.getString("datasource"));
        // FS002 does not redeem by amount, so the revenue push is refused with a tip.
        list.select("FS002");
        assertFalse(list.invokeOperation("pushrevenue").isSuccess());
        assertTrue(list.getMessages().contains("tip: 只有赎回方式为金额赎回，才允许进行收益操作。"));
    }

    @Test
    public void revenuePlanImportKeepsDatesInsideTerm() {
        load("");
        HostFormView bill = Forms.open("cim_finsubscribe", "FS002");
        // Updating the revenue plan is refused for FS002.
        assertFalse(bill.invokeOperation("updaterevenueplan").isSuccess());
        HostFormView plan = Forms.open("cim_finsubscribe_revplan", "FS001");
        // The import operation only opens the entry-import dialog. Rows come back through
        // closeShownForm as imptmethod plus rowDatas, and rowDatas is built with row.
        plan.invokeOperation("intplanentryimport");
        assertEquals("cim_entryimport", plan.getShownForms().get(0).getFormId());
        List<Map<String, String>> rows = new ArrayList<>();
        rows.add(row("1", "2024-06-30"));
        rows.add(row("2", "2025-06-30"));
        Map<String, Object> back = new HashMap<>();
        back.put("imptmethod", "append");
        back.put("rowDatas", rows);
        plan.closeShownForm(plan.getShownForms().get(0), back);
        DynamicObjectCollection entry = plan.getModel().getEntryEntity("revenue_entry");
        // Append keeps the valid row and drops row 2, whose 2025-06-30 date falls after the
        // 2024-12-31 expiry; the message names that Excel row.
        assertEquals(1, entry.size());
        assertEquals(Kinds.toDate("2024-06-30"), entry.get(0).getDate("revenuedate"));
        assertTrue(plan.getMessages().toString().contains("第 2 行: 预计收益日期必须小于等于理财到期日期:2024-12-31"));
    }

    /** The plan imported from Excel through the entry-import dialog: a blank revenue state is stored as not done. */
    @Test
    public void revenuePlanImportFromExcelStoresABlankStateAsNotDone() throws Exception {
        load("");
        HostFormView plan = Forms.open("cim_finsubscribe_revplan", "FS001");
        plan.invokeOperation("intplanentryimport");
        // The real dialog is opened here so that its upload path runs. The workbook is first
        // stored in the attachment file service under the same url, then the dialog's upload and
        // button click read it back.
        HostFormView dialog = plan.openShownForm(plan.getShownForms().get(0));
        dialog.setValue("imptmethod", "cover");
        String url = "/wealth/plan-import.xlsx";
        try (java.io.InputStream in = getClass().getResourceAsStream(url)) {
            kd.bos.fileservice.FileServiceFactory.getAttachmentFileService().upload(url, in);
        }
        dialog.upload("btnupload", url);
        dialog.click("btn_upload");
        // Cover mode replaces the plan with the two workbook rows.
        DynamicObjectCollection entry = plan.getModel().getEntryEntity("revenue_entry");
        assertEquals(2, entry.size());
        assertEquals("1", entry.get(0).getString("revenuestate"));
        assertEquals("0", entry.get(1).getString("revenuestate"));
    }

    @Test
    public void interestServiceCalculatesFromRates() {
        load("");
        CalcFinsubIntServiceImpl service = new CalcFinsubIntServiceImpl();
        // 182 days, both ends in, at 3.65% on 100000
        assertEquals(0, new BigDecimal("1820").compareTo(service.calcFinsubInt(1001L,
                Kinds.toDate("2024-01-01"), Kinds.toDate("2024-07-01")).getAmount()));
        // A bill id with no stored subscription yields a zero amount under that id rather than an
        // error.
        CalcBillIntReq missing = new CalcBillIntReq();
        missing.setBillId(9L);
        missing.setEndDate(Kinds.toDate("2024-07-01"));
        BatchCalcBillIntReq batch = new BatchCalcBillIntReq();
        batch.setRequests(List.of(missing));
        assertEquals(BigDecimal.ZERO, service.batchCalcFinsubInt(batch).get(9L).getAmount());
        try {
            // FS002 has no usable rate at the start of the range, so the single calculation
            // throws.
            service.calcFinsubInt(1002L, Kinds.toDate("2024-01-01"), Kinds.toDate("2024-07-01"));
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("收益计算开始日必须要有可用利率。"));
        }
    }

    @Test
    public void valuationUpdateNeedsOneCurrency() {
        load("{\"cim_finsubscribe\": [{\"id\": 1003, \"billno\": \"FS003\", \"org\": \"ORG1\", \"currency\": \"USD\", \"billstatus\": \"C\"}]}");
        ListView list = Lists.open("cim_finsubscribe_list");
        // FS003 is added by this test's load with currency USD, which differs from FS001, so the
        // batch valuation update is refused.
        list.select("FS001", "FS003");
        assertFalse(list.invokeOperation("valuateupdate").isSuccess());
        assertTrue(list.getMessages().toString().contains("币种不一致，不能批量更新估值。"));
        list.select("FS001", "FS002");
        assertTrue(list.invokeOperation("valuateupdate").isSuccess());
        assertEquals("cim_valuation_update", list.getShownForms().get(0).getFormId());
        HostFormView dialog = list.openShownForm(list.getShownForms().get(0));
        // The success flag returned by the dialog is what makes the list show the success message
        // once the dialog closes.
        dialog.returnDataToParent(Map.of("success", true));
        dialog.close();
        assertTrue(list.getMessages().contains("success: 更新估值成功。"));
    }

    @Test
    public void statusChangeNeedsAuditedTradedBill() {
        load("{\"cim_finupdatestat\": [{\"billno\": \"US1\", \"sourcetype\": \"cim_finsubscribe\", \"sourcebillid\": 1001,"
                + " \"entrys\": [{\"bebankstatus\": \"TS\", \"statusnew\": \"TF\", \"reason\": \"x\"}]}]}");
        // US1 points at FS001 through sourcebillid 1001, and saving it fails while FS001 is not in
        // one of the allowed bank states.
        OperationResult result = op("save", "cim_finupdatestat", "US1");
        assertFalse(result.isSuccess());
        assertTrue(msg(result).contains("理财办理状态为交易成功、交易失败、交易未确认的单据才能修改单据状态。"));
        DynamicObject sub = bill("cim_finsubscribe", "FS001");
        // Setting bebankstatus to TS moves FS001 past that check.
        sub.set("bebankstatus", "TS");
        SaveServiceHelper.save(new DynamicObject[]{sub});
        // past the checks the bank is asked, which holds no transaction of FS001
        assertTrue(msg(op("save", "cim_finupdatestat", "US1")).contains("修改状态时，银企返回的明细为空。"));
    }

    @Test
    public void payBillWriteBackLocksAmount() {
        load("");
        Finsub2PayBillWriteBackService service = new Finsub2PayBillWriteBackService();
        // Saving pay bill 777 writes its id onto FS001, sets ispushpay and locks the 100000 in
        // lockpayamt; deleting it clears ispushpay again.
        service.execute(new PayBillWriteBackParam("save",
                new PayBillWriteBackParam.PayBillInfo(777L, 1001L, new BigDecimal("100000"), 1L, false)));
        DynamicObject sub = bill("cim_finsubscribe", "FS001");
        assertEquals(777L, sub.getLong("paybill"));
        assertTrue(sub.getBoolean("ispushpay"));
        assertEquals(0, new BigDecimal("100000").compareTo(sub.getBigDecimal("lockpayamt")));
        service.execute(new PayBillWriteBackParam("delete",
                new PayBillWriteBackParam.PayBillInfo(777L, 1001L, new BigDecimal("100000"), 1L, false)));
        assertFalse(bill("cim_finsubscribe", "FS001").getBoolean("ispushpay"));
        try {
            // For FS002 in its seeded state the write-back must not throw, and fail turns any
            // KDBizException into a test failure carrying its message.
            service.execute(new PayBillWriteBackParam("save",
                    new PayBillWriteBackParam.PayBillInfo(778L, 1002L, new BigDecimal("100"), 1L, false)));
        } catch (KDBizException e) {
            fail("FS002 is audited and subscribed: " + e.getMessage());
        }
        DynamicObject part = bill("cim_finsubscribe", "FS002");
        // Once the business status is only partly subscribed, submitting a pay bill is refused
        // with a KDBizException.
        part.set("finservicestatus", "subscribe_part");
        SaveServiceHelper.save(new DynamicObject[]{part});
        try {
            service.execute(new PayBillWriteBackParam("submit",
                    new PayBillWriteBackParam.PayBillInfo(778L, 1002L, new BigDecimal("100"), 1L, false)));
            fail();
        } catch (KDBizException e) {
            assertEquals("理财业务状态为已申购才能生成付款单。", e.getMessage());
        }
    }

    @Test
    public void pushToPayFromTheListLinksThePayBill() {
        load("");
        ListView list = Lists.open("cim_finsubscribe_list");
        list.select("FS002");
        // pushtopay creates the first cas_paybill in the store with an actual pay amount of 50000
        // and links that bill back to FS002.
        assertTrue(list.invokeOperation("pushtopay").isSuccess());
        DynamicObject payBill = Store.loadAll("cas_paybill").get(0);
        assertEquals(0, new BigDecimal("50000").compareTo(payBill.getBigDecimal("actpayamt")));
        assertEquals(payBill.getLong("id"), bill("cim_finsubscribe", "FS002").getLong("paybill"));
        assertTrue(bill("cim_finsubscribe", "FS002").getBoolean("ispushpay"));
    }

    /**
     * Builds one imported row keyed the way the entry-import dialog returns it. LinkedHashMap
     * keeps the column order, and every row gets the amount 900 and the not-done state text.
     */
    private static Map<String, String> row(String excelRow, String date) {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("excelrow", excelRow);
        row.put("revenuedate", date);
        row.put("revenuecalamount", "900");
        row.put("revenuestate", "未完成");
        return row;
    }

    @Test
    public void submitWithoutExpiryDateAsksFirstOnTheFormAndInTheList() {
        load("");
        DynamicObject fs = bill("cim_finsubscribe", "FS001");
        // The bill is put back to state A with no expiry date, which makes submit ask for
        // confirmation first.
        fs.set("billstatus", "A");
        fs.set("expiredate", null);
        SaveServiceHelper.save(new DynamicObject[]{fs});
        HostFormView form = Forms.open("cim_finsubscribe", "FS001");
        // The first submit reports failure while the question is pending. Answering No leaves the
        // bill in A, and answering Yes after a second submit moves it to B.
        assertFalse(form.invokeOperation("submit").isSuccess());
        form.answerConfirm(MessageBoxResult.No);
        assertEquals("A", bill("cim_finsubscribe", "FS001").getString("billstatus"));
        form.invokeOperation("submit");
        form.answerConfirm(MessageBoxResult.Yes);
        assertEquals("B", bill("cim_finsubscribe", "FS001").getString("billstatus"));

        // Unsubmit undoes the submit so the same question can be checked from the list, where a
        // single Yes completes the submit.
        assertTrue(op("unsubmit", "cim_finsubscribe", "FS001").isSuccess());
        ListView list = Lists.open("cim_finsubscribe_list");
        list.select("FS001");
        assertFalse(list.invokeOperation("submit").isSuccess());
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("B", bill("cim_finsubscribe", "FS001").getString("billstatus"));
    }
}
