package kd.tmc.cim.bussiness.opservice.finsubscribe;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.tmc.cim.bussiness.opservice.ebservice.service.finsubscribe.FinSubscribeUpdateStatusService;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.service.ebservice.data.EBResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.utils.BeServiceHelper;

/**
 * Saving a status-change record (cim_finupdatestat): asks the bank to change the status of the
 * record's source bill (sourcetype, sourcebillid) through FinSubscribeUpdateStatusService, with the
 * reason of the entry whose status changes. As on commitbe, the bank is asked after commit and the
 * messages of the changes it did not take are thrown together.
 */
public class FinUpdateStatusSaveService extends AbstractTmcBizOppService {

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        StringBuilder errMsg = new StringBuilder();
        for (DynamicObject record : dataEntities) {
            DynamicObject sourceBill = TmcDataServiceHelper.loadSingle(record.getLong("sourcebillid"), record.getString("sourcetype"));
            String reason = record.getDynamicObjectCollection("entrys").stream()
                    .filter(o -> !Objects.equals(o.get("statusnew"), o.get("bebankstatus")))
                    .map(o -> o.getString("reason")).findFirst().orElse(null);
            EBResult result = BeServiceHelper.execute(new FinSubscribeUpdateStatusService(sourceBill, reason));
            if (result.getStatusCode() == EBResultStatusCode.ERROR || result.getStatusCode() == EBResultStatusCode.ROLLBACK) {
                errMsg.append(result.getErrMsg()).append(' ');
            }
        }
        if (errMsg.length() > 0) {
            throw new KDBizException(errMsg.toString());
        }
    }
}
