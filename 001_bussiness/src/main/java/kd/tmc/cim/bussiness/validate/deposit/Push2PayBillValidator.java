/*
 * Before a payment bill is pushed, each source bill is checked for downstream cas_paybill bills
 * that already exist. It gets the linked payment bill ids through the bill-link helper. It then
 * queries the numbers of those whose status is outside the two excluded codes and reports them
 * together in one message per source bill.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 *  下推付款单前校验已存在的下游付款单
 */
public class Push2PayBillValidator extends AbstractTmcBizOppValidator {
    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for(ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject bill = dataEntity.getDataEntity();
            // The source entity type name and id come from the bill itself, so the same validator
            // serves any bill type it is attached to.
            Long[] targetBillIds = TmcBotpHelper.getTargetBillIds(bill.getDataEntityType().getName(), bill.getLong("id"), "cas_paybill");
            // With no linked payment bills there is nothing to check, and the bill passes without
            // a query.
            if(EmptyUtil.isEmpty(targetBillIds)) {
                continue;
            }

            QFilter filter = new QFilter("id", "in", targetBillIds).and("billstatus", "not in", Arrays.asList("G", "F"));
            DynamicObjectCollection paybills = QueryServiceHelper.query("cas_paybill", "billno", filter.toArray());
            if(!paybills.isEmpty()) {
                // For example, matching payment bills P1 and P2 become the single message argument
                // "P1,P2".
                String billnos = paybills.stream().map(p -> p.getString("billno"))
                        .collect(Collectors.joining(","));
                this.addErrorMessage(dataEntity, ResManager.loadKDString("已存在下游付款处理单据:%s。",
                        "Push2PayBillValidator_1", "tmc-cim-business", billnos));
            }
        }
    }
}
