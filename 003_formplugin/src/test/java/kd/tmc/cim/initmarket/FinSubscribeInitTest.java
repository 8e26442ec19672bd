/*
 * Exercises opening-balance wealth subscriptions (cim_finsubscribe_init). On the hosted form,
 * edits derive copies, amounts and dates; the operation service runs save, submit, audit, unaudit,
 * pushredeem and historyupdate. Data comes from initmarket/finsubscribe.json, reloaded before each
 * test. An audit is expected to make an audited cim_redeem that points back through sourcebillid
 * and an audited cim_revenue that points back through finbillno. That is why targets takes the
 * link field.
 */
package kd.tmc.cim.initmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataLoader;
import kd.bos.host.Store;
import kd.bos.host.forms.Forms;
import kd.bos.host.forms.HostFormView;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.TestData;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/** Opening balances of wealth subscriptions: the init form, save, submit, audit, unaudit and history update. */
public class FinSubscribeInitTest {

    private static final String INIT = "cim_finsubscribe_init";

    @Before
    public void setUp() throws Exception {
        TestData.load("/initmarket/finsubscribe.json", "");
    }

    /**
     * The entity is always the init entity, so only the bill number varies.
     */
    private static OperationResult op(String key, String billNo) {
        return TmcOperateServiceHelper.execOperateWithoutThrow(key, INIT,
                new Object[]{DataLoader.idOf(INIT, billNo)}, OperateOption.create());
    }

    private static DynamicObject bill(String billNo) {
        return Store.load(INIT, DataLoader.idOf(INIT, billNo));
    }

    /**
     * Redeems point back through sourcebillid and revenues through finbillno, so the caller names
     * the link field.
     */
    private static List<DynamicObject> targets(String entity, String link, Object finId) {
        return Store.query(entity, new QFilter(link, "=", finId));
    }

    private static String msg(OperationResult r) {
        return TmcOperateServiceHelper.decodeErrorMsg(r);
    }

    /**
     * compareTo ignores scale, so 375 and 375.00 are equal; the cast fails if the model value is
     * not a BigDecimal.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    @Test
    public void editDerivesCopiesRedeemAmountAndRefusesEarlyAccrualEnd() {
        HostFormView view = Forms.open(INIT, "FIN-C");
        // Redeeming 300 copies at 1.25 each gives a redeemed amount of 375. A surplus of 500
        // copies means FIN-C holds 800, which the submit test agrees with (200 redeemed leaves
        // 600).
        view.setValue("handiopv", "1.25");
        view.setValue("handredeemcopies", "300");
        assertAmount("375", view.getModel().getValue("handredeemamt"));
        assertAmount("500", view.getModel().getValue("surpluscopies"));
        // The last revenue date moves lastinstdate to the next day, from 2024-03-31 to 2024-04-01.
        view.setValue("handlastrevenuedate", "2024-03-31");
        assertEquals(DateUtils.stringToDate("2024-04-01", "yyyy-MM-dd"), view.getModel().getValue("lastinstdate"));
        // An accrual end of 2024-03-30, one day before the last revenue date, is refused and the
        // tip is shown.
        assertFalse(view.setValue("handendpredate", "2024-03-30"));
        assertTrue(view.getMessages().contains("tip: 上次预提结束日(初始化)不能小于上次收益日(初始化)。"));
    }

    @Test
    public void formSaveNeedsTheLastRedeemDateOfARedeemedAmount() {
        HostFormView view = Forms.open(INIT, "FIN-1");
        // Clearing FIN-1's last redeem date makes save fail on that required field until a date is
        // set again.
        view.setValue("handlastredeemdate", null);
        assertFalse(view.invokeOperation("save").isSuccess());
        assertTrue(view.getMessages().contains("error: 请填写必录项：handlastredeemdate"));
        view.setValue("handlastredeemdate", "2024-05-01");
        assertTrue(view.invokeOperation("save").isSuccess());
    }

    @Test
    public void saveNumbersBySubscriptionRuleAndDerivesTotals() {
        DynamicObject fin = bill("FIN-1");
        // With a blank number and a cleared accrual end written straight to the store, the save
        // operation must number the bill by the subscription rule and fill the dates.
        fin.set("billno", "");
        fin.set("handendpredate", null);
        Store.save(fin);
        OperationResult r = TmcOperateServiceHelper.execOperateWithoutThrow("save", INIT,
                new Object[]{fin.getPkValue()}, OperateOption.create());
        assertTrue(msg(r), r.isSuccess());
        DynamicObject saved = Store.load(INIT, fin.getPkValue());
        assertTrue(saved.getString("billno").startsWith("CIM_FINSUBSCRIBE-"));
        // Save derives a surplus of 6000 and a total revenue of 150; the audit test shows 4000
        // redeemed, so the bill holds 10000.
        assertAmount("6000", saved.getBigDecimal("surplusamount"));
        assertAmount("150", saved.getBigDecimal("totalamount"));
        // lastinstdate is the day after the last revenue date, while lastpayinstdate takes that
        // revenue date itself.
        assertEquals(DateUtils.stringToDate("2024-04-01", "yyyy-MM-dd"), saved.getDate("lastinstdate"));
        assertEquals(saved.getDate("handlastrevenuedate"), saved.getDate("lastpayinstdate"));
    }

    @Test
    public void submitRefusesOverRedeemedCopiesAndSetsSurplus() {
        DynamicObject fin = bill("FIN-C");
        // 900 copies exceeds the 800 bought, so submit refuses; 200 is then accepted and leaves
        // 600.
        fin.set("handredeemcopies", new BigDecimal("900"));
        Store.save(fin);
        OperationResult r = op("submit", "FIN-C");
        assertFalse(r.isSuccess());
        assertTrue(msg(r), msg(r).contains("已赎回份数(初始化)不能大于购买份数。"));
        fin.set("handredeemcopies", new BigDecimal("200"));
        Store.save(fin);
        assertTrue(op("submit", "FIN-C").isSuccess());
        assertAmount("600", bill("FIN-C").getBigDecimal("surpluscopies"));
    }

    @Test
    public void auditMakesAuditedInitRedeemAndRevenue() {
        assertTrue(op("submit", "FIN-1").isSuccess());
        OperationResult r = op("audit", "FIN-1");
        assertTrue(msg(r), r.isSuccess());
        Object finId = bill("FIN-1").getPkValue();
        List<DynamicObject> redeems = targets("cim_redeem", "sourcebillid", finId);
        assertEquals(1, redeems.size());
        DynamicObject redeem = redeems.get(0);
        assertEquals("C", redeem.getString("billstatus"));
        assertTrue(redeem.getBoolean("isinit"));
        // The single audited redeem is an opening one for 4000 redeemed, leaving 6000, and is
        // dated on the hand-entered last redeem date.
        assertAmount("4000", redeem.getBigDecimal("amount"));
        assertAmount("6000", redeem.getBigDecimal("surplusamount"));
        assertEquals(bill("FIN-1").getDate("handlastredeemdate"), redeem.getDate("redeemdate"));
        List<DynamicObject> revenues = targets("cim_revenue", "finbillno", finId);
        assertEquals(1, revenues.size());
        assertEquals("C", revenues.get(0).getString("billstatus"));
        // The single revenue holds the 150 total and ends on 2024-04-01, the day after the last
        // revenue date.
        assertAmount("150", revenues.get(0).getBigDecimal("amount"));
        assertEquals(DateUtils.stringToDate("2024-04-01", "yyyy-MM-dd"), revenues.get(0).getDate("expiredate"));
        // both written back to the subscription, which is done and partly redeemed
        DynamicObject fin = bill("FIN-1");
        // Being partly redeemed, the subscription is marked subscribe_part with the same surplus
        // and total.
        assertEquals("subscribe_part", fin.getString("finservicestatus"));
        assertAmount("6000", fin.getBigDecimal("surplusamount"));
        assertAmount("150", fin.getBigDecimal("totalamount"));
    }

    /**
     * A bill typed on the form takes its rate row, which its audit's opening revenue reads; it is
     * an opening balance.
     */
    @Test
    public void newBillOnTheFormIsAuditedWithItsRateRow() {
        HostFormView view = Forms.open(INIT, null);
        String[][] values = {{"billno", "FIN-N"}, {"finorginfo", "CMB01"}, {"investvarieties", "FIN"},
            {"currency", "CNY"}, {"redeemway", "amount_redeem"}, {"amount", "5000"}, {"purchasedate", "2024-01-01"},
            {"valuedate", "2024-01-01"}, {"intdate", "2024-01-01"}, {"expiredate", "2025-01-01"},
            {"handrevenueamt", "50"}, {"handlastrevenuedate", "2024-03-31"}, {"handendpredate", "2024-03-31"}};
        for (String[] value : values) {
            view.setValue(value[0], value[1]);
        }
        // createNewEntryRow adds the row that index 0 in the next two calls refers to.
        view.getModel().createNewEntryRow("rateadjust_entry");
        view.setValue("ra_effectdate", "2024-01-01", 0);
        view.setValue("ra_yearrate", "3", 0);
        view.setValue("org", "ORG1");
        // Save, submit and audit run in that order from the form, and the form's messages are
        // printed if any of them fails.
        for (String key : new String[]{"save", "submit", "audit"}) {
            assertTrue(view.getMessages().toString(), view.invokeOperation(key).isSuccess());
        }
        assertEquals(1, targets("cim_revenue", "finbillno", bill("FIN-N").getPkValue()).size());
        // With no redeemed amount typed, the audited bill is subscribe_done rather than
        // subscribe_part.
        assertEquals("subscribe_done", bill("FIN-N").getString("finservicestatus"));
        assertTrue(bill("FIN-N").getBoolean("isinit"));
    }

    @Test
    public void unauditDeletesInitRedeemAndRevenue() {
        // The submit result is not checked; the audit's success that follows shows it passed.
        op("submit", "FIN-1");
        assertTrue(op("audit", "FIN-1").isSuccess());
        OperationResult r = op("unaudit", "FIN-1");
        assertTrue(msg(r), r.isSuccess());
        Object finId = bill("FIN-1").getPkValue();
        // Unaudit sets the bill back to A and deletes both generated bills.
        assertEquals("A", bill("FIN-1").getString("billstatus"));
        assertTrue(targets("cim_redeem", "sourcebillid", finId).isEmpty());
        assertTrue(targets("cim_revenue", "finbillno", finId).isEmpty());
    }

    @Test
    public void unauditRefusedWhileARealRedeemFollows() {
        op("submit", "FIN-1");
        assertTrue(op("audit", "FIN-1").isSuccess());
        // Pushed from cim_finsubscribe with the init bill's own pk, this real redeem is the
        // downstream bill that blocks the unaudit.
        OperationResult push = TmcOperateServiceHelper.execOperateWithoutThrow("pushredeem", "cim_finsubscribe",
                new Object[]{bill("FIN-1").getPkValue()}, OperateOption.create());
        assertTrue(msg(push), push.isSuccess());
        OperationResult r = op("unaudit", "FIN-1");
        assertFalse(r.isSuccess());
        assertTrue(msg(r), msg(r).contains("存在下游单据CIM_REDEEM-"));
    }

    @Test
    public void historyUpdateBackfillsAuditedBillsOnly() {
        // FIN-1 is not audited in the loaded data, so history update refuses it.
        OperationResult refused = op("historyupdate", "FIN-1");
        assertFalse(refused.isSuccess());
        assertTrue(msg(refused), msg(refused).contains("请选择已审核的单据。"));
        OperationResult r = op("historyupdate", "FIN-H");
        assertTrue(msg(r), r.isSuccess());
        Object finId = bill("FIN-H").getPkValue();
        List<DynamicObject> redeems = targets("cim_redeem", "sourcebillid", finId);
        assertEquals(1, redeems.size());
        assertEquals("C", redeems.get(0).getString("billstatus"));
        // FIN-H's redeem is dated 2024-04-01 with no last redeem date, and its revenue starts on
        // the bill's intdate.
        assertEquals(DateUtils.stringToDate("2024-04-01", "yyyy-MM-dd"), redeems.get(0).getDate("redeemdate"));
        assertNull(redeems.get(0).getDate("lastredeemdate"));
        List<DynamicObject> revenues = targets("cim_revenue", "finbillno", finId);
        assertEquals(1, revenues.size());
        assertEquals("C", revenues.get(0).getString("billstatus"));
        assertEquals(bill("FIN-H").getDate("intdate"), revenues.get(0).getDate("revenuestartdate"));
    }
}
