/*
 * Exercises Deposit2PayBillWriteBackService directly, as the pay bill side calls it, and through
 * the pushandsavepaybill, submit and delete operations. Save writes the pay bill's id and amount
 * into the deposit's paybill and lockpayamt, and delete clears both. Direct refusals surface as
 * KDBizException, which assertRefused expects. Each test loads its own DP020 fixture.
 */
package kd.tmc.cim.deposit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.tmc.cim.mservice.paybill.Deposit2PayBillWriteBackService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackParam;

/** The pay bill's operations written back to its deposit, as the pay bill side calls the service. */
public class DepositPayBillWriteBackTest extends DepositTestBase {

    private static void writeBack(String operate, String billNo, String amount) {
        // The pay bill id is fixed at 777, so the tests can check that exact value in the
        // deposit's paybill field.
        PayBillWriteBackParam.PayBillInfo payBill = new PayBillWriteBackParam.PayBillInfo(777L,
                (Long) id("cim_deposit", billNo), new BigDecimal(amount), (Long) id("bd_currency", "CNY"), false);
        new Deposit2PayBillWriteBackService().execute(new PayBillWriteBackParam(operate, payBill));
    }

    @Test
    public void saveLinksThePayBillAndDeleteUnlinksIt() {
        load("{\"cim_deposit\": [{\"billno\": \"DP020\", \"billstatus\": \"C\", \"bizstatus\": \"subscribe_done\","
                + " \"currency\": \"CNY\", \"tradechannel\": \"other\", \"amount\": 5000}]}");
        writeBack("save", "DP020", "5000");
        // save stores 777 in paybill and locks the 5000 for payment.
        assertEquals(777L, bill("cim_deposit", "DP020").getLong("paybill"));
        assertEquals(0, new BigDecimal("5000").compareTo(bill("cim_deposit", "DP020").getBigDecimal("lockpayamt")));
        writeBack("delete", "DP020", "5000");
        assertEquals(0L, bill("cim_deposit", "DP020").getLong("paybill"));
        assertEquals(0, BigDecimal.ZERO.compareTo(bill("cim_deposit", "DP020").getBigDecimal("lockpayamt")));
    }

    @Test
    public void anUnauditedDepositOrTooLargeAmountIsRefused() {
        load("{\"cim_deposit\": [{\"billno\": \"DP020\", \"billstatus\": \"C\", \"bizstatus\": \"subscribe_done\","
                + " \"currency\": \"CNY\", \"tradechannel\": \"other\", \"amount\": 5000}]}");
        // DP001 is not audited, and 6000 is more than DP020's 5000, so both write-backs are
        // refused.
        assertRefused("DP001", "5000", "未审核单据不允许生成付款单。");
        assertRefused("DP020", "6000", "大于来源单据的应付金额");
        // The refused save leaves no pay bill link on DP001.
        assertEquals(0L, bill("cim_deposit", "DP001").getLong("paybill"));
    }

    /** DP020, taken over by transfer, is paid its transfer amount. */
    @Test
    public void payBillOperationsCallTheDepositWriteBack() {
        load("{\"cim_deposit\": [{\"billno\": \"DP020\", \"billstatus\": \"C\", \"bizstatus\": \"subscribe_done\","
                + " \"currency\": \"CNY\", \"tradechannel\": \"online\", \"bebankstatus\": \"TS\", \"amount\": 5000,"
                + " \"investvarieties\": \"IV-BIG\", \"accepttransfer\": true, \"transferamount\": 5050}]}");
        // The operation route applies the same unaudited-bill refusal as the direct write-back.
        OperationResult refused = op("pushandsavepaybill", "cim_deposit", "DP001");
        assertFalse(refused.isSuccess());
        assertTrue(msg(refused), msg(refused).contains("未审核单据不允许生成付款单。"));
        assertTrue(op("pushandsavepaybill", "cim_deposit", "DP020").isSuccess());
        DynamicObject payBill = Store.loadAll("cas_paybill").get(0);
        assertEquals(payBill.getLong("id"), bill("cim_deposit", "DP020").getLong("paybill"));
        // The deposit taken over by transfer pays its transferamount of 5050, not its 5000 amount.
        assertEquals(0, new BigDecimal("5050").compareTo(payBill.getBigDecimal("actpayamt")));
        // Submitting with onlinepay set is refused: the message says the pay bill cannot be paid
        // again over the bank link.
        payBill.set("onlinepay", true);
        OperationResult online = TmcOperateServiceHelper.execOperateWithoutThrow("submit", "cas_paybill",
                new DynamicObject[]{payBill}, OperateOption.create());
        assertTrue(msg(online), msg(online).contains("付款单不能再通过银企互联支付"));
        // Deleting the pay bill through its own operation writes back and clears the deposit's
        // link.
        assertTrue(op("delete", "cas_paybill", payBill.getString("billno")).isSuccess());
        assertEquals(0L, bill("cim_deposit", "DP020").getLong("paybill"));
    }

    /**
     * Fails the test if the write-back returns normally; otherwise the message only has to contain
     * the expected text.
     */
    private static void assertRefused(String billNo, String amount, String message) {
        try {
            writeBack("submit", billNo, amount);
            fail("write-back of " + billNo + " was not refused");
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }
}
