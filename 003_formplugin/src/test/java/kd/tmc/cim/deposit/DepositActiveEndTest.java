/*
 * Runs enddeposit and then activedeposit on fixture deposit DP003. Ending sets business status
 * hand_end and a clear date of today; activating restores subscribe_norevenue, clears the clear
 * date and leaves the bill audited.
 */
package kd.tmc.cim.deposit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.tmc.fbp.common.util.DateUtils;

/** Ending a deposit by hand and activating it again. */
public class DepositActiveEndTest extends DepositTestBase {

    @Test
    public void endThenActivate() {
        load("");
        assertTrue(op("enddeposit", "cim_deposit", "DP003").isSuccess());
        assertEquals("hand_end", bill("cim_deposit", "DP003").getString("bizstatus"));
        assertEquals(DateUtils.getCurrentDate(), bill("cim_deposit", "DP003").getDate("cleardate"));
        assertTrue(op("activedeposit", "cim_deposit", "DP003").isSuccess());
        assertEquals("subscribe_norevenue", bill("cim_deposit", "DP003").getString("bizstatus"));
        assertNull(bill("cim_deposit", "DP003").getDate("cleardate"));
        assertEquals("C", bill("cim_deposit", "DP003").getString("billstatus"));
    }
}
