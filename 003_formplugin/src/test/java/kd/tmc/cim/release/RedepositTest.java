/*
 * Checks redeposit at expiry, whether run by DepositAuto2ReleaseTask, as a direct operation or by
 * hand from the deposit list, and the automatic release of a due deposit that is not to be
 * redeposited. The DUE data gives three deposits with expiredate TODAY: a partly released D3 set
 * for principal redeposit, a pledged D4 and a no-redeposit D5. Generated bills are looked up by
 * sequence numbers such as CIM_DEPOSIT-000001.
 */
package kd.tmc.cim.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.host.forms.HostFormView;
import kd.bos.host.lists.Lists;
import kd.bos.mvc.list.ListView;
import kd.tmc.cim.TestData;
import kd.tmc.cim.bussiness.task.DepositAuto2ReleaseTask;
import kd.tmc.fbp.common.util.DateUtils;

/** Redeposit at expiry by hand and by the scheduled task, and the automatic release at expiry. */
public class RedepositTest extends ReleaseTestBase {

    private static final String DUE = """
        {"cim_deposit": [
          {"billno": "D3", "billstatus": "C", "bizstatus": "subscribe_part", "org": "O1", "finorginfo": "BK1",
           "investvarieties": "FIX", "currency": "CNY", "amount": 80000, "surplusamount": 50000, "interesttype": "fixed",
           "interestrate": 2, "basis": "Actual_365", "intdate": "2024-01-01", "expiredate": "TODAY",
           "expireredeposit": "principalredeposit", "tradechannel": "offline"},
          {"billno": "D4", "billstatus": "C", "bizstatus": "pledge_ing", "org": "O1", "finorginfo": "BK1",
           "investvarieties": "FIX", "currency": "CNY", "amount": 1000, "surplusamount": 1000, "expiredate": "TODAY"},
          {"billno": "D5", "billstatus": "C", "bizstatus": "subscribe_done", "org": "O1", "finorginfo": "BK1",
           "investvarieties": "FIX", "currency": "CNY", "amount": 5000, "surplusamount": 5000, "interesttype": "fixed",
           "interestrate": 2, "basis": "Actual_365", "intdate": "TODAY", "expiredate": "TODAY",
           "expireredeposit": "noredeposit"}]}""";

    @Test
    public void taskRedepositsTodaysDueDeposits() {
        load(DUE);
        // The task turns D3 into a new unaudited redeposit (billstatus A, subscribe_ing) that
        // points back to D3 and is flagged as generated by redeposit.
        new DepositAuto2ReleaseTask().execute(RequestContext.get(), new HashMap<>());
        DynamicObject redeposit = bill("cim_deposit", "CIM_DEPOSIT-000001");
        assertEquals("D3", redeposit.getString("srcdepositno"));
        assertEquals("A", redeposit.getString("billstatus"));
        assertEquals("subscribe_ing", redeposit.getString("bizstatus"));
        assertTrue(redeposit.getBoolean("isredepositgenerate"));
        assertEquals(0, new BigDecimal("50000").compareTo(redeposit.getBigDecimal("srcprincipal")));
        // a principal redeposit: the remaining 50000 without D3's interest, from D3's expiry
        assertEquals(1, redeposit.getBigDecimal("srcinterest").signum());
        assertEquals(0, new BigDecimal("50000").compareTo(redeposit.getBigDecimal("amount")));
        assertEquals(DateUtils.getCurrentDate(), redeposit.getDate("intdate"));
        // While that redeposit is still in transit, a second redeposit of D3 is refused.
        OperationResult again = op("redeposit", "cim_deposit", "D3");
        assertTrue(msg(again).contains("续存失败，已存在在途的续存单。"));
        // the deposit list's source number opens the source bill
        ListView list = Lists.open("cim_deposit");
        // The link on the source number opens the source bill.
        list.hyperLinkClick("srcdepositno", "CIM_DEPOSIT-000001");
        assertEquals(bill("cim_deposit", "D3").getPkValue(), ((BillShowParameter) list.getShownForms().get(0)).getPkId());
    }

    /** The redeposit starts where its source ends, for the remaining principal plus interest, and is audited. */
    @Test
    public void redepositStartsWhereTheSourceEndsAndPassesAudit() {
        TestData.load("/release/redeposit.json", "", "O1");
        // billstatus_param C makes the operation save the redeposit already audited, as its C
        // status below shows.
        assertTrue(op("redeposit", "cim_deposit", "R1", variable("billstatus_param", "C")).isSuccess());
        DynamicObject redeposit = bill("cim_deposit", "CIM_DEPOSIT-000001");
        assertEquals("C", redeposit.getString("billstatus"));
        // 250 left of 900, and 250 * 3.65% over the year's days / 365
        Date today = DateUtils.getCurrentDate();
        // For example, over a 366-day year 250 * 0.0365 * 366 / 365 = 9.15, so the amount is
        // 259.15. Over 365 days, 9.125 rounds half up to 9.13.
        BigDecimal interest = new BigDecimal("250").multiply(new BigDecimal("0.0365"))
                .multiply(BigDecimal.valueOf(DateUtils.getDiffDays(DateUtils.getNextYear(today, -1), today)))
                .divide(new BigDecimal("365"), 2, RoundingMode.HALF_UP);
        assertEquals(0, interest.compareTo(redeposit.getBigDecimal("srcinterest")));
        assertEquals(0, interest.add(new BigDecimal("250")).compareTo(redeposit.getBigDecimal("amount")));
        assertEquals(today, redeposit.getDate("intdate"));
        // The new term runs one year from today, and R1 is closed as subscribe_end.
        assertEquals(DateUtils.getNextYear(today, 1), redeposit.getDate("expiredate"));
        assertEquals("subscribe_end", bill("cim_deposit", "R1").getString("bizstatus"));
        // a notice deposit has no expiry: it starts on the day of the redeposit, for its remaining
        // principal plus its interest since its last release (50000 * 1.1% over the days / 365)
        assertTrue(op("redeposit", "cim_noticedeposit", "N1", variable("billstatus_param", "C")).isSuccess());
        DynamicObject notice = bill("cim_noticedeposit", "CIM_NOTICEDEPOSIT-000001");
        assertEquals("C", notice.getString("billstatus"));
        assertEquals(today, notice.getDate("intdate"));
        // At 50000 * 0.011 = 550 a year, 100 days since 2024-07-01 would give 550 * 100 / 365 =
        // 150.68.
        BigDecimal noticeInterest = new BigDecimal("50000").multiply(new BigDecimal("0.011"))
                .multiply(BigDecimal.valueOf(DateUtils.getDiffDays(DateUtils.stringToDate("2024-07-01", "yyyy-MM-dd"), today)))
                .divide(new BigDecimal("365"), 2, RoundingMode.HALF_UP);
        assertEquals(0, noticeInterest.compareTo(notice.getBigDecimal("srcinterest")));
        assertEquals(0, new BigDecimal("50000").add(noticeInterest).compareTo(notice.getBigDecimal("amount")));
        // R4 by hand, expired on 2025-03-01: it starts then; its interest runs from the day after its
        // last revenue date, as its release counts it (6000 * 2.6% * 365 / 365), and its submit books
        // that on the source's revenue
        ListView list = Lists.open("cim_deposit");
        list.select("R4");
        // The list operation only shows an unsaved bill, which is then opened, saved and
        // submitted. A failed submit prints the form's messages.
        assertTrue(list.invokeOperation("redeposit").isSuccess());
        HostFormView form = list.openShownForm(list.getShownForms().get(0));
        assertTrue(form.invokeOperation("save").isSuccess());
        assertTrue(form.getMessages().toString(), form.invokeOperation("submit").isSuccess());
        DynamicObject fromR4 = bill("cim_deposit", "CIM_DEPOSIT-000002");
        assertEquals(DateUtils.stringToDate("2025-03-01", "yyyy-MM-dd"), fromR4.getDate("intdate"));
        assertEquals(0, new BigDecimal("156").compareTo(fromR4.getBigDecimal("srcinterest")));
    }

    /**
     * Builds an option carrying one variable, used here to pass billstatus_param to the redeposit
     * operation.
     */
    private static OperateOption variable(String key, String value) {
        OperateOption option = OperateOption.create();
        option.setVariableValue(key, value);
        return option;
    }

    @Test
    public void redepositByHandGivesTheUnsavedBillOrRefusesAPledge() {
        load(DUE);
        OperateOption byUser = OperateOption.create();
        byUser.setVariableValue("OPERATE_BY_USER", "true");
        // OPERATE_BY_USER makes the operation return the prepared redeposit instead of saving it:
        // one success id containing D1.
        OperationResult preview = op("redeposit", "cim_deposit", "D1", byUser);
        assertTrue(preview.isSuccess());
        assertEquals(1, preview.getSuccessPkIds().size());
        assertTrue(String.valueOf(preview.getSuccessPkIds().get(0)).contains("D1"));
        // nothing saved: D1, D2, D3-D5 and the notice deposit N1, which shares t_cim_deposit
        assertEquals(6, Store.loadAll("cim_deposit").size());
        // A deposit in pledge_ing is refused even when the user runs the redeposit.
        OperationResult pledged = op("redeposit", "cim_deposit", "D4", byUser);
        assertFalse(pledged.isSuccess());
        assertTrue(msg(pledged).contains("存款业务中的“质押中”不能进行续存。"));
    }

    @Test
    public void noticeRedepositIsRefusedWhileAReleaseIsPending() {
        load("");
        // Pushing a release of N1 leaves it pending, so redepositing N1 is refused.
        assertTrue(op("pushrelease", "cim_noticedeposit", "N1").isSuccess());
        OperationResult refused = op("redeposit", "cim_noticedeposit", "N1");
        assertTrue(msg(refused).contains("转存失败，存在在途的解活单。"));
    }

    @Test
    public void dueDepositWithoutRedepositIsReleasedAutomatically() {
        load(DUE);
        // D5 is due today and set to noredeposit, so autorelease creates a release of its whole
        // 5000 surplus, linked to D5.
        assertTrue(op("autorelease", "cim_deposit", "D5").isSuccess());
        DynamicObject release = bill("cim_release", "CIM_RELEASE-000001");
        assertEquals("D5", release.getDynamicObject("finbillno").getString("billno"));
        assertEquals(0, new BigDecimal("5000").compareTo(release.getBigDecimal("amount")));
        // Autorelease is refused for D1, which is not due today, and for D3, which is due but set
        // to redeposit its principal.
        OperationResult notDue = op("autorelease", "cim_deposit", "D1");
        assertTrue(msg(notDue).contains("解活失败，只有“到期日期”等于今日的存款单才能自动解活。"));
        assertTrue(msg(op("autorelease", "cim_deposit", "D3")).contains("到期是否续存需是不续存的。"));
    }
}
