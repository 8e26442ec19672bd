/*
 * Allows choosing a deposit scheme only on deposit applications that are submitted, have the
 * DEPOSIT apply type and have inquiry switched on. A bill missing any of the three gets a single
 * error. The selector loads exactly these three fields.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.common.enums.DepositApplyTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 存款-选择方案验证器
 */
public class DepositSelectSchemeValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("applytype");
        selector.add("billstatus");
        selector.add("inquiry");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendData : dataEntity) {
            DynamicObject depositApply = extendData.getDataEntity();
            String billStatus = depositApply.getString("billstatus");
            String applyType = depositApply.getString("applytype");
            // The condition negates each requirement and joins them with OR, so a saved bill, a
            // non-deposit apply type or inquiry false each fail on their own. The only case that
            // passes is a submitted deposit bill with inquiry true.
            boolean inquiry = depositApply.getBoolean("inquiry");
            // 单据状态为已提交 并且 业务类型为存款 并且 开启存款询价
            if (!BillStatusEnum.SUBMIT.getValue().equals(billStatus)
                || !DepositApplyTypeEnum.DEPOSIT.getValue().equals(applyType) || !inquiry) {
                this.addErrorMessage(extendData,
                    ResManager.loadKDString("单据状态为已提交且开启存款询价时才能择存款方案。",
                        "DepositSelectSchemeValidator_0", "tmc-cim-business"));
            }
        }

    }

}
