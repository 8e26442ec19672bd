/*
 * Reopens closed agreement deposits. It adds status to the parent's field list, then sets each
 * record's status back to the normal value. All records are written in one update call.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.AgreeDepositStatusEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * @Description 通知存款反关闭操作
 */
public class AgreeDepositUnCloseService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("status");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject agreeDeposit : dataEntities) {
            agreeDeposit.set("status", AgreeDepositStatusEnum.NORMAL.getValue());
        }
        // The update runs once for the whole batch after the loop. Without it, the status set
        // above stays only in memory.
        SaveServiceHelper.update(dataEntities);
    }
}
