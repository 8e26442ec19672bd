/*
 * Builds the revenue plan of a financial subscription bill. It first picks the plan dates: from
 * the revenue scheme through the revenue plan strategy, from the undone hand rows for a custom
 * cycle, or from a list passed in. It then walks those dates in order and calculates each period's
 * revenue from the previous date to the current one, passing the repay plan along. A missing start
 * date, or an end on or before the start, gives a zero total and an empty list.
 */
package kd.tmc.cim.common.service.finsubscribe;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.cim.common.enums.ProfitCycleEnum;
import kd.tmc.cim.common.enums.RevenueStatEnum;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.IntHTRuleEnum;
import kd.tmc.fbp.common.enums.RepaySchemeEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.model.interest.PlanCallResult;
import kd.tmc.fbp.common.model.interest.RepayPlanCallRequest;
import kd.tmc.fbp.common.model.interest.RepaySchemeInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.ListUtils;
import kd.tmc.fbp.service.factory.PlanCallStragetyFactory;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 理财申购收益计划
 * <p>
 * The plan dates come from the subscription's revenue scheme, or from hand-entered dates, and
 * each period's revenue is calculated by {@link FinSubscribeCalcIntService} from the previous plan
 * date up to the next one. The result pairs the total planned revenue with the per-period bills.
 */
public class FinSubscribeIntPlanService {

    /**
     * One calculator instance is shared by every instance of this service and used for every
     * period.
     */
    private static final FinSubscribeCalcIntService finSubscribeCalcIntService = new FinSubscribeCalcIntService();

    /**
     * 按收益方案计算收益计划，还本计划取已生效的赎回单
     *
     * @param finBill  理财申购单
     * @param isPreInt 为true时从上次预计间隔日期的次日起算
     */
    public Pair<BigDecimal, List<IntBillInfo>> callIntPlanByPreInt(DynamicObject finBill, Boolean isPreInt) {
        List<PlanCallResult> repayPlanList = FinSubscribeCalcIntHelper.getAllRepayPlanList(finBill);
        return callIntPlanByPreInt(finBill, isPreInt, repayPlanList);
    }

    /**
     * 按收益方案计算收益计划
     *
     * @param finBill       理财申购单
     * @param isPreInt      为true时从上次预计间隔日期的次日起算，否则从计息起始日起算
     * @param repayPlanList 还本计划
     */
    public Pair<BigDecimal, List<IntBillInfo>> callIntPlanByPreInt(DynamicObject finBill, Boolean isPreInt,
                                                                   List<PlanCallResult> repayPlanList) {
        // The default start is the bill's interest begin date. When isPreInt is true and a last
        // pay date exists, the start moves to the day after that date.
        Date beginDate = FinSubscribeCalcIntHelper.getIntBeginDate(finBill);
        Date lastPayIntDate = finBill.getDate("lastpayinstdate");
        // Boolean.TRUE.equals lets a null isPreInt count as false.
        if (Boolean.TRUE.equals(isPreInt) && EmptyUtil.isNoEmpty(lastPayIntDate)) {
            beginDate = DateUtils.getNextDay(lastPayIntDate, 1);
        }
        if (EmptyUtil.isEmpty(beginDate)) {
            return Pair.of(BigDecimal.ZERO, new ArrayList<>());
        }
        // Without an expire date the plan covers one year from the start.
        Date startDate = beginDate;
        Date endDate = Optional.ofNullable(finBill.getDate("expiredate"))
                .orElseGet(() -> DateUtils.getNextYear(startDate, 1));
        // An expire date on or before the start leaves nothing to plan.
        if (!endDate.after(beginDate)) {
            return Pair.of(BigDecimal.ZERO, new ArrayList<>());
        }
        List<PlanCallResult> intPlanList = callIntPlan(finBill, beginDate, endDate);
        return genIntPlan(finBill, beginDate, repayPlanList, intPlanList);
    }

    /**
     * 按手工维护的收益日期计算收益计划
     *
     * @param finBill     理财申购单
     * @param intPlanList 收益日期
     */
    public Pair<BigDecimal, List<IntBillInfo>> callIntPlanByHand(DynamicObject finBill, List<PlanCallResult> intPlanList) {
        Date beginDate = FinSubscribeCalcIntHelper.getIntBeginDate(finBill);
        if (EmptyUtil.isEmpty(beginDate) || EmptyUtil.isEmpty(intPlanList)) {
            return Pair.of(BigDecimal.ZERO, new ArrayList<>());
        }
        // Rows without a biz date are dropped and the rest are sorted ascending into a new list,
        // because genIntPlan chains periods in date order.
        List<PlanCallResult> sortedPlanList = intPlanList.stream()
                .filter(r -> EmptyUtil.isNoEmpty(r.getBizDate()))
                .sorted(Comparator.comparing(PlanCallResult::getBizDate))
                .collect(Collectors.toList());
        // Unlike the scheme path, this path always fetches the repay plan itself instead of taking
        // it from the caller.
        List<PlanCallResult> repayPlanList = FinSubscribeCalcIntHelper.getAllRepayPlanList(finBill);
        return genIntPlan(finBill, beginDate, repayPlanList, sortedPlanList);
    }

    /**
     * 根据付息调整规则更新结息日
     * <p>
     * Each plan date is moved to a working day of the bill's work calendar by the adjust rule of
     * its product factory (graceadjustrule). Without a product factory, rule or calendar the dates
     * stay as they are.
     *
     * @param loanBill    存款单或理财申购单
     * @param callResults 收益计划
     */
    public List<PlanCallResult> updateBizDateByPayIntAdjustRule(DynamicObject loanBill, List<PlanCallResult> callResults) {
        if (EmptyUtil.isEmpty(callResults)) {
            return callResults;
        }
        // A missing product factory or an empty rule gives an empty string, and the dates come
        // back unchanged.
        String adjustRule = Optional.ofNullable(loanBill.getDynamicObject("productfactory"))
                .map(r -> r.getString("graceadjustrule"))
                .orElse("");
        if (EmptyUtil.isEmpty(adjustRule)) {
            return callResults;
        }
        DynamicObjectCollection workCalendars = loanBill.getDynamicObjectCollection("workcalendar");
        if (EmptyUtil.isEmpty(workCalendars)) {
            return callResults;
        }
        // valueOf throws IllegalArgumentException if the stored rule is not the name of an
        // AdjustMethodEnum constant.
        AdjustMethodEnum adjustMethod = AdjustMethodEnum.valueOf(adjustRule);
        for (PlanCallResult callResult : callResults) {
            // Each result is changed in place, and the same list is returned.
            callResult.setBizDate(TermHelper.callAdjustSettleDate(workCalendars, callResult.getBizDate(), adjustMethod));
        }
        return callResults;
    }

    /**
     * 收益日期：自定义周期取未完成的手工收益日期，其余按收益方案生成；都没有时到期一次收益
     */
    private List<PlanCallResult> callIntPlan(DynamicObject finBill, Date beginDate, Date endDate) {
        DynamicObject revenueProject = finBill.getDynamicObject("revenueproject");
        // A missing revenue project gives an empty period, which is not custom. It therefore takes
        // the scheme path, where trans2IntSchemeInfo returns null and the expiry fallback below
        // applies.
        String period = Optional.ofNullable(revenueProject).map(r -> r.getString("period")).orElse("");
        List<PlanCallResult> planList;
        if (ProfitCycleEnum.isCustom(period)) {
            planList = getHandPlanList(finBill, beginDate);
        } else {
            RepaySchemeInfo schemeInfo = trans2IntSchemeInfo(revenueProject);
            if (schemeInfo == null) {
                planList = new ArrayList<>();
            } else {
                RepayPlanCallRequest callRequest = new RepayPlanCallRequest();
                callRequest.setBeginDate(beginDate)
                        .setEndDate(endDate)
                        .setRepayWay(RepaymentWayEnum.dqhbdqhx);
                callRequest.setSchemeInfo(schemeInfo);
                // The result is copied into a new ArrayList, so the fallback add below works
                // whatever list type the strategy returns.
                planList = new ArrayList<>(PlanCallStragetyFactory.createRevenuePlanCallStragety().createPlan(callRequest));
                // Scheme dates are moved to working days; hand-entered custom dates are not
                // adjusted.
                planList = updateBizDateByPayIntAdjustRule(finBill, planList);
            }
        }
        // When either path yields no dates, one plan row at endDate is added, so the whole term
        // earns its revenue at expiry.
        if (planList.isEmpty()) {
            PlanCallResult expirePlan = new PlanCallResult();
            expirePlan.setBizDate(endDate);
            planList.add(expirePlan);
        }
        return planList;
    }

    /**
     * 自定义周期：收益计划分录中未完成、且不早于起算日的收益日期
     */
    private List<PlanCallResult> getHandPlanList(DynamicObject finBill, Date beginDate) {
        List<PlanCallResult> planList = new ArrayList<>(8);
        DynamicObjectCollection entrys = finBill.getDynamicObjectCollection("revenue_entry");
        for (DynamicObject entry : entrys) {
            Date revenueDate = entry.getDate("revenuedate");
            // A row is skipped when it has no date, falls before the start, or is already done. A
            // row dated on the start day stays here, but genIntPlan later skips it because it is
            // not after the start.
            if (EmptyUtil.isEmpty(revenueDate) || revenueDate.before(beginDate)
                    || RevenueStatEnum.DONE.getValue().equals(entry.getString("revenuestate"))) {
                continue;
            }
            PlanCallResult callResult = new PlanCallResult();
            callResult.setBizDate(revenueDate);
            planList.add(callResult);
        }
        // Sorted ascending so that genIntPlan can chain each period from the previous date.
        planList.sort(Comparator.comparing(PlanCallResult::getBizDate));
        return planList;
    }

    private RepaySchemeInfo trans2IntSchemeInfo(DynamicObject revenueProject) {
        if (revenueProject == null) {
            return null;
        }
        // The scheme is reloaded from cache by the project's id to read its period, month, day and
        // offset fields.
        DynamicObject schemeObj = TmcDataServiceHelper.loadSingleFromCache(Long.valueOf(revenueProject.getLong("id")),
                "cim_profitscheme");
        if (schemeObj == null) {
            return null;
        }
        // An unknown period code gives no scheme, so the caller falls back to a single revenue at
        // expiry.
        RepaySchemeEnum repaySchemeEnum = RepaySchemeEnum.getByValue(schemeObj.getString("period"));
        if (repaySchemeEnum == null) {
            return null;
        }
        RepaySchemeInfo schemeInfo = new RepaySchemeInfo();
        schemeInfo.setRepayScheme(repaySchemeEnum);
        // month holds a comma-separated list such as 3,6,9,12, which is turned into integers.
        schemeInfo.setRepayMonths(ListUtils.strToIntList(schemeObj.getString("month")));
        String day = schemeObj.getString("day");
        // day is optional; a blank value leaves the repay day unset, while a non-numeric value
        // makes parseInt throw NumberFormatException.
        if (EmptyUtil.isNotBlank(day)) {
            schemeInfo.setRepayDay(Integer.parseInt(day));
        }
        schemeInfo.setOffetDay(schemeObj.getInt("offetday"));
        // days is read only when the scheme entity has that property.
        if (schemeObj.containsProperty("days")) {
            schemeInfo.setDays(schemeObj.getInt("days"));
        }
        schemeInfo.setRepayMonthSettle(schemeObj.getBoolean("drawmonthsettle"));
        return schemeInfo;
    }

    /**
     * Each plan date closes a period that began at the previous plan date (or at beginDate);
     * periods with no revenue are left out. A cash product moves the next period's start by its
     * head-tail rule.
     */
    private Pair<BigDecimal, List<IntBillInfo>> genIntPlan(DynamicObject finBill, Date beginDate,
                                                           List<PlanCallResult> repayPlanList,
                                                           List<PlanCallResult> intPlanList) {
        BigDecimal totalAmt = BigDecimal.ZERO;
        List<IntBillInfo> list = new ArrayList<>(intPlanList.size());
        DynamicObject productFactory = finBill.getDynamicObject("productfactory");
        // A null repay plan is treated as no repayments.
        List<PlanCallResult> repayList = repayPlanList == null ? Collections.emptyList() : repayPlanList;
        for (PlanCallResult intPlan : intPlanList) {
            Date planDate = intPlan.getBizDate();
            // Dates that are not after the current start are skipped, and the start is not moved
            // for them.
            if (!planDate.after(beginDate)) {
                continue;
            }
            // Each period gets a fresh copy of the repay list, so changes the calculator makes to
            // its list cannot affect the lists passed for later periods.
            IntBillInfo intBill = finSubscribeCalcIntService.calcFinSubBillInt(finBill, beginDate, planDate,
                    new ArrayList<>(repayList));
            // A period with an empty result or amount adds nothing to the total or the list, but
            // the start still moves on.
            if (EmptyUtil.isNoEmpty(intBill) && EmptyUtil.isNoEmpty(intBill.getAmount())) {
                intBill.setBizDate(planDate);
                totalAmt = totalAmt.add(intBill.getAmount());
                list.add(intBill);
            }
            // The next period starts at this plan date. For example, dates at day 30 and day 60
            // from a start at day 0 give periods 0–30 and 30–60.
            beginDate = planDate;
            // Only cash products with a head-tail rule adjust the start. headtail moves the next
            // start one day later, noheadnotail moves it one day earlier, and any other rule keeps
            // the plan date.
            if (EmptyUtil.isNoEmpty(productFactory) && "cash".equals(productFactory.getString("profittype"))
                    && EmptyUtil.isNoEmpty(productFactory.getString("intheadtailrule"))) {
                IntHTRuleEnum htRule = IntHTRuleEnum.valueOf(productFactory.getString("intheadtailrule"));
                if (IntHTRuleEnum.headtail == htRule) {
                    beginDate = DateUtils.getNextDay(beginDate, 1);
                } else if (IntHTRuleEnum.noheadnotail == htRule) {
                    beginDate = DateUtils.getLastDay(beginDate, 1);
                }
            }
        }
        // The left side is the sum of the included period amounts; the right side holds the
        // per-period bills in plan-date order.
        return Pair.of(totalAmt, list);
    }
}
