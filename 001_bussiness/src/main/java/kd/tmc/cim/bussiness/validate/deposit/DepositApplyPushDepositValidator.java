/*
 * Allows pushing a deposit application down to a deposit registration only when
 * BillStatusEnum.isAudit accepts its bill status. Any other status gets one error for that bill,
 * with the message loaded from the tmc-cim-business resources.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * @desc: 存款申请下推存款登记时，只有已审核的申请单才允许下推
 */
public class DepositApplyPushDepositValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Each bill is checked independently and gets at most one error from this validator.
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject apply = (DynamicObject)extData.getDataEntity();
            if (!BillStatusEnum.isAudit(apply.getString("billstatus"))) {
                this.addErrorMessage(extData, ResManager.loadKDString("已审核的存款申请单才允许进行存款登记。", "DepositApplyPushDepositValidator_1", "tmc-cim-business", new Object[0]));
            }
        }
    }
}
