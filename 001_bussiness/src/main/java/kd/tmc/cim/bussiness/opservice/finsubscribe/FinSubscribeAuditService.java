package kd.tmc.cim.bussiness.opservice.finsubscribe;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.FinSubscribeHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 理财申购单审核服务
 * <p>
 * A subscription that is not sent to the bank is done on audit, as the bank's success makes an
 * online one (FinSubscribeHelper.dealResponseResult), and its amount is taken from its purchase
 * application's remaining amount (FinSubscribeHelper.writeBackFinApply), as an offline deposit's
 * audit does for its deposit application.
 */
public class FinSubscribeAuditService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject finSubscribe : offline(dataEntities)) {
            finSubscribe.set("finservicestatus", FinServiceStatusEnum.subscribe_done.getValue());
        }
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject finSubscribe : offline(dataEntities)) {
            FinSubscribeHelper.writeBackFinApply(finSubscribe);
        }
    }

    private static DynamicObject[] offline(DynamicObject[] dataEntities) {
        return Arrays.stream(dataEntities)
                .filter(r -> !TradeChannelEnum.isOnLine(r.getString("tradechannel")))
                .toArray(DynamicObject[]::new);
    }
}
