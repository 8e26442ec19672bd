/*
 * For each bill with the inquiry flag set, counts the rows in its entry collection whose
 * e_isselect flag is true and requires exactly one; zero selected rows and more than one selected
 * row each add a distinct error to that bill.
 */
package kd.tmc.cim.bussiness.validate.apply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class DepositApplyRelateSchemeValidator extends AbstractTmcBizOppValidator {
    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject depositApply = (DynamicObject) extendedDataEntity.getDataEntity();
            if (depositApply.getBoolean("inquiry")) {
                DynamicObjectCollection entryList = depositApply.getDynamicObjectCollection("entry");
                // Example: three rows flagged true, false, true give a count of 2, which triggers
                // the "select one scheme" error.
                long selectSchemes = entryList.stream().filter(v -> v.getBoolean("e_isselect")).count();
                if (selectSchemes == 0) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请选择存款方案。", "DepositApplyRelateSchemeValidator_0", "tmc-cim-business"));
                } else if (selectSchemes > 1) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请选择一条存款方案。", "DepositApplyRelateSchemeValidator_1", "tmc-cim-business"));
                }
            }
        }
    }
}
