/*
 * Blocks sending a deposit application to the bank-enterprise direct link when DepositHelper
 * identifies its deposit institution as a settlement center; each such bill gets one error and
 * other bills pass. The finorginfo field is added to the selector so it is loaded with each bill.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @desc: 存款申请提交银企直联的校验
 */
public class DepositApplyCommitBeValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("finorginfo");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject apply = (DynamicObject)extData.getDataEntity();
            if (DepositHelper.isSettleCenterBill(apply)) {
                this.addErrorMessage(extData, ResManager.loadKDString("该存款业务申请单的存款机构为结算中心，不允许提交银企直联。", "DepositApplyCommitBeValidator_1", "tmc-cim-business", new Object[0]));
            }
        }
    }
}
