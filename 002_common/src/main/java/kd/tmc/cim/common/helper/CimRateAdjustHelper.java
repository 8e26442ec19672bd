/*
 * Updates a subscription bill's rateadjust_entry rows in place from its planrevenue field, taking
 * the first row's date from FinSubscribeCalcIntHelper; nothing is saved here.
 */
package kd.tmc.cim.common.helper;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.cim.common.service.finsubscribe.FinSubscribeCalcIntHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 理财申购单利率调整列表维护：收益计算按列表中的利率分段计息
 */
public class CimRateAdjustHelper {

    /**
     * 列表为空时以起始计息日和预期收益率建首行；预期收益率变化时自今日起新增一行（同日则改写）
     */
    public static void updateRateAdjustList(DynamicObject finBill, Map<String, String> operationVariable) {
        DynamicObjectCollection rates = finBill.getDynamicObjectCollection("rateadjust_entry");
        BigDecimal planRate = finBill.getBigDecimal("planrevenue");
        if (rates.isEmpty()) {
            DynamicObject row = rates.addNew();
            row.set("ra_effectdate", FinSubscribeCalcIntHelper.getStartIntDate(finBill));
            row.set("ra_yearrate", planRate);
            return;
        }
        // Takes the row with the latest effect date, with null dates sorting first. The orElse
        // branch would only be reached by an empty collection, which the check above already
        // returns on.
        DynamicObject last = rates.stream()
                .max(Comparator.comparing(r -> r.getDate("ra_effectdate"), Comparator.nullsFirst(Date::compareTo)))
                .orElse(rates.get(rates.size() - 1));
        // compareTo is used instead of equals, so 3.5 and 3.50 count as the same rate and add no
        // row.
        if (last.getBigDecimal("ra_yearrate").compareTo(planRate) == 0) {
            return;
        }
        Date today = DateUtils.getCurrentDate();
        Date lastDate = last.getDate("ra_effectdate");
        // A latest row dated today or later has its rate overwritten, which keeps at most one
        // change row per day. For example, a row dated today at 3.0 with a plan rate of 3.2 is
        // rewritten to 3.2, while a row dated yesterday stays and a new row for today at 3.2 is
        // added.
        if (lastDate != null && !DateUtils.truncateDate(lastDate).before(today)) {
            last.set("ra_yearrate", planRate);
        } else {
            DynamicObject row = rates.addNew();
            row.set("ra_effectdate", today);
            row.set("ra_yearrate", planRate);
        }
    }
}
