/*
 * Rejects the push-down operation on release bills that are not audited, unless the operation
 * variables carry innerautopushflag equal to "true". Each failing entity gets its own error, and
 * the loop continues over the rest.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 解活单-下推验证器
 */
public class DepositReleasePushRecValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // billstatus is added to the loaded fields because validate reads it. Without it the
        // status check would read a field that was never selected.
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        Map<String, String> opMap = this.getOption().getVariables();
        // A missing variable gives null, which StringUtils.equals treats as not "true", so the
        // audit rule then applies.
        String innerAutoPushFlag = opMap.get("innerautopushflag");
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject releaseBill = extData.getDataEntity();
            // 非内部自动下推时，仅已审核的单据可操作
            if (!StringUtils.equals(innerAutoPushFlag, "true")
                && !BillStatusEnum.isAudit(releaseBill.getString("billstatus"))) {
                addErrorMessage(extData, ResManager.loadKDString("已审核状态才能执行该操作。",
                    "DepositReleasePushRecValidator_2", "tmc-cim-business"));
            }
        }
    }
}
