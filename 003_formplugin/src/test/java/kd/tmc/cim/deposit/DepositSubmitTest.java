/*
 * Drives submit, unsubmit and delete on deposit and notice-deposit bills through the helpers of
 * DepositTestBase. Each helper call looks a bill up by its number, runs an operation on it and
 * reloads it to read what the operation persisted. Each test therefore calls load first, with its
 * own extra JSON or with an empty string for the base data only.
 */
package kd.tmc.cim.deposit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/** Submit, unsubmit and delete of deposits, with their validator and services. */
public class DepositSubmitTest extends DepositTestBase {

    @Test
    public void submitUnsubmitAndDelete() {
        // DP009 is added as an audited bill with isresubmit set, so the delete step below has a
        // source deposit whose flag it can clear.
        load("{\"cim_deposit\": [{\"billno\": \"DP009\", \"billstatus\": \"C\", \"isresubmit\": true, \"amount\": 1}]}");
        assertTrue(op("submit", "cim_deposit", "DP001").isSuccess());
        assertEquals("B", bill("cim_deposit", "DP001").getString("billstatus"));
        // compareTo ignores scale, so a stored 10000.00 matches 10000 as well.
        assertEquals(0, new BigDecimal("10000").compareTo(bill("cim_deposit", "DP001").getBigDecimal("surplusamount")));
        assertTrue(op("unsubmit", "cim_deposit", "DP001").isSuccess());
        assertEquals("A", bill("cim_deposit", "DP001").getString("billstatus"));

        // This is not a copy: it reloads DP001 itself and points its srcdepositid at DP009.
        // SaveServiceHelper saves it without running any operation or validator, and deleting
        // DP001 afterwards must reset DP009's isresubmit to false.
        DynamicObject copy = bill("cim_deposit", "DP001");
        copy.set("srcdepositid", id("cim_deposit", "DP009"));
        SaveServiceHelper.save(new DynamicObject[]{copy});
        assertTrue(op("delete", "cim_deposit", "DP001").isSuccess());
        // bill returns null once the number no longer resolves to an id, which is how the deletion
        // is seen.
        assertNull(bill("cim_deposit", "DP001"));
        assertFalse(bill("cim_deposit", "DP009").getBoolean("isresubmit"));
    }

    @Test
    public void noticeSubmitSetsTheRedepositDate() {
        load("");
        assertTrue(op("submit", "cim_noticedeposit", "ND001").isSuccess());
        assertEquals("2024-01-17", DateUtils.formatString(bill("cim_noticedeposit", "ND001").getDate("canredepositdate"), "yyyy-MM-dd"));
    }

    @Test
    public void aTakenOverHugeDepositNeedsItsTransferer() {
        load("");
        // DP004 from data.json is refused on its transfer panel, and the failed submit must leave
        // its status at A.
        OperationResult result = op("submit", "cim_deposit", "DP004");
        assertFalse(result.isSuccess());
        assertEquals("受让开启时，“受让信息”面板必录字段不能为空。", msg(result));
        assertEquals("A", bill("cim_deposit", "DP004").getString("billstatus"));
    }

    @Test
    public void submitRefusesMissingValueDateAndExpiryNotAfterIt() {
        load("{\"cim_deposit\": [{\"billno\": \"DP010\", \"billstatus\": \"A\", \"investvarieties\": \"IV-FIX\","
                + " \"finorginfo\": \"FO01\", \"tradechannel\": \"other\", \"term\": \"1y\", \"expiredate\": \"2024-01-01\","
                + " \"interesttype\": \"fixed\", \"interestrate\": 1},"
                + " {\"billno\": \"DP011\", \"billstatus\": \"A\", \"investvarieties\": \"IV-FIX\", \"finorginfo\": \"FO01\","
                + " \"tradechannel\": \"other\", \"term\": \"1y\", \"intdate\": \"2024-01-01\", \"expiredate\": \"2024-01-01\","
                + " \"interesttype\": \"fixed\"}]}");
        OperationResult noDate = op("submit", "cim_deposit", "DP010");
        assertFalse(noDate.isSuccess());
        // msg doubles as the assertion message, so a failure prints the whole decoded error text.
        // contains is used because the result can carry several messages.
        assertTrue(msg(noDate), msg(noDate).contains("存款起息日不能为空。"));
        OperationResult sameDay = op("submit", "cim_deposit", "DP011");
        // DP011 has an expiry equal to its value date and no rate, and both errors come back in
        // one result, so the submit checks report more than the first failure.
        assertTrue(msg(sameDay), msg(sameDay).contains("到期日期必须大于存款起息日期。"));
        assertTrue(msg(sameDay), msg(sameDay).contains("存款利率不能为空。"));
        assertEquals("A", bill("cim_deposit", "DP011").getString("billstatus"));
    }
}
