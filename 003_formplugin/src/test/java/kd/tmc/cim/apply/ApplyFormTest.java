/*
 * Fills in the deposit application form through a hosted form view, one field at a time as a user
 * would. The checks cover what the form's change handlers fill in, enable, require or refuse.
 * Order matters because later values are derived from earlier ones: the expiry comes from the
 * value date and the term, and a release application takes its values from the chosen deposit.
 * Messages are cleared before any step whose messages are asserted.
 */
package kd.tmc.cim.apply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.FieldEdit;
import kd.bos.host.forms.Forms;
import kd.bos.host.forms.HostFormView;
import kd.tmc.fbp.common.util.DateUtils;

/** Filling in and saving a deposit application on its form. */
public class ApplyFormTest {

    @Before
    public void setUp() {
        ApplyData.load();
    }

    @Test
    public void newDepositApplicationIsFilledAndSaved() {
        HostFormView view = Forms.open("cim_deposit_apply", null);
        view.setValue("applytype", "deposit");
        view.setValue("org", "ORG1");
        view.setValue("currency", "CNY");
        view.setValue("finorginfo", "ICBC");
        view.setValue("investvarieties", "FIX");
        view.setValue("amount", "300000");
        view.setValue("intdate", "2024-03-01");
        view.setValue("term", "6m");
        view.setValue("prenoticeday", "07");
        // Drops the messages raised by the earlier field changes, so the expiry tip is checked on
        // its own.
        view.getMessages().clear();
        // an expiry on the value date is refused and the computed expiry stays
        assertFalse(view.setValue("expiredate", "2024-03-01"));
        assertTrue(view.getMessages().contains("tip: 到期日期必须大于存款起息日。"));
        // The save keeps the expiry computed from 2024-03-01 plus the 6m term, which is
        // 2024-09-01. It also defaults the trade channel to offline and the expiry renewal to
        // noredeposit.
        assertTrue(view.invokeOperation("save").isSuccess());

        DynamicObject saved = view.getModel().getDataEntity();
        assertEquals("A", saved.getString("billstatus"));
        assertEquals(DateUtils.stringToDate("2024-09-01", "yyyy-MM-dd"), saved.getDate("expiredate"));
        assertEquals("offline", saved.getString("tradechannel"));
        assertEquals("noredeposit", saved.getString("expireredeposit"));
    }

    @Test
    public void releaseApplicationTakesItsDepositsValues() {
        HostFormView view = Forms.open("cim_deposit_apply", null);
        view.setValue("applytype", "release");
        view.getMessages().clear();
        // Choosing a release type before any deposit is refused with an error.
        assertFalse(view.setValue("releasetype", "inadvance"));
        assertTrue(view.getMessages().contains("error: 请先选择存款单。"));
        // Picking DP-FIX copies its amount of 1000000, the expected date 2025-01-01, account ACC1
        // and release type expire, and makes the amount read-only.
        view.setValue("deposit", "DP-FIX");
        DynamicObject apply = view.getModel().getDataEntity();
        assertEquals(0, new BigDecimal("1000000").compareTo(apply.getBigDecimal("releaseamount")));
        assertEquals(DateUtils.stringToDate("2025-01-01", "yyyy-MM-dd"), apply.getDate("estimatedate"));
        assertEquals("expire", apply.getString("releasetype"));
        assertEquals("ACC1", apply.getDynamicObject("finaccountf7").getString("number"));
        assertFalse(view.isEnabled("amount"));
        // An estimated date before 2025-01-01 switches the release type to inadvance.
        view.setValue("estimatedate", "2024-10-01");
        assertEquals("inadvance", apply.getString("releasetype"));
    }

    @Test
    public void agreementApplicationTakesItsValuesFromInterestObject() {
        HostFormView view = Forms.open("cim_deposit_apply", null);
        view.setValue("applytype", "agree");
        // For an agreement application, the amount caption changes and the account becomes
        // mandatory.
        assertEquals("最低留存金额", ((FieldEdit) view.getControl("amount")).getCaption().toString());
        assertTrue(view.isMustInput("bankacct"));
        // Opening the account lookup without an organisation shows a tip and opens no selection
        // form.
        view.click("bankacct");
        assertTrue(view.getMessages().contains("tip: 请先选择申请组织。"));
        assertTrue(view.getShownForms().isEmpty());

        // Choosing interest object INT1 fills the account, the institution, the amount of 100000
        // and the 3.35 rate.
        view.setValue("intobj", "INT1");
        DynamicObject apply = view.getModel().getDataEntity();
        assertEquals("ACC1", apply.getDynamicObject("bankacct").getString("number"));
        assertEquals("ICBC", apply.getDynamicObject("finorginfo").getString("number"));
        assertEquals(0, new BigDecimal("100000").compareTo(apply.getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("3.35").compareTo(apply.getBigDecimal("interestrate")));
        // Clearing org empties the account and institution that were filled from it.
        view.setValue("org", null);
        assertNull(apply.getDynamicObject("bankacct"));
        assertNull(apply.getDynamicObject("finorginfo"));
    }
}
