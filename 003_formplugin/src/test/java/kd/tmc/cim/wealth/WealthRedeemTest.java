/*
 * Covers redemptions (cim_redeem) and revenue bills (cim_revenue) made against subscriptions FS001
 * and FS002. Form tests set fields in the order a user would and read what the form derived.
 * Operation tests run submit, audit and unaudit on stored bills, then reload the subscription to
 * see what each wrote or undid. REDEEMS and SUBMITTED add redemption rows in given states, so a
 * test can start partway through the flow without the form.
 */
package kd.tmc.cim.wealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Kinds;
import kd.bos.host.forms.Forms;
import kd.bos.host.forms.HostFormView;
import kd.bos.host.lists.Lists;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;

/** Redemptions and revenue: bill forms, list, submit and unaudit checks, push to a receipt. */
public class WealthRedeemTest extends WealthTestBase {

    /**
     * RD1 is audited, while RD2, the second redemption of FS001, is still in A, so FS001 has a
     * redemption in progress; RD3 is an audited copies redemption of FS002 with revenue 50 and
     * revenue bill RV1 tied to it.
     */
    private static final String REDEEMS = "{\"cim_redeem\": ["
            + "{\"id\": 4001, \"billno\": \"RD1\", \"org\": \"ORG1\", \"finbillno\": \"FS001\", \"billstatus\": \"C\", \"count\": 1,"
            + " \"redeemway\": \"amount_redeem\", \"amount\": 30000, \"redeemdate\": \"2024-03-31\", \"tradechannel\": \"offline\"},"
            + "{\"id\": 4002, \"billno\": \"RD2\", \"org\": \"ORG1\", \"finbillno\": \"FS001\", \"billstatus\": \"A\", \"count\": 2,"
            + " \"redeemway\": \"amount_redeem\", \"amount\": 120000, \"redeemdate\": \"2024-06-30\", \"tradechannel\": \"offline\"},"
            + "{\"id\": 4003, \"billno\": \"RD3\", \"org\": \"ORG1\", \"finbillno\": \"FS002\", \"billstatus\": \"C\", \"count\": 1,"
            + " \"redeemway\": \"copies_redeem\", \"copies\": 1000, \"iopv\": 1.05, \"amount\": 1050, \"realrevenue\": 50,"
            + " \"redeemdate\": \"2024-06-30\", \"tradechannel\": \"offline\", \"recaccount\": \"6222001\"}],"
            + " \"cim_revenue\": [{\"id\": 5001, \"billno\": \"RV1\", \"org\": \"ORG1\", \"finbillno\": \"FS002\", \"billstatus\": \"C\","
            + " \"redeemid\": 4003, \"datasource\": \"revenue\"}]}";

    @Test
    public void redeemFormTakesSubscriptionAndComputesRevenue() {
        load("");
        HostFormView view = Forms.open("cim_redeem", null);
        view.setValue("org", "ORG1");
        view.setValue("finbillno", "FS001");
        view.setValue("redeemdate", "2024-07-01");
        view.setValue("isrevenue", true);
        IDataModel model = view.getModel();
        assertEquals("P001", model.getValue("productno"));
        assertEquals("6222001", model.getValue("recaccount"));
        assertEquals(1, model.getValue("count"));
        // 182 days, both ends in, at 3.65% on 100000
        assertEquals(0, new BigDecimal("1820").compareTo((BigDecimal) model.getValue("revenueamount")));
        assertEquals(1, model.getEntryRowCount("entrys"));
        view.setValue("amount", "40000");
        // Redeeming 40000 of 100000 leaves 60000 and scales the revenue to the part redeemed:
        // 40000 × 3.65% × 182 / 365 = 728.
        assertEquals(0, new BigDecimal("60000").compareTo((BigDecimal) model.getValue("surplusamount")));
        assertEquals(0, new BigDecimal("728").compareTo((BigDecimal) model.getValue("realrevenue")));
        // An amount above what is left is reset to 0, and a tip is shown instead of keeping the
        // amount.
        view.setValue("amount", "200000");
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("amount")));
        assertTrue(view.getMessages().contains("tip: 赎回金额不允许超过理财剩余金额，请重新输入。"));
        // the account picker: the org's accounts; the choice fills the account and its F7
        view.click("recaccount");
        // The form opened by the click is driven as a list; choosing 6222001 and returning fills
        // recaccountf7 with account id 41, and the finclick page-cache entry is empty afterwards.
        kd.bos.mvc.list.ListView accounts = kd.bos.host.lists.Lists.open(view.getShownForms().get(0), view);
        accounts.select("6222001");
        accounts.returnSelection();
        assertEquals(41L, ((kd.bos.dataentity.entity.DynamicObject) model.getValue("recaccountf7")).getPkValue());
        assertNull(view.getPageCache().get("finclick"));
    }

    /** A full redemption leaves 0 copies, a must-input: 0 is a value, so it is saved. */
    @Test
    public void fullRedemptionIsSavedOnItsForm() {
        load("");
        HostFormView view = Forms.open("cim_redeem", null);
        view.setValue("org", "ORG1");
        view.setValue("finbillno", "FS002");
        view.setValue("redeemdate", "2024-07-01");
        // 50000 copies is FS002's whole holding, as the audit test below also shows, so
        // surpluscopies is 0 after save.
        view.setValue("copies", "50000");
        view.setValue("iopv", "1.02");
        assertTrue(view.getMessages().toString(), view.invokeOperation("save").isSuccess());
        // The first redemption saved here gets number CIM_REDEEM-000001, which the test reads
        // back.
        assertEquals(0, bill("cim_redeem", "CIM_REDEEM-000001").getBigDecimal("surpluscopies").signum());
    }

    /** Its submit makes its revenue bill, which its form shows, its audit audits and its unaudit takes back. */
    @Test
    public void newRedeemWithRevenueIsSubmittedFromItsFormWithItsRevenueBill() {
        load("");
        HostFormView view = Forms.open("cim_redeem", null);
        view.setValue("org", "ORG1");
        view.setValue("finbillno", "FS001");
        view.setValue("redeemdate", "2024-07-01");
        view.setValue("isrevenue", true);
        view.setValue("amount", "40000");
        // Submit stores the bill in B and makes its revenue bill, also in B and sorted as
        // redeem_revenue, for 728 and ending on the redemption date; the reopened form shows one
        // row in entrys.
        view.invokeOperation("submit");
        DynamicObject stored = bill("cim_redeem", "CIM_REDEEM-000001");
        assertEquals("B", stored.getString("billstatus"));
        DynamicObject revenue = bill("cim_revenue", "CIM_REVENUE-000001");
        assertEquals(stored.getPkValue(), revenue.getLong("redeemid"));
        assertEquals("B", revenue.getString("billstatus"));
        assertEquals("redeem_revenue", revenue.getString("revenuesort"));
        assertEquals(0, new BigDecimal("728").compareTo(revenue.getBigDecimal("amount")));
        assertEquals(Kinds.toDate("2024-07-01"), revenue.getDate("revenueenddate"));
        assertEquals(1, Forms.open("cim_redeem", "CIM_REDEEM-000001").getModel().getEntryRowCount("entrys"));
        // Audit moves the revenue bill to C and adds 728 to FS001's totalamount; unaudit deletes
        // the revenue bill and takes totalamount back to zero.
        assertTrue(op("audit", "cim_redeem", "CIM_REDEEM-000001").isSuccess());
        assertEquals("C", bill("cim_revenue", "CIM_REVENUE-000001").getString("billstatus"));
        assertEquals(0, new BigDecimal("728").compareTo(bill("cim_finsubscribe", "FS001").getBigDecimal("totalamount")));
        assertTrue(op("unaudit", "cim_redeem", "CIM_REDEEM-000001").isSuccess());
        assertNull(bill("cim_revenue", "CIM_REVENUE-000001"));
        assertEquals(0, bill("cim_finsubscribe", "FS001").getBigDecimal("totalamount").signum());
    }

    @Test
    public void revenueFormComputesPeriodAndRateButNotWhileRedeemOpen() {
        load("");
        HostFormView view = Forms.open("cim_revenue", null);
        view.setValue("org", "ORG1");
        view.setValue("finbillno", "FS001");
        view.setValue("expiredate", "2024-07-01");
        view.setValue("amount", "1900");
        IDataModel model = view.getModel();
        // With FS001 and the expiry date set, the period runs from 2024-01-01 to 2024-06-30 and
        // revenuedays shows 181, while revenueamount is 1820, at 10 a day for 182 days.
        assertEquals(Kinds.toDate("2024-01-01"), model.getValue("revenuestartdate"));
        assertEquals(Kinds.toDate("2024-06-30"), model.getValue("revenueenddate"));
        assertEquals(181, model.getValue("revenuedays"));
        assertEquals(0, new BigDecimal("1820").compareTo((BigDecimal) model.getValue("revenueamount")));
        // realrate annualises the entered 1900: 1900 / 100000 × 365 / 182 × 100 = 3.81043956,
        // compared at eight places.
        assertEquals(0, new BigDecimal("3.81043956").compareTo(((BigDecimal) model.getValue("realrate")).setScale(8, RoundingMode.HALF_UP)));
        // Reloading with REDEEMS leaves RD2 open on FS001, so choosing FS001 on a new revenue bill
        // is undone and a tip is shown.
        load(REDEEMS);
        HostFormView blocked = Forms.open("cim_revenue", null);
        blocked.setValue("org", "ORG1");
        blocked.setValue("finbillno", "FS001");
        assertNull(blocked.getModel().getValue("finbillno"));
        assertTrue(blocked.getMessages().contains("tip: 该申购单下存在流程中的赎回单记录未处理，不允许进行赎回收益操作。"));
    }

    @Test
    public void submitChecksRemainingAmount() {
        load(REDEEMS);
        // RD2's 120000 is more than FS001 has left, so submit fails; at 40000 the same bill
        // passes.
        OperationResult result = op("submit", "cim_redeem", "RD2");
        assertFalse(result.isSuccess());
        assertTrue(msg(result).contains("赎回金额必须小于等于申购单的剩余金额。"));
        DynamicObject redeem = bill("cim_redeem", "RD2");
        redeem.set("amount", new BigDecimal("40000"));
        SaveServiceHelper.save(new DynamicObject[]{redeem});
        assertTrue(op("submit", "cim_redeem", "RD2").isSuccess());
    }

    @Test
    public void unauditGoesNewestFirstAndNotAfterBank() {
        load(REDEEMS);
        // RD2, count 2, follows RD1 on FS001, so unauditing RD1 is refused.
        OperationResult result = op("unaudit", "cim_redeem", "RD1");
        assertFalse(result.isSuccess());
        assertTrue(msg(result).contains("不是最后一笔赎回，请按照时间顺序反审核。"));
        DynamicObject online = bill("cim_redeem", "RD3");
        // Once RD3's bebankstatus is set to TS and saved, its unaudit is refused with the
        // bank-submission message.
        online.set("bebankstatus", "TS");
        SaveServiceHelper.save(new DynamicObject[]{online});
        assertTrue(msg(op("unaudit", "cim_redeem", "RD3")).contains("已提交银企，不允许反审核。"));
    }

    /**
     * Three submitted (B) redemptions: RP1 and RP2 take 40000 and then 60000 of FS001, and RP3
     * takes 20000 copies of FS002.
     */
    private static final String SUBMITTED = "{\"cim_redeem\": ["
            + "{\"id\": 4011, \"billno\": \"RP1\", \"org\": \"ORG1\", \"finbillno\": \"FS001\", \"billstatus\": \"B\", \"count\": 1,"
            + " \"redeemway\": \"amount_redeem\", \"amount\": 40000, \"redeemdate\": \"2024-03-31\", \"tradechannel\": \"offline\"},"
            + "{\"id\": 4012, \"billno\": \"RP2\", \"org\": \"ORG1\", \"finbillno\": \"FS001\", \"billstatus\": \"B\", \"count\": 2,"
            + " \"redeemway\": \"amount_redeem\", \"amount\": 60000, \"redeemdate\": \"2024-06-30\", \"tradechannel\": \"offline\"},"
            + "{\"id\": 4013, \"billno\": \"RP3\", \"org\": \"ORG1\", \"finbillno\": \"FS002\", \"billstatus\": \"B\", \"count\": 1,"
            + " \"redeemway\": \"copies_redeem\", \"copies\": 20000, \"redeemdate\": \"2024-06-30\", \"tradechannel\": \"offline\"}]}";

    @Test
    public void auditWritesRedemptionToSubscriptionAndUnauditGivesItBack() {
        load(SUBMITTED);
        // Auditing RP1 takes FS001 from 100000 to 60000 left and to subscribe_part; RP2 then takes
        // it to 0 and subscribe_end, with cleardate set to RP2's redeemdate.
        assertTrue(op("audit", "cim_redeem", "RP1").isSuccess());
        DynamicObject fin = bill("cim_finsubscribe", "FS001");
        assertEquals("subscribe_part", fin.getString("finservicestatus"));
        assertEquals(0, new BigDecimal("60000").compareTo(fin.getBigDecimal("surplusamount")));
        assertTrue(op("audit", "cim_redeem", "RP2").isSuccess());
        fin = bill("cim_finsubscribe", "FS001");
        assertEquals("subscribe_end", fin.getString("finservicestatus"));
        assertEquals(0, BigDecimal.ZERO.compareTo(fin.getBigDecimal("surplusamount")));
        assertEquals(Kinds.toDate("2024-06-30"), fin.getDate("cleardate"));
        // the last one unaudited: the subscription is as after the first
        assertTrue(op("unaudit", "cim_redeem", "RP2").isSuccess());
        fin = bill("cim_finsubscribe", "FS001");
        assertEquals("subscribe_part", fin.getString("finservicestatus"));
        assertEquals(0, new BigDecimal("40000").compareTo(fin.getBigDecimal("redeemamount")));
        assertEquals(0, new BigDecimal("60000").compareTo(fin.getBigDecimal("surplusamount")));
        assertNull(fin.getDate("cleardate"));
        // by copies, and back to subscribed with none left redeemed
        assertTrue(op("audit", "cim_redeem", "RP3").isSuccess());
        // FS002 holds 50000 copies: RP3's 20000 leaves 30000, and its unaudit restores 50000 and
        // the status subscribe_done.
        assertEquals(30000, bill("cim_finsubscribe", "FS002").getInt("surpluscopies"));
        assertTrue(op("unaudit", "cim_redeem", "RP3").isSuccess());
        assertEquals(50000, bill("cim_finsubscribe", "FS002").getInt("surpluscopies"));
        assertEquals("subscribe_done", bill("cim_finsubscribe", "FS002").getString("finservicestatus"));
    }

    @Test
    public void revenueAuditMovesTheSubscriptionsRevenueOn() {
        load("");
        // pushrevenue on FS001 (id 1001) makes a revenue bill; once it is submitted and audited,
        // FS001's totalamount is 3650, endinstdate copies the bill's revenueenddate, and
        // lastinstdate becomes 2024-12-31.
        assertTrue(op("pushrevenue", "cim_finsubscribe", "FS001").isSuccess());
        DynamicObject revenue = TmcBotpHelper.getTargetBill("cim_finsubscribe", 1001L, "cim_revenue");
        op("submit", "cim_revenue", revenue.getString("billno"));
        assertTrue(op("audit", "cim_revenue", revenue.getString("billno")).isSuccess());
        DynamicObject fin = bill("cim_finsubscribe", "FS001");
        assertEquals(0, new BigDecimal("3650").compareTo(fin.getBigDecimal("totalamount")));
        assertEquals(revenue.getDate("revenueenddate"), fin.getDate("endinstdate"));
        assertEquals(Kinds.toDate("2024-12-31"), fin.getDate("lastinstdate"));
    }

    @Test
    public void listLinksRevenueAndPushesReceiptWithRevenueLine() {
        load(REDEEMS);
        ListView list = Lists.open("cim_redeem_list");
        list.select("RD3");
        // linkquery on RD3 opens the revenue form; pushrec then makes a receipt of 1100, the 1050
        // redeemed plus the 50 revenue, with the revenue as a second entry line.
        assertTrue(list.invokeOperation("linkquery").isSuccess());
        assertEquals("cim_revenue", list.getShownForms().get(0).getFormId());
        list.select("RD3");
        assertTrue(list.invokeOperation("pushrec").isSuccess());
        DynamicObject rec = TmcBotpHelper.getTargetBill("cim_redeem", 4003L, "cas_recbill");
        assertEquals(0, new BigDecimal("1100").compareTo(rec.getBigDecimal("actrecamt")));
        assertEquals(2, rec.getDynamicObjectCollection("entry").size());
        assertEquals(0, new BigDecimal("50").compareTo(rec.getDynamicObjectCollection("entry").get(1).getBigDecimal("e_actamt")));
        DynamicObject online = bill("cim_redeem", "RD1");
        // RD1 is switched to the online channel and saved, so its receipt push is refused with a
        // tip.
        online.set("tradechannel", "online");
        SaveServiceHelper.save(new DynamicObject[]{online});
        list.select("RD1");
        assertFalse(list.invokeOperation("pushrec").isSuccess());
        assertTrue(list.getMessages().contains("tip: 交易渠道为银企互联时，只有“在线理财办理状态”为成功的才能生成收款单。"));
    }

    /** A partial redemption of a subscription with no intdate reckons its revenue from the value date. */
    @Test
    public void partialRedemptionWithoutIntDateComputesRevenueFromValueDate() {
        load("");
        DynamicObject fin = bill("cim_finsubscribe", "FS001");
        // intdate is cleared and saved directly, leaving only the value date to start from; the
        // form still gives the same 728 as when intdate is set.
        fin.set("intdate", null);
        SaveServiceHelper.save(new DynamicObject[]{fin});
        HostFormView view = Forms.open("cim_redeem", null);
        view.setValue("org", "ORG1");
        view.setValue("finbillno", "FS001");
        view.setValue("redeemdate", "2024-07-01");
        view.setValue("isrevenue", true);
        view.setValue("amount", "40000");
        assertEquals(0, new BigDecimal("728").compareTo((BigDecimal) view.getModel().getValue("realrevenue")));
    }
}
