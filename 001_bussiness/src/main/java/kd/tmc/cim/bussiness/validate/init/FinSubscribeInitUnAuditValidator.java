/*
 * On un-audit of a subscription initialization bill, asks BusinessHelper about redeem and revenue
 * bills for that subscription id and reports any non-empty message it returns as an error on that
 * bill.
 */
package kd.tmc.cim.bussiness.validate.init;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.helper.BusinessHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 理财申购初始化反审核校验器
 */
public class FinSubscribeInitUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        Map<String, QFilter> filterMap = new HashMap<>(8);
        // This single filter limits both target entities to bills whose isinit is false, so
        // initialization-time redeem and revenue bills do not count; both map entries share the
        // same instance.
        QFilter qFilter = new QFilter("isinit", "=", Boolean.FALSE);
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject initBill = extData.getDataEntity();
            // The map is cleared and refilled for each bill, though its contents are the same
            // every time.
            filterMap.clear();
            filterMap.put("cim_redeem", qFilter);
            filterMap.put("cim_revenue", qFilter);
            long initId = initBill.getLong("id");
            String redeemMsg = BusinessHelper.checkDirtTargetBills("cim_finsubscribe", initId, filterMap);
            if (EmptyUtil.isNoEmpty(redeemMsg)) {
                this.addErrorMessage(extData, redeemMsg);
            }
        }
    }
}
