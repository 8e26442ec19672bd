/*
 * Blocks unauditing an initial deposit bill while downstream bills exist that were not created as
 * initialization bills. The bill's entity name decides which set of target entities is checked.
 * BusinessHelper returns message text for fixed and notice deposits, and any non-empty combined
 * text is added as one error for that bill.
 */
package kd.tmc.cim.bussiness.validate.init;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.helper.BusinessHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 反审核校验
 */
public class DepositInitUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // One map is reused for every bill and cleared before it is refilled, so entries from an
        // earlier bill never carry over.
        Map<String, QFilter> filterMap = new HashMap<>(8);
        // A single filter, isinit = false, is shared by all three target entities, so only targets
        // that are not initialization records are considered.
        QFilter qFilter = new QFilter("isinit", "=", Boolean.FALSE);
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject initBill = extData.getDataEntity();
            long initId = initBill.getLong("id");
            String currentEntity = initBill.getDynamicObjectType().getName();
            String fixedMsg = "";
            String noticeMsg = "";
            // Entity names starting with cim_ are checked against the cim_ release, notice release
            // and revenue targets. Every other entity name falls to the ifm_ set.
            if (currentEntity.startsWith("cim_")) {
                filterMap.clear();
                filterMap.put("cim_release", qFilter);
                filterMap.put("cim_noticerelease", qFilter);
                filterMap.put("cim_dptrevenue", qFilter);
                // The same filters are checked for both the fixed deposit source and the notice
                // deposit source, using this bill's id.
                fixedMsg = BusinessHelper.checkDirtTargetBills("cim_deposit", initId, filterMap);
                noticeMsg = BusinessHelper.checkDirtTargetBills("cim_noticedeposit", initId, filterMap);
            } else {
                filterMap.clear();
                filterMap.put("ifm_release", qFilter);
                filterMap.put("ifm_notice_release", qFilter);
                filterMap.put("ifm_dptrevenue", qFilter);
                fixedMsg = BusinessHelper.checkDirtTargetBills("ifm_deposit", initId, filterMap);
                noticeMsg = BusinessHelper.checkDirtTargetBills("ifm_notice_deposit", initId, filterMap);
            }

            StringBuilder sb = new StringBuilder();
            sb.append(fixedMsg).append(noticeMsg);

            // An empty combined text is treated as no downstream bills found, so no error is
            // added.
            if (EmptyUtil.isNoEmpty(sb.toString())) {
                addErrorMessage(extData, sb.toString());
            }
        }
    }


}
