/*
 * Lets only apply bills that are marked cancelled and carry cancel status "2" through the
 * write-back of cancel status; every other bill gets the same single message.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 反写解活申请单撤销状态时候的校验
 */
public class NoticeSyncCancelStatusValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("iscancel");
        selector.add("cancelstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject applyBill = extData.getDataEntity();
            // Both conditions must hold to skip the error. A cancelled bill with any other status
            // code, or a bill not marked cancelled, is reported.
            if(applyBill.getBoolean("iscancel") && "2".equals(applyBill.getString("cancelstatus"))) {
                continue;
            }
            this.addErrorMessage(extData, ResManager.loadKDString("请选择是否撤销为是&是否撤销成功为处理中的数据。",
                    "NoticeSyncCancelStatusValidator_1", "tmc-cim-business", new Object[0]));
        }
    }
}
