/*
 * Runs the deposit application's bank-facing operations: submit of an agreement application,
 * commit to the bank (commitbe) and commit again (recommitbe). BankServer acts as the bank: the
 * tests open accounts in it and read back the bookings it recorded. Each test starts from the
 * fresh store of ApplyData.load, and results are read by reloading applications and following
 * their links to notice-release bills.
 */
package kd.tmc.cim.apply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import standin.bank.BankServer;

/** Agreement applications and the bank: submit for agreement, commit and commit again. */
public class ApplyBankTest {

    @Before
    public void setUp() {
        ApplyData.load();
    }

    @Test
    public void agreementSubmitNeedsAccountAndDropsDepositFields() {
        // Submit is refused while the agreement account is empty.
        OperationResult refused = ApplyData.op("submit", "AP-AGR");
        assertEquals("协定账号不能为空。", ApplyData.messages(refused));
        DynamicObject apply = ApplyData.apply("AP-AGR");
        apply.set("bankacct", ApplyData.bill("bd_accountbanks", "ACC1"));
        // The save goes straight through SaveServiceHelper rather than the save operation, so only
        // bankacct changes before the retry.
        SaveServiceHelper.save(new DynamicObject[]{apply});

        // The retried submit succeeds, sets the bill to B and clears investvarieties and deposit.
        assertTrue(ApplyData.op("submit", "AP-AGR").isSuccess());
        apply = ApplyData.apply("AP-AGR");
        assertEquals("B", apply.getString("billstatus"));
        assertNull(apply.getDynamicObject("investvarieties"));
        assertNull(apply.getDynamicObject("deposit"));
    }

    @Test
    public void bookingAtBankDrawsNoticeRelease() {
        // A settlement-centre application is refused by commitbe with a message naming the
        // settlement centre.
        assertEquals("该存款业务申请单的存款机构为结算中心，不允许提交银企直联。",
                ApplyData.messages(ApplyData.op("commitbe", "AP-SC")));
        // Opens notice account NT001 with 800000, so the 200000 release booking is accepted (TS)
        // with draw date 20240603.
        BankServer.openAccount("NT001", "CNY", new BigDecimal("800000"), new BigDecimal("1.2"), "20240101");
        assertTrue(ApplyData.op("commitbe", "AP-REL").isSuccess());

        DynamicObject apply = ApplyData.apply("AP-REL");
        assertEquals("TS", apply.getString("bebankstatus"));
        JSONObject booking = BankServer.booking(apply.getString("notifyid"));
        assertEquals("NT001", booking.getString("fixedAccNo"));
        assertEquals(0, new BigDecimal("200000").compareTo(booking.getBigDecimal("amount")));
        assertEquals("20240603", booking.getString("drawDate"));
        // Exactly one audited notice-release bill of the same 200000 is created and linked to the
        // application.
        Long[] releases = TmcBotpHelper.getTargetBillIds("cim_deposit_apply", apply.getPkValue(), "cim_noticerelease");
        assertEquals(1, releases.length);
        DynamicObject release = Store.load("cim_noticerelease", releases[0]);
        assertEquals("C", release.getString("billstatus"));
        assertEquals(0, new BigDecimal("200000").compareTo(release.getBigDecimal("amount")));
    }

    @Test
    public void refusedBookingIsKeptAndCommittedAgainAsNewApplication() {
        // No account is opened in this test, so the bank refuses the booking. The operation still
        // succeeds, but the application keeps TF and the bank's message.
        assertTrue(ApplyData.op("commitbe", "AP-REL").isSuccess());
        DynamicObject apply = ApplyData.apply("AP-REL");
        assertEquals("TF", apply.getString("bebankstatus"));
        assertEquals("银行没有该通知存款账户：NT001", apply.getString("returnmsg"));

        // Recommit flags the original as resubmitted and creates one new saved copy for the same
        // deposit. The copy has its own number, no bank status, no resubmit flag and the same
        // 200000 release amount.
        assertTrue(ApplyData.op("recommitbe", "AP-REL").isSuccess());
        assertTrue(ApplyData.apply("AP-REL").getBoolean("isresubmit"));
        List<DynamicObject> copies = Store.query("cim_deposit_apply",
                new kd.bos.orm.query.QFilter("deposit", "=", apply.getDynamicObject("deposit").getPkValue()),
                new kd.bos.orm.query.QFilter("id", "!=", apply.getPkValue()));
        assertEquals(1, copies.size());
        DynamicObject copy = copies.get(0);
        assertEquals("A", copy.getString("billstatus"));
        assertNotEquals("AP-REL", copy.getString("billno"));
        assertEquals("", copy.getString("bebankstatus"));
        assertFalse(copy.getBoolean("isresubmit"));
        assertEquals(0, new BigDecimal("200000").compareTo(copy.getBigDecimal("releaseamount")));
    }
}
