package kd.tmc.cim.bussiness.opservice.apply;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cim.common.property.FinApplyProp;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 理财申请单审核服务
 * <p>
 * On audit the purchase application's remaining amount (lastamount) starts as its amount, as the
 * deposit application's audit sets it for deposit applications.
 */
public class FinApplyAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add(FinApplyProp.HEAD_AMOUNT);
        selector.add(FinApplyProp.HEAD_LASTAMOUNT);
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject finApply : dataEntities) {
            finApply.set(FinApplyProp.HEAD_LASTAMOUNT, finApply.getBigDecimal(FinApplyProp.HEAD_AMOUNT));
        }
    }
}
