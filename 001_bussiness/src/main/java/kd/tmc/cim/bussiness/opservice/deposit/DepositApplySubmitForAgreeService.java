/*
 * Before submit, clears investvarieties and deposit and sets accepttransfer to false on each bill
 * whose apply type DepositApplyTypeEnum.isAgree accepts. Bills of other types pass through
 * untouched. The changes are only set on the entities; nothing is saved in this service.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cim.common.enums.DepositApplyTypeEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * @Description 通知存款申请单提交前处理服务
 */
public class DepositApplySubmitForAgreeService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("applytype");
        selector.add("investvarieties");
        selector.add("deposit");
        selector.add("accepttransfer");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject apply : dataEntities) {
            if (DepositApplyTypeEnum.isAgree(apply.getString("applytype"))) {
                apply.set("investvarieties", null);
                apply.set("deposit", null);
                apply.set("accepttransfer", Boolean.FALSE);
            }
        }
    }
}
