/*
 * Closes agreement deposits by setting each selected bill's status to the closed value and writing
 * the batch back with SaveServiceHelper.update; the selector adds status so the field is loaded
 * before it is changed.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.AgreeDepositStatusEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * @Description 协议存款关闭
 */
public class AgreeDepositCloseService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("status");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject agreeDeposit : dataEntities) {
            agreeDeposit.set("status", AgreeDepositStatusEnum.CLOSED.getValue());
        }
        SaveServiceHelper.update(dataEntities);
    }
}
