/*
 * Ends deposit deals by hand: each bill is set to the hand-ended status with today as its clear
 * date, and all bills are saved directly in one call.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * @describe 存款交易单结束处理
 */

public class DepositDealEndService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Only the two written fields are selected; the superclass selector is not used here.
        List<String> sl = new ArrayList<>(10);
        sl.add("bizstatus");
        sl.add("cleardate");
        return sl;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("bizstatus", FinServiceStatusEnum.hand_end.getValue());
            dataEntity.set("cleardate", DateUtils.getCurrentDate());
        }
        SaveServiceHelper.save(dataEntities);
    }

}
