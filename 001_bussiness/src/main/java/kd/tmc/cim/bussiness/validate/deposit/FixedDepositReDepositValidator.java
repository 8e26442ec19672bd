/*
 * Adds fixed-deposit rules to the shared redeposit checks of AbstractReDepositValidator.
 * validateAutoReDeposit first runs the base rules. When the operation lacks the OPERATE_BY_USER
 * variable, it then requires an expiry date of today and an automatic redeposit setting. The
 * pledge check applies in either case. The three tip methods supply the messages used for the
 * in-flight bill checks.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.cim.common.enums.ExpireRedepositTypeEnum;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class FixedDepositReDepositValidator extends AbstractReDepositValidator{

    @Override
    protected void validateAutoReDeposit(ExtendedDataEntity extData) {
        // Calling the base rules first keeps them in force; this override only adds checks on top
        // of them.
        super.validateAutoReDeposit(extData);

        DynamicObject depositBill = extData.getDataEntity();
        Map<String, String> opMap = this.getOption().getVariables();
        // The date and setting checks apply only when OPERATE_BY_USER is absent; a run that
        // carries that variable skips them.
        if(!opMap.containsKey("OPERATE_BY_USER")) {

            // 自动续存控制
            Date expireDate = depositBill.getDate("expiredate");
            // An empty expiry date skips this check; otherwise the date must equal
            // DateUtils.getCurrentDate() exactly.
            if (EmptyUtil.isNoEmpty(expireDate) && expireDate.compareTo(DateUtils.getCurrentDate()) != 0) {
                this.addErrorMessage(extData, ResManager.loadKDString("续存失败，只有“到期日期”等于今日的存款单才能自动续存。",
                        "FixedDepositReDepositValidator_2", "tmc-cim-business"));
            }

            String expireRedeposit = depositBill.getString("expireredeposit");
            if (!ExpireRedepositTypeEnum.isAutoRedeposit(expireRedeposit)) {
                this.addErrorMessage(extData, ResManager.loadKDString("续存失败，只有“到期续存”等于自动本金续存或自动本息续存的存款单才能自动续存。",
                        "FixedDepositReDepositValidator_3", "tmc-cim-business"));
            }
        }
        // 定期存在在途质押业务不能续存。
        String bizStatus = depositBill.getString("bizstatus");
        // This check sits outside the OPERATE_BY_USER branch, so a pledged deposit is refused even
        // when that variable is present.
        if(StringUtils.equals(FinServiceStatusEnum.pledge_ing.getValue(), bizStatus)){
            this.addErrorMessage(extData, ResManager.loadKDString("存款业务中的“质押中”不能进行续存。",
                    "FixedDepositReDepositValidator_6", "tmc-cim-business"));
        }
    }

    @Override
    String getExistReDepositBillTip() {
        return ResManager.loadKDString("续存失败，已存在在途的续存单。", "FixedDepositReDepositValidator_1", "tmc-cim-business");
    }

    @Override
    String getExistReleaseBillTip() {
        return ResManager.loadKDString("续存失败，存在在途的解活单。", "FixedDepositReDepositValidator_4", "tmc-cim-business");
    }

    @Override
    String getExistReleaseApplyTip() {
        return ResManager.loadKDString("续存失败，存在在途的解活申请单。", "FixedDepositReDepositValidator_5", "tmc-cim-business");
    }
}
