package kd.tmc.cim.bussiness.opservice.deposit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cim.bussiness.opservice.ebservice.service.deposit.NoticeCancelBookingService;
import kd.tmc.fbp.service.ebservice.data.EBResult;
import kd.tmc.fbp.service.ebservice.utils.BeServiceHelper;

/**
 * The application's own "cancelstatus" (which the booking page reaches through
 * CancelStatusService): asks the bank to cancel each application's notice booking through
 * NoticeCancelBookingService.
 */
public class NoticeCancelStatusService extends AbstractBankCallService {

    @Override
    protected EBResult callBank(DynamicObject apply) {
        return BeServiceHelper.execute(new NoticeCancelBookingService(apply));
    }
}
