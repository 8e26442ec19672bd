/*
 * Handles saving a revenue plan. process sorts each plan's revenue_entry rows by revenuedate and
 * renumbers seq and revenueseq from 1. beforeCommit then totals revenuecalamount over rows whose
 * revenuestate is "0", rejects totals above DepositHelper.RATE_MAX, stores the total in planamount
 * and updates the bills.
 */
package kd.tmc.cim.bussiness.opservice.dptrevenue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 收益计划保存
 */
public class DptRevenuePlanSaveService  extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("revenuedate");
        selector.add("seq");
        selector.add("revenueseq");
        selector.add("revenuestate");
        selector.add("revenuecalamount");
        selector.add("planamount");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // 收益日期升序排序
        for (DynamicObject revPlan : dataEntities) {
            DynamicObjectCollection oriRows = revPlan.getDynamicObjectCollection("revenue_entry");
            // Sorting works on a copy array, so the collection keeps its order; only the seq
            // values set on the shared row objects change.
            DynamicObject[] instPlans = oriRows.toArray(new DynamicObject[0]);
            Arrays.sort(instPlans, (o1, o2) -> {
                Date firstRowDate = o1.getDate("revenuedate");
                Date secondRowDate = o2.getDate("revenuedate");
                // The notice is set whenever the comparator is called with the first date earlier,
                // which depends on the pairs the sort compares.
                if (firstRowDate.before(secondRowDate)) {
                    operationResult.setMessage(ResManager.loadKDString("保存成功，按预计收益日期正序重新排序。",
                            "DptRevenuePlanSaveService_1", "tmc-cim-business", new Object[0]));
                }
                return firstRowDate.compareTo(secondRowDate);
            });
            for (int k = 0; k < instPlans.length; k++) {
                // Example: rows dated latest, earliest and middle in that order get seq 3, 1 and
                // 2.
                instPlans[k].set("seq", k + 1);
                instPlans[k].set("revenueseq", k + 1);
            }
        }
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("revenue_entry");
            // Example: states 0, 1, 0 with amounts 100, 50, 20 give 120; with no state-0 rows the
            // total is ZERO.
            BigDecimal planRevenueAmt = rows.stream()
                    //状态为未收益
                    .filter(r -> "0".equals(r.getString("revenuestate")))
                    .map(r -> r.getBigDecimal("revenuecalamount"))
                    .reduce(BigDecimal::add)
                    .orElse(BigDecimal.ZERO);
            validateIntMaxValue(planRevenueAmt);
            dataEntity.set("planamount", planRevenueAmt);
        }
        // Uses update rather than save, writing the planamount just set on the bills.
        SaveServiceHelper.update(dataEntities);
    }

    private void validateIntMaxValue(BigDecimal amount) {
        // Only a total strictly above RATE_MAX fails; a total equal to it passes.
        if (amount.compareTo(DepositHelper.RATE_MAX) > 0) {
            throw new KDBizException(ResManager.loadKDString("预计收益值过大，请检查。",
                    "DptRevenuePlanSaveService_2", "tmc-cim-business", new Object[0]));
        }
    }
}
