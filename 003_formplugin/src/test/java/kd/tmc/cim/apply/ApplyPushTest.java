/*
 * Runs the list's push operations on selected deposit applications. regist creates a linked
 * deposit bill and opens it; pushbizdealbill creates an internal deposit deal bill, but only for
 * settlement-centre applications. Each push is checked for its refusal messages, the target bills
 * reached through the links, and its effect on the application.
 */
package kd.tmc.cim.apply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Store;
import kd.bos.host.lists.Lists;
import kd.bos.mvc.list.ListView;
import kd.tmc.fbp.common.helper.TmcBotpHelper;

/** Pushing applications to a deposit registration and to the settlement centre from the list. */
public class ApplyPushTest {

    @Before
    public void setUp() {
        ApplyData.load();
    }

    @Test
    public void auditedApplicationIsRegisteredAsDeposit() {
        ListView list = Lists.open("cim_deposit_apply");
        list.select("AP-001");
        // Registration is refused until AP-001 is audited, so it is submitted and audited through
        // the operation service before the same selection is pushed again.
        assertFalse(list.invokeOperation("regist").isSuccess());
        assertTrue(list.getMessages().contains("error: 已审核的存款申请单才允许进行存款登记。"));

        assertTrue(ApplyData.op("submit", "AP-001").isSuccess());
        assertTrue(ApplyData.op("audit", "AP-001").isSuccess());
        list.getMessages().clear();
        assertTrue(list.invokeOperation("regist").isSuccess());
        // The push opens the new deposit form. The deposit points back to AP-001, copies its
        // 500000 amount and moves the application to handing.
        FormShowParameter shown = list.getShownForms().get(0);
        assertEquals("cim_deposit", shown.getFormId());
        Object applyId = ApplyData.id("cim_deposit_apply", "AP-001");
        Long[] deposits = TmcBotpHelper.getTargetBillIds("cim_deposit_apply", applyId, "cim_deposit");
        assertEquals(1, deposits.length);
        DynamicObject deposit = Store.load("cim_deposit", deposits[0]);
        assertEquals(applyId, deposit.getDynamicObject("apply").getPkValue());
        assertEquals(0, new BigDecimal("500000").compareTo(deposit.getBigDecimal("amount")));
        assertEquals("handing", ApplyData.apply("AP-001").getString("applystatus"));

        // again while that deposit is not audited: asked first; cancel pushes nothing, OK a second deposit
        assertFalse(list.invokeOperation("regist").isSuccess());
        list.answerConfirm(MessageBoxResult.Cancel);
        assertFalse(list.invokeOperation("regist").isSuccess());
        list.answerConfirm(MessageBoxResult.Yes);
        // Only the Yes answer created a deposit, so exactly two deposits are linked.
        assertEquals(2, TmcBotpHelper.getTargetBillIds("cim_deposit_apply", applyId, "cim_deposit").length);
    }

    @Test
    public void settlementCentreApplicationIsPushedOnce() {
        ListView list = Lists.open("cim_deposit_apply");
        list.select("AP-REL");
        // AP-REL is not a settlement-centre application, so it is refused with a tip.
        assertFalse(list.invokeOperation("pushbizdealbill").isSuccess());
        assertTrue(list.getMessages().contains("tip: 只能对存款机构为结算中心的存款业务申请单进行操作，请重新选择数据。"));

        list.select("AP-SC");
        // AP-SC succeeds, and its deal bill takes the 300000 amount.
        assertTrue(list.invokeOperation("pushbizdealbill").isSuccess());
        Object applyId = ApplyData.id("cim_deposit_apply", "AP-SC");
        DynamicObject dealBill = TmcBotpHelper.getTargetBill("cim_deposit_apply", applyId, "ifm_bizdealbill_deposit");
        assertEquals(0, new BigDecimal("300000").compareTo(dealBill.getBigDecimal("amount")));

        list.getMessages().clear();
        // A second push of AP-SC is refused because a deal bill already exists.
        assertFalse(list.invokeOperation("pushbizdealbill").isSuccess());
        assertTrue(list.getMessages().contains("tip: 该存款业务申请单已下推内部存款受理单，请重新选择数据。"));
        // Run through the operation service, AP-001 fails both the audited check and the
        // settlement-centre check, and both messages are returned together.
        String refused = ApplyData.messages(ApplyData.op("pushbizdealbill", "AP-001"));
        assertTrue(refused.contains("只能对已审核的存款业务申请单进行操作，请重新选择数据。"));
        assertTrue(refused.contains("只能对存款机构为结算中心的存款业务申请单进行操作，请重新选择数据。"));
    }
}
