package kd.tmc.cim.bussiness.opservice.finsubscribe;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.helper.RevenuePlanCalHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 理财收益单审核服务
 * <p>
 * An audited revenue bill gives its subscription its total revenue, end-interest date and last
 * revenue date again from the audited revenue bills, and its revenue plan
 * (RevenuePlanCalHelper.calRevenuePlan), so the next revenue starts where this one ends.
 */
public class FinRevenueAuditService extends AbstractTmcBizOppService {

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject revenue : dataEntities) {
            RevenuePlanCalHelper.calRevenuePlan((Long) revenue.getDynamicObject("finbillno").getPkValue(),
                    CimEntityEnum.cim_revenue.getValue(), getOperationVariable());
        }
    }
}
