package kd.tmc.cim.bussiness.opservice.finsubscribe;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cim.bussiness.opservice.deposit.AbstractBankCallService;
import kd.tmc.cim.bussiness.opservice.ebservice.service.finsubscribe.FinSubscribeUpdateStatusService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.service.ebservice.data.EBResult;
import kd.tmc.fbp.service.ebservice.utils.BeServiceHelper;

/**
 * Saving a status-change record (cim_finupdatestat): asks the bank to change the status of the
 * record's source bill (sourcetype, sourcebillid) through FinSubscribeUpdateStatusService, with the
 * reason of the entry whose status changes.
 */
public class FinUpdateStatusSaveService extends AbstractBankCallService {

    @Override
    protected EBResult callBank(DynamicObject record) {
        DynamicObject sourceBill = TmcDataServiceHelper.loadSingle(record.getLong("sourcebillid"), record.getString("sourcetype"));
        String reason = record.getDynamicObjectCollection("entrys").stream()
                .filter(o -> !Objects.equals(o.get("statusnew"), o.get("bebankstatus")))
                .map(o -> o.getString("reason")).findFirst().orElse(null);
        return BeServiceHelper.execute(new FinSubscribeUpdateStatusService(sourceBill, reason));
    }
}
