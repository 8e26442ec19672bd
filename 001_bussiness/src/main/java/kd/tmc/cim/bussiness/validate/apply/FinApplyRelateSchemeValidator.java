/*
 * For financial applications flagged as inquiry, counts the entry rows with e_isselect set and
 * requires exactly one selected scheme. No selected row and more than one selected row each
 * produce a distinct error. Applications without the inquiry flag are not checked.
 */
package kd.tmc.cim.bussiness.validate.apply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @description: 理财管理-理财申请单关联理财方案校验
 */
public class FinApplyRelateSchemeValidator extends AbstractTmcBizOppValidator {
    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject finApply = (DynamicObject) extendedDataEntity.getDataEntity();
            if (finApply.getBoolean("inquiry")) {
                DynamicObjectCollection entrys = finApply.getDynamicObjectCollection("entry");
                // 获取选择方案行数
                long selectSchemes = entrys.stream().filter(v -> v.getBoolean("e_isselect")).count();

                // Example: entries flagged false, false give 0 and the "select a scheme" error;
                // true, true, false gives 2 and the "select only one" error.
                if(selectSchemes==0){
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请选择理财方案。", "FinApplyRelateSchemeValidator_0", "tmc-cim-business"));
                }else if(selectSchemes>1){
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请选择一条理财方案。", "FinApplyRelateSchemeValidator_1", "tmc-cim-business"));
                }
            }
        }
    }
}
