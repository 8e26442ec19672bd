/*
 * Checks deposit deal bills at save time, recording an error on each failing entity rather than
 * stopping at the first. Each bill needs a deposit variety and a deposit institution. A bill whose
 * institution is a settlement center cannot be saved directly on an entity type named with the cim
 * prefix; such bills must come through the deposit business application.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 存款处理-保存操作校验器
 */
public class DepositDealSaveValidator extends AbstractTmcBizOppValidator {

    /**
     * Loads finorginfo and srcdepositid with each entity so the checks below can read them.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("finorginfo");
        selector.add("srcdepositid");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject depositDeal = extendedDataEntity.getDataEntity();

            DynamicObject investVars = depositDeal.getDynamicObject("investvarieties");
            if (EmptyUtil.isEmpty(investVars)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("存款品种不能为空。",
                        "DepositDealSaveValidator_1", "tmc-cim-business", new Object[0]));
            }

            DynamicObject finOrg = depositDeal.getDynamicObject("finorginfo");
            if (EmptyUtil.isEmpty(finOrg)){
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("存款机构不能为空。",
                        "DepositDealSaveValidator_2", "tmc-cim-business", new Object[0]));
            }

            // Both conditions must hold, so settlement-center bills on entity types whose names
            // lack the cim prefix still pass this check.
            if(DepositHelper.isSettleCenterBill(depositDeal) && depositDeal.getDataEntityType().getName().startsWith("cim")){
                addErrorMessage(extendedDataEntity,ResManager.loadKDString("不能直接新增存款机构为结算中心的存款单，请通过存款业务申请途径生成。",
                        "DepositDealSaveValidator_0", "tmc-cim-business", new Object[0]));
            }
        }
    }
}
