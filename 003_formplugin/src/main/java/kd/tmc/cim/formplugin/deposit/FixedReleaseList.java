/*
 * Configures the release list for fixed deposits by naming the cim_release form and the fixed
 * investment-type group.
 */
package kd.tmc.cim.formplugin.deposit;

import kd.tmc.fbp.common.enums.InvestTypeEnum;

public class FixedReleaseList extends AbstractReleaseList {

    @Override
    public String chooseDepositFormId() {
        return "cim_release";
    }

    @Override
    public String[] chooseInvestType() {
        return InvestTypeEnum.getFixedGroup();
    }
}
