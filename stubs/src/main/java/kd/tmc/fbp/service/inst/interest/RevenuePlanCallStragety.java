// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.service.inst.interest;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import kd.tmc.fbp.common.enums.RepaySchemeEnum;
import kd.tmc.fbp.common.model.interest.PlanCallResult;
import kd.tmc.fbp.common.model.interest.RepayPlanCallRequest;
import kd.tmc.fbp.common.model.interest.RepaySchemeInfo;

/**
 * Revenue settlement dates between a begin and an end date, by the scheme's cycle.
 * <p>
 * Month-based cycles settle in the chosen months (by default every step months counted back
 * from December, e.g. 3, 6, 9, 12 for quarters) on the chosen day of month (month end when
 * settling at month end, the begin date's day when no day is chosen), moved later by the offset
 * days. The day cycle settles every given number of days after the begin date. Only dates after
 * the begin date and before the end date are kept, and the end date always closes the plan; with
 * no scheme the end date is the only settlement.
 */
public class RevenuePlanCallStragety implements IPlanCallStragety {

    @Override
    public List<PlanCallResult> createPlan(RepayPlanCallRequest request) {
        LocalDate begin = toLocal(request.getBeginDate());
        LocalDate end = toLocal(request.getEndDate());
        TreeSet<LocalDate> dates = new TreeSet<>();
        RepaySchemeInfo scheme = request.getSchemeInfo();
        RepaySchemeEnum cycle = scheme == null ? null : scheme.getRepayScheme();
        if (cycle == RepaySchemeEnum.day) {
            int step = Math.max(scheme.getDays(), 1);
            for (LocalDate day = begin.plusDays(step); day.isBefore(end); day = day.plusDays(step)) {
                dates.add(day);
            }
        } else if (cycle != null && cycle.getMonthStep() > 0) {
            List<Integer> months = new ArrayList<>(scheme.getRepayMonths());
            if (months.isEmpty()) {
                for (int month = 12; month > 0; month -= cycle.getMonthStep()) {
                    months.add(month);
                }
            }
            int dayOfMonth = scheme.getRepayDay() > 0 ? scheme.getRepayDay() : begin.getDayOfMonth();
            for (LocalDate month = begin.withDayOfMonth(1); !month.isAfter(end); month = month.plusMonths(1)) {
                if (!months.contains(month.getMonthValue())) {
                    continue;
                }
                int last = month.lengthOfMonth();
                LocalDate settle = month.withDayOfMonth(scheme.isRepayMonthSettle() ? last : Math.min(dayOfMonth, last))
                        .plusDays(scheme.getOffetDay());
                if (settle.isAfter(begin) && settle.isBefore(end)) {
                    dates.add(settle);
                }
            }
        }
        if (end.isAfter(begin)) {
            dates.add(end);
        }
        List<PlanCallResult> plan = new ArrayList<>(dates.size());
        for (LocalDate date : dates) {
            PlanCallResult result = new PlanCallResult();
            result.setBizDate(Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant()));
            plan.add(result);
        }
        return plan;
    }

    private static LocalDate toLocal(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
