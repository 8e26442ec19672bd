package kd.tmc.cim.bussiness.opservice.redeem;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.RedeemBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 赎回单审核服务
 * <p>
 * A redemption that is not sent to the bank does on audit what the bank's success does for an
 * online one (RedeemBillHelper.dealResponseResult): it writes back to its subscription, audits its
 * revenue bill (where one exists) and calculates the subscription's revenue plan again.
 */
public class RedeemBillAuditService extends AbstractTmcBizOppService {

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        Arrays.stream(dataEntities)
                .filter(r -> !TradeChannelEnum.isOnLine(r.getString("tradechannel")))
                .forEach(redeem -> {
                    RedeemBillHelper.writeBackFinBill(redeem);
                    // nothing of this project makes a redemption's revenue bill, so one is audited where it exists
                    if (TmcDataServiceHelper.exists(CimEntityEnum.cim_revenue.getValue(),
                            new QFilter("redeemid", "=", redeem.getPkValue()).toArray())) {
                        RedeemBillHelper.revenueBillAudit(redeem);
                    }
                    RedeemBillHelper.calRevenuePlan(redeem);
                });
    }
}
