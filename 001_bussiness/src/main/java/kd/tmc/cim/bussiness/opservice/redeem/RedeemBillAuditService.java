package kd.tmc.cim.bussiness.opservice.redeem;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.RedeemBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 赎回单审核服务
 * <p>
 * A redemption that is not sent to the bank does on audit what the bank's success does for an
 * online one (RedeemBillHelper.dealResponseResult): it writes back to its subscription, audits its
 * revenue bill (made on its submit, RedeemBillSubmitService) and calculates the subscription's
 * revenue plan again.
 */
public class RedeemBillAuditService extends AbstractTmcBizOppService {

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        Arrays.stream(dataEntities)
                .filter(r -> !TradeChannelEnum.isOnLine(r.getString("tradechannel")))
                .forEach(redeem -> {
                    RedeemBillHelper.writeBackFinBill(redeem);
                    RedeemBillHelper.revenueBillAudit(redeem);
                    RedeemBillHelper.calRevenuePlan(redeem);
                });
    }
}
