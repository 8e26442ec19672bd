/*
 * Reverses the confirmation of revenue bills. It first resets the confirm fields and saves, then
 * subtracts the bills' amounts through the same write-back helper that confirmation calls with
 * "add". Finally, for settlement-type bills only, it finds the receipt transaction bills and
 * receipt bills whose sourcebillid matches them and sends one message asking for their
 * asynchronous deletion.
 */
package kd.tmc.cim.bussiness.opservice.dptrevenue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.mq.TmcMQParam;
import kd.tmc.fbp.common.mq.TmcMQTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 收益确认单取消确认
 */
public class DptRevenueCancelConfirmService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Mirrors DptRevenueConfirmService, which calls writeBackDptRevAmt with "add"; here the
        // same amounts are taken off again.
        modifyConfirmStatus(dataEntities);
        DepositHelper.writeBackDptRevAmt(Arrays.asList(dataEntities), "substract");
        asyncDelRecInfo(dataEntities);
    }

    /**
     * 收益结算确认单--取消确认，异步删除已推送的收款交易单、收款单
     */
    private void asyncDelRecInfo(DynamicObject[] dataEntities) {
        // Only settlement bills push receipt documents on confirm, so only they are cleaned up; if
        // none are settlement bills, no query runs and no message is sent.
        Object[] ids = Arrays.stream(dataEntities).filter(DepositHelper::isSettleBill).map(DataEntityBase::getPkValue).toArray();
        if (EmptyUtil.isEmpty(ids)){
            return;
        }
        Map<String,Object> msgParamMap = new HashMap<>();
        QFilter filter = new QFilter("sourcebillid","in",ids);
        DynamicObjectCollection recTransBills = QueryServiceHelper.query("ifm_rectransbill","id",filter.toArray());
        if (EmptyUtil.isNoEmpty(recTransBills)){
            Object[] recTransBillIds = recTransBills.stream().map(v -> v.get("id")).toArray();
            msgParamMap.put("ifmentityname","ifm_rectransbill");
            msgParamMap.put("transbillids",recTransBillIds);
        }
        // and() changes the shared filter after the transaction-bill query has already used it, so
        // only the cas_recbill query also excludes billstatus "G".
        filter.and("billstatus","!=","G");
        DynamicObjectCollection recBills = QueryServiceHelper.query("cas_recbill","id",filter.toArray());
        if (EmptyUtil.isNoEmpty(recBills)){
            Object[] recBillIds = recBills.stream().map(v -> v.get("id")).toArray();
            msgParamMap.put("casentityname","cas_recbill");
            msgParamMap.put("recpayids",recBillIds);
        }
        // The map may hold the transaction-bill keys, the receipt-bill keys or both; a single
        // message carries whatever was found, sent through the transactional send to
        // kd.tmc.ifm.trans.
        if (EmptyUtil.isNoEmpty(msgParamMap)){
            TmcMQParam.build(TmcMQTypeEnum.AUTO_ASYNC_DEL_RECPAY,msgParamMap).sendMessageInDbTranscation("kd.tmc.ifm.trans");
        }
    }

    /**
     * 修改收益确认单确认状态
     */
    private void modifyConfirmStatus(DynamicObject[] dataEntities) {
        for (DynamicObject revenue : dataEntities) {
            // waitconfirm and an empty bankcheckflag return the bill to its unconfirmed state.
            revenue.set("confirmstatus", "waitconfirm");
            revenue.set("bankcheckflag", "");
        }
        SaveServiceHelper.save(dataEntities);
    }
}
