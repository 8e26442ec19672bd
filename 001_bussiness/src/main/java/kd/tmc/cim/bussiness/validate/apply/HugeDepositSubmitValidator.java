/*
 * Checks submitted bills that have the accept/transfer flag on; bills with the flag off get no
 * checks. For each flagged bill, the investment variety's investtype must equal the huge
 * InvestTypeEnum value. When the bill is a cim_deposit_apply of the RELEASE apply type, the
 * estimated date must also lie strictly between the interest start date and the expiry date. The
 * date check runs before the variety check, and each adds its own error, so one bill can collect
 * both.
 */
package kd.tmc.cim.bussiness.validate.apply;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.common.enums.DepositApplyTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @desc: 受/转让提交校验
 */
public class HugeDepositSubmitValidator extends AbstractTmcBizOppValidator {
    /**
     * Extends the parent's field list so the flag, the three dates and the variety reference are
     * loaded on each entity before validate reads them.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("accepttransfer");
        selector.add("intdate");
        selector.add("expiredate");
        selector.add("estimatedate");
        selector.add("investvarieties");//处理大额存单的情况
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject huge = (DynamicObject)extData.getDataEntity();
            if (huge.getBoolean("accepttransfer")) {
                String currentEntity = huge.getDynamicObjectType().getName();
                if ("cim_deposit_apply".equals(currentEntity) && DepositApplyTypeEnum.RELEASE.getValue().equals(huge.getString("applytype"))) {
                    validateRedeemDateWhenAcctTransfer(extData);
                }
                // A missing variety maps to an empty string, which never equals the huge type
                // value, so such a bill gets the variety error.
                String investType = (String)Optional.ofNullable(huge.getDynamicObject("investvarieties")).map((r) -> {
                    return r.getString("investtype");
                }).orElse("");
                if (!InvestTypeEnum.huge.getValue().equals(investType)) {
                    this.addErrorMessage(extData, ResManager.loadKDString("受/转让开启时，存款品种只能选择大额存单类型。", "HugeDepositSubmitValidator_1", "tmc-cim-business", new Object[0]));
                }
            }
        }

    }

    private void validateRedeemDateWhenAcctTransfer(ExtendedDataEntity extendData) {
        DynamicObject apply = (DynamicObject)extendData.getDataEntity();
        if (apply.getBoolean("accepttransfer")) {
            Date startDate = apply.getDate("intdate");
            Date redeemDate = apply.getDate("estimatedate");
            Date endDate = apply.getDate("expiredate");
            // If any of the three dates is empty, the ordering checks are skipped and no error is
            // added.
            if (EmptyUtil.isAnyoneEmpty(new Object[]{startDate, redeemDate, endDate})) {
                return;
            }

            // Equal dates fail too, so the valid range is strictly between start and expiry; for
            // example, start 1 March and expiry 1 June allow 2 March through 31 May.
            if (redeemDate.compareTo(startDate) <= 0) {
                this.addErrorMessage(extendData, ResManager.loadKDString("大额存单转让时，预计解活日期必须大于起息日。", "DepositApplySubmitValidator_18", "tmc-cim-business", new Object[0]));
            }

            if (redeemDate.compareTo(endDate) >= 0) {
                this.addErrorMessage(extendData, ResManager.loadKDString("大额存单转让时，预计解活日期必须小于到期日。", "DepositApplySubmitValidator_19", "tmc-cim-business", new Object[0]));
            }
        }

    }
}
