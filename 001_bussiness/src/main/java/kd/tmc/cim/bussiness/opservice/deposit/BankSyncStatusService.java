package kd.tmc.cim.bussiness.opservice.deposit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cim.bussiness.opservice.ebservice.service.deposit.DepositQueryService;
import kd.tmc.cim.bussiness.opservice.ebservice.service.finsubscribe.FinSubscribeQueryService;
import kd.tmc.fbp.service.ebservice.data.EBResult;
import kd.tmc.fbp.service.ebservice.utils.BeServiceHelper;

/**
 * The bill's own "syncstatus" (which the online lists reach through SyncStatusService): asks the
 * bank for each bill and writes its answer back, subscriptions and redemptions through
 * FinSubscribeQueryService, deposits, releases and applications through DepositQueryService.
 */
public class BankSyncStatusService extends AbstractBankCallService {

    @Override
    protected EBResult callBank(DynamicObject bill) {
        String entityName = bill.getDataEntityType().getName();
        return BeServiceHelper.execute("cim_finsubscribe".equals(entityName) || "cim_redeem".equals(entityName)
                ? new FinSubscribeQueryService(bill) : new DepositQueryService(bill));
    }
}
