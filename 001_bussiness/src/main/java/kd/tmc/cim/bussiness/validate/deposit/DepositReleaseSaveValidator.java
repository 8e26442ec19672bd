/*
 * Blocks saving a release bill when DepositHelper.isSettleCenterBill says its deposit institution
 * is a settlement center. The block applies only to entity types whose name starts with "cim";
 * other entity types pass this check.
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
 * 解活单-单据保存验证器
 */
public class DepositReleaseSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // Adds finorginfo to the loaded fields for the settlement-center check on the deposit
        // institution.
        selector.add("finorginfo");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject depositDeal = extendedDataEntity.getDataEntity();
            // 存款机构为结算中心时，不能直接新增存款机构为结算中心的解活单
            if (DepositHelper.isSettleCenterBill(depositDeal) && depositDeal.getDataEntityType().getName().
                    startsWith("cim")) {
                // Both conditions must hold, so a settlement-center bill saved under a non-"cim"
                // entity type gets no error here.
                addErrorMessage(extendedDataEntity, ResManager.loadKDString(
                        "不能直接新增存款机构为结算中心的解活单，请通过存款业务申请途径生成。", "DepositReleaseSaveValidator_0",
                        "tmc-cim-business"));
            }
        }
    }

}
