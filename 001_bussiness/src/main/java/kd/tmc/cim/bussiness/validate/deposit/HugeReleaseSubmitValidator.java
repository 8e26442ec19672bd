/*
 * Checks a large-denomination certificate release before submit when it accepts a transfer. Bills
 * whose accepttransfer flag is off are skipped entirely. The rest must release the full releasable
 * amount, have the revenue and revenue-merging switches on, carry a transfer amount equal to the
 * total amount, and have a transfer date equal to the redeem date. Each failed rule adds its own
 * message, so one bill can fail several rules at once.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class HugeReleaseSubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {

        // Adds the fields that validate reads to the base selector list.
        List<String> selector = super.getSelector();
        selector.add("accepttransfer");
        selector.add("transferamount");
        selector.add("transferdate");
        selector.add("amount");
        selector.add("surplusamount");
        selector.add("isrevenue");
        selector.add("combineinst");
        selector.add("totalamount");
        selector.add("redeemdate");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject hugeRelease = extData.getDataEntity();
            // A release that does not accept a transfer is not subject to any of the rules below.
            if (!hugeRelease.getBoolean("accepttransfer")) {
                continue;
            }

            // BigDecimal.compareTo ignores scale, so 100.0 and 100.00 count as equal here, which
            // equals would not accept.
            if (hugeRelease.getBigDecimal("amount").compareTo(hugeRelease.getBigDecimal("surplusamount")) != 0) {
                this.addErrorMessage(extData, ResManager.loadKDString("大额存单转让时，解活金额必须等于可解活金额。",
                        "HugeReleaseSubmitValidator_1", "tmc-cim-business"));
            }
            if (!hugeRelease.getBoolean("isrevenue")) {
                this.addErrorMessage(extData, ResManager.loadKDString("大额存单转让时，获取收益开关必须开启。",
                        "HugeReleaseSubmitValidator_2", "tmc-cim-business"));
            }
            if (!hugeRelease.getBoolean("combineinst")) {
                this.addErrorMessage(extData, ResManager.loadKDString("大额存单转让时，收益合并开关必须开启。",
                        "HugeReleaseSubmitValidator_3", "tmc-cim-business"));
            }

            // The same scale-free comparison applies to the transfer amount and the total amount.
            if (hugeRelease.getBigDecimal("totalamount").compareTo(hugeRelease.getBigDecimal("transferamount")) != 0) {
                this.addErrorMessage(extData, ResManager.loadKDString("大额存单转让时，转让金额必须等于合计金额。",
                        "HugeReleaseSubmitValidator_4", "tmc-cim-business"));
            }
            // Date.compareTo compares instants, so the two dates must agree to the millisecond,
            // not just to the day.
            if (hugeRelease.getDate("transferdate").compareTo(hugeRelease.getDate("redeemdate")) != 0) {
                this.addErrorMessage(extData, ResManager.loadKDString("大额存单转让时，转让日期必须等于解活日期。",
                        "HugeReleaseSubmitValidator_5", "tmc-cim-business"));
            }
        }
    }
}
