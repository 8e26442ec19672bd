/*
 * Drives deposit applications through submit, unsubmit, audit and unaudit with ApplyData.op. Each
 * test checks the refusal messages and also the saved state of the applications, deposit schemes,
 * deposits and pushed release bills. setUp reloads the fixtures before each test, so the edits a
 * test makes with change or direct saves never reach the next test. After each operation the state
 * is read back through ApplyData.apply and ApplyData.bill.
 */
package kd.tmc.cim.apply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;

/** Submitting, unsubmitting, auditing and unauditing deposit applications. */
public class ApplySubmitAuditTest {

    @Before
    public void setUp() {
        // Reloading here keeps the tests independent of their order, since several of them save
        // changes to AP-001 that would otherwise break the others' starting state.
        ApplyData.load();
    }

    /**
     * Loads the current application by bill number, sets one field and saves it straight through
     * SaveServiceHelper rather than through submit. A test can then build a state that the submit
     * or unaudit checks under test go on to judge.
     */
    private static void change(String billNo, String field, Object value) {
        DynamicObject apply = ApplyData.apply(billNo);
        apply.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{apply});
    }

    @Test
    public void submitThenUnsubmitReleasesTheSchemes() {
        // Submits a batch with one bad bill: AP-ZERO fails the positive-amount check while AP-INQ
        // still goes through. The result as a whole is not a success, but only the bad bill stays
        // in status A.
        OperationResult result = ApplyData.op("submit", "AP-INQ", "AP-ZERO");
        assertFalse(result.isSuccess());
        // The joined messages equal this single refusal, so AP-INQ added no message of its own.
        assertEquals("存款金额需大于0。", ApplyData.messages(result));
        assertEquals("A", ApplyData.apply("AP-ZERO").getString("billstatus"));
        assertEquals("B", ApplyData.apply("AP-INQ").getString("billstatus"));
        // Submitting the inquiry application also moves its scheme SCH-2 to status B.
        assertEquals("B", ApplyData.bill("cim_depositscheme", "SCH-2").getString("status"));

        // Unsubmit has to reverse both sides: the scheme goes back to A with business status
        // undetermined, and the application goes back to A.
        assertTrue(ApplyData.op("unsubmit", "AP-INQ").isSuccess());
        DynamicObject scheme = ApplyData.bill("cim_depositscheme", "SCH-2");
        assertEquals("A", scheme.getString("status"));
        assertEquals("undetermined", scheme.getString("bizstatus"));
        assertEquals("A", ApplyData.apply("AP-INQ").getString("billstatus"));
    }

    @Test
    public void transferOnNonHugeVarietyIsRefused() {
        // Turning on accepttransfer for a variety that is not a large-denomination certificate
        // must be refused. contains is used because other messages may be reported alongside this
        // one.
        change("AP-001", "accepttransfer", true);
        String messages = ApplyData.messages(ApplyData.op("submit", "AP-001"));
        assertTrue(messages.contains("受/转让开启时，存款品种只能选择大额存单类型。"));
        assertEquals("A", ApplyData.apply("AP-001").getString("billstatus"));
    }

    @Test
    public void rangeRateOutsideItsRangeIsRefused() {
        // A range rate type with bounds 2.0 to 2.5 puts the stored rate outside its range, and
        // this is the only refusal reported.
        change("AP-001", "interesttype", "range");
        change("AP-001", "rangemin", new BigDecimal("2.0"));
        change("AP-001", "rangemax", new BigDecimal("2.5"));
        assertEquals("存款利率需在利率区间范围内。", ApplyData.messages(ApplyData.op("submit", "AP-001")));
    }

    @Test
    public void fixedDepositWithoutExpireRedepositIsRefused() {
        // Blanking the expire-redeposit choice triggers the required-field message and leaves the
        // bill unsubmitted in status A.
        change("AP-001", "expireredeposit", "");
        String messages = ApplyData.messages(ApplyData.op("submit", "AP-001"));
        assertTrue(messages.contains("请按要求填写“到期续存”字段。"));
        assertEquals("A", ApplyData.apply("AP-001").getString("billstatus"));
    }

    /** A release application with no linked deposit is checked, not failed on the missing deposit. */
    @Test
    public void releaseWithoutDepositIsChecked() {
        // Switching AP-001 to release leaves it with no deposit, and the only message expected is
        // that the release principal must be greater than 0.
        change("AP-001", "applytype", "release");
        assertEquals("解活本金金额需大于0。", ApplyData.messages(ApplyData.op("submit", "AP-001")));
        assertEquals("A", ApplyData.apply("AP-001").getString("billstatus"));
    }

    @Test
    public void auditAcceptsChosenSchemeAndUnauditUndoesIt() {
        DynamicObject inquiry = ApplyData.apply("AP-INQ");
        // Marking the first scheme row as chosen and setting the amount to 400000 is what audit
        // later accepts; that amount is expected to come back as lastamount.
        inquiry.getDynamicObjectCollection("entry").get(0).set("e_isselect", true);
        inquiry.set("amount", new BigDecimal("400000"));
        SaveServiceHelper.save(new DynamicObject[]{inquiry});
        assertTrue(ApplyData.op("submit", "AP-INQ").isSuccess());
        assertTrue(ApplyData.op("audit", "AP-INQ").isSuccess());
        // compareTo is used instead of equals so that a scale difference such as 400000 against
        // 400000.00 still passes.
        assertEquals(0, new BigDecimal("400000").compareTo(ApplyData.apply("AP-INQ").getBigDecimal("lastamount")));
        DynamicObject accepted = ApplyData.bill("cim_depositscheme", "SCH-1");
        assertEquals("C", accepted.getString("status"));
        assertEquals("accept", accepted.getString("bizstatus"));
        // The same audit marks the unchosen scheme SCH-2 as abandon.
        assertEquals("abandon", ApplyData.bill("cim_depositscheme", "SCH-2").getString("bizstatus"));

        // Unaudit clears the selection flag, sets the amount to zero, returns SCH-1 to
        // undetermined and puts the application back to A.
        assertTrue(ApplyData.op("unaudit", "AP-INQ").isSuccess());
        DynamicObject apply = ApplyData.apply("AP-INQ");
        assertEquals("A", apply.getString("billstatus"));
        assertFalse(apply.getDynamicObjectCollection("entry").get(0).getBoolean("e_isselect"));
        assertEquals(0, BigDecimal.ZERO.compareTo(apply.getBigDecimal("amount")));
        assertEquals("undetermined", ApplyData.bill("cim_depositscheme", "SCH-1").getString("bizstatus"));
    }

    @Test
    public void unauditOfApplicationSentToBankIsRefused() {
        // A bank status of TS means the application has already been sent over the bank-enterprise
        // link, which blocks unaudit; the bill stays audited (C).
        change("AP-REL", "bebankstatus", "TS");
        OperationResult result = ApplyData.op("unaudit", "AP-REL");
        assertEquals("已经提交银企直联不允许反审核。", ApplyData.messages(result));
        assertEquals("C", ApplyData.apply("AP-REL").getString("billstatus"));
    }

    @Test
    public void releaseAuditPushesReleaseBillAndUnauditRemovesIt() {
        // Auditing AP-RELF pushes a cim_release bill, which is then found through TmcBotpHelper by
        // its link from the application.
        assertTrue(ApplyData.op("audit", "AP-RELF").isSuccess());
        Object applyId = ApplyData.id("cim_deposit_apply", "AP-RELF");
        DynamicObject release = TmcBotpHelper.getTargetBill("cim_deposit_apply", applyId, "cim_release");
        assertEquals("A", release.getString("billstatus"));
        assertEquals(0, new BigDecimal("300000").compareTo(release.getBigDecimal("amount")));
        assertEquals(applyId, release.getDynamicObject("apply").getPkValue());
        // The release takes its account from the fixture, which has bank account number 6222001.
        assertEquals("6222001", release.getDynamicObject("finaccountf7").getString("bankaccountnumber"));

        // While the downstream release is in B, unaudit is refused with a message naming its bill
        // number. Setting it back to A lets unaudit go through, and the release is deleted.
        release.set("billstatus", "B");
        SaveServiceHelper.save(new DynamicObject[]{release});
        assertEquals(String.format("存在下游单据%s，请先处理下游单据。", release.getString("billno")),
                ApplyData.messages(ApplyData.op("unaudit", "AP-RELF")));
        release.set("billstatus", "A");
        SaveServiceHelper.save(new DynamicObject[]{release});
        assertTrue(ApplyData.op("unaudit", "AP-RELF").isSuccess());
        assertFalse(Store.exists("cim_release", release.getPkValue()));
    }

    @Test
    public void subsistUnauditRestoresDepositStatus() {
        // The subsist application is forced to audited C against deposit DP-FIX by direct saves,
        // skipping the audit operation.
        change("AP-001", "applytype", "subsist");
        change("AP-001", "deposit", ApplyData.bill("cim_deposit", "DP-FIX"));
        change("AP-001", "billstatus", "C");
        DynamicObject deposit = ApplyData.bill("cim_deposit", "DP-FIX");
        // With subscribe_end and a redeemed amount of 400000, the deposit counts as released, so
        // unaudit is refused.
        deposit.set("bizstatus", "subscribe_end");
        deposit.set("redeemamount", new BigDecimal("400000"));
        SaveServiceHelper.save(new DynamicObject[]{deposit});
        assertEquals("存款单存款业务状态为已解活，不允许反审核。", ApplyData.messages(ApplyData.op("unaudit", "AP-001")));

        // Once the deposit is back in subscribe_ing, unaudit succeeds and sets its business status
        // to subscribe_part, not to the value just saved.
        deposit.set("bizstatus", "subscribe_ing");
        SaveServiceHelper.save(new DynamicObject[]{deposit});
        assertTrue(ApplyData.op("unaudit", "AP-001").isSuccess());
        assertEquals("subscribe_part", ApplyData.bill("cim_deposit", "DP-FIX").getString("bizstatus"));
    }
}
