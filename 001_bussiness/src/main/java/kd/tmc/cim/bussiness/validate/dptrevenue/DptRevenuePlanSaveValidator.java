/*
 * Validates each revenue plan's rows before saving and adds an error for every broken rule, not
 * just the first. Each row needs an expected revenue date, which must lie within the plan's start
 * and expiry dates when those are set and must not repeat within the plan. Each row also needs a
 * calculated amount. A row without a date gets only the missing-date error.
 */
package kd.tmc.cim.bussiness.validate.dptrevenue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description: 存款收益测算计划-保存 校验
 */
public class DptRevenuePlanSaveValidator  extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("revenue_entry.revenuedate");
        selector.add("revenue_entry.revenuecalamount");
        selector.add("revenue_entry.revenuestate");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extData : dataEntity) {
            // 每个收益计划单独校验预计收益日期是否重复
            Set<Date> rowSet = new HashSet<>(16);
            DynamicObject revPlan = extData.getDataEntity();
            DynamicObjectCollection rows = revPlan.getDynamicObjectCollection("revenue_entry");
            for (DynamicObject row : rows) {
                Date revenueDate = row.getDate("revenuedate");
                if (EmptyUtil.isEmpty(revenueDate)) {
                    addErrorMessage(extData, ResManager.loadKDString("预计收益日期不能为空。", "DptRevenuePlanSaveValidator_1", "tmc-cim-business"));
                    // Skipping the rest avoids comparing a null date below, so this row's amount
                    // is not checked either.
                    continue;
                }
                Date intStartDate = revPlan.getDate("intdate");
                // The start bound applies only when a start date is set.
                if (EmptyUtil.isNoEmpty(intStartDate) && revenueDate.compareTo(intStartDate) < 0) {
                    addErrorMessage(extData, ResManager.loadKDString("预计收益日期不能小于存款起息日。", "DptRevenuePlanSaveValidator_2", "tmc-cim-business"));
                }
                Date expireDate = revPlan.getDate("expiredate");
                // Both bounds are inclusive: a date equal to the start date or to the expiry date
                // passes.
                if (EmptyUtil.isNoEmpty(expireDate) && revenueDate.compareTo(expireDate) > 0) {
                    addErrorMessage(extData, ResManager.loadKDString("预计收益日期不能大于到期日。", "DptRevenuePlanSaveValidator_3", "tmc-cim-business"));
                }
                // Set.add returns false for a date already seen, so the second and each later row
                // with that date adds the error. Two dates match only when their millisecond
                // values are equal.
                if (!rowSet.add(revenueDate)) {
                    addErrorMessage(extData, ResManager.loadKDString("收益计划信息中存在相同的预计收益日期，请合并利息或修改预计收益日期。", "DptRevenuePlanSaveValidator_4", "tmc-cim-business"));
                }
                BigDecimal planAmt = row.getBigDecimal("revenuecalamount");
                if (EmptyUtil.isEmpty(planAmt)) {
                    addErrorMessage(extData, ResManager.loadKDString("测算收益需大于0。", "DptRevenuePlanSaveValidator_5", "tmc-cim-business"));
                }
            }
        }
    }

}
