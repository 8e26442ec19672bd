/*
 * Checks that createbotp on a release bill or a pre-interest bill links it to its source deposit
 * only when the op_from_isc option is Y. All three bills name source id 900000000003, and the
 * links are looked up from DP003. RL002, run without the option, leaves no link; RL001 and PI001,
 * run with it, each become the single target of DP003.
 */
package kd.tmc.cim.deposit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.tmc.fbp.common.helper.TmcBotpHelper;

/** Links from deposits to the bills made for them by the integration platform. */
public class DepositCreateBotpTest extends DepositTestBase {

    @Test
    public void linksAreMadeOnlyForBillsFromTheIntegrationPlatform() {
        load("{\"cim_release\": [{\"billno\": \"RL001\", \"billstatus\": \"A\", \"sourcebillid\": 900000000003},"
                + " {\"billno\": \"RL002\", \"billstatus\": \"A\", \"sourcebillid\": 900000000003}],"
                + " \"cim_depositpreint\": [{\"billno\": \"PI001\", \"billstatus\": \"A\", \"sourcebillid\": 900000000003}]}");
        Object dp = id("cim_deposit", "DP003");
        assertTrue(op("createbotp", "cim_release", "RL002").isSuccess());
        // An empty array, not null, is expected when no link exists.
        assertArrayEquals(new Long[0], TmcBotpHelper.getTargetBillIds("cim_deposit", dp, "cim_release"));

        OperateOption fromIsc = OperateOption.create();
        fromIsc.setVariableValue("op_from_isc", "Y");
        assertTrue(op("createbotp", "cim_release", "RL001", fromIsc).isSuccess());
        assertTrue(op("createbotp", "cim_depositpreint", "PI001", fromIsc).isSuccess());
        // The ids are cast to Long so that the arrays compare element by element with the Long[]
        // the helper returns.
        assertArrayEquals(new Long[]{(Long) id("cim_release", "RL001")}, TmcBotpHelper.getTargetBillIds("cim_deposit", dp, "cim_release"));
        assertArrayEquals(new Long[]{(Long) id("cim_depositpreint", "PI001")}, TmcBotpHelper.getTargetBillIds("cim_deposit", dp, "cim_depositpreint"));
    }
}
