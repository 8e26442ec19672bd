package kd.tmc.cim.bussiness.opservice.deposit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.tmc.cim.bussiness.opservice.ebservice.service.deposit.NoticeCancelBookingService;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.utils.BeServiceHelper;

/**
 * The application's own "cancelstatus" (which the booking page reaches through
 * CancelStatusService): asks the bank to cancel each application's notice booking through
 * NoticeCancelBookingService. As on commitbe, the bank is asked after commit and the messages of
 * the bills it did not answer are thrown together.
 */
public class NoticeCancelStatusService extends AbstractTmcBizOppService {

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        StringBuilder errMsg = new StringBuilder();
        for (DynamicObject apply : dataEntities) {
            SyncStatusResult result = BeServiceHelper.execute(new NoticeCancelBookingService(apply));
            if (result.getStatusCode() == EBResultStatusCode.ERROR || result.getStatusCode() == EBResultStatusCode.ROLLBACK) {
                errMsg.append(result.getErrMsg()).append(' ');
            }
        }
        if (errMsg.length() > 0) {
            throw new KDBizException(errMsg.toString());
        }
    }
}
