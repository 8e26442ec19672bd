package kd.tmc.cim.bussiness.opservice.deposit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.tmc.cim.bussiness.opservice.ebservice.service.deposit.DepositQueryService;
import kd.tmc.cim.bussiness.opservice.ebservice.service.finsubscribe.FinSubscribeQueryService;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.service.ebservice.data.EBResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.utils.BeServiceHelper;

/**
 * The bill's own "syncstatus" (which the online lists reach through SyncStatusService): asks the
 * bank for each bill and writes its answer back, subscriptions and redemptions through
 * FinSubscribeQueryService, deposits, releases and applications through DepositQueryService. As on
 * commitbe, the bank is asked after commit and the messages of the bills it did not answer are
 * thrown together.
 */
public class BankSyncStatusService extends AbstractTmcBizOppService {

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        StringBuilder errMsg = new StringBuilder();
        for (DynamicObject bill : dataEntities) {
            String entityName = bill.getDataEntityType().getName();
            EBResult result = BeServiceHelper.execute("cim_finsubscribe".equals(entityName) || "cim_redeem".equals(entityName)
                    ? new FinSubscribeQueryService(bill) : new DepositQueryService(bill));
            if (result.getStatusCode() == EBResultStatusCode.ERROR || result.getStatusCode() == EBResultStatusCode.ROLLBACK) {
                errMsg.append(result.getErrMsg()).append(' ');
            }
        }
        if (errMsg.length() > 0) {
            throw new KDBizException(errMsg.toString());
        }
    }
}
