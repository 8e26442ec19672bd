package kd.tmc.cim.common.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.tmc.fbp.common.enums.IntHTRuleEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.model.interest.PlanCallResult;
import kd.tmc.fbp.common.model.interest.RateInfo;

/**
 * 计息参数：本金、计息区间、还本计划与利率表
 * <p>
 * A parameter built by {@link #build} calculates by the custom repayment way with the head-no-tail
 * rule and no fixed settlement period (period 0); the product's own rules are applied by the
 * calculation service on top of these defaults.
 */
public class InterestCalcParam {

    private List<PlanCallResult> repayPlanList;
    private Set<RateInfo> rateList;
    private Date beginDate;
    private Date endDate;
    private BigDecimal principle;
    private final RepaymentWayEnum repayWay = RepaymentWayEnum.zdyhk;
    private final IntHTRuleEnum intHTRule = IntHTRuleEnum.headnotail;
    private final int period = 0;

    /**
     * A null repay list stands for no principal returned within the interval, and a null rate
     * list for no rates.
     */
    public static InterestCalcParam build(List<PlanCallResult> repayPlanList, Set<RateInfo> rateList,
                                          Date beginDate, Date endDate, BigDecimal principle) {
        InterestCalcParam param = new InterestCalcParam();
        param.repayPlanList = repayPlanList == null ? new ArrayList<>() : repayPlanList;
        param.rateList = rateList == null ? new HashSet<>() : rateList;
        param.beginDate = beginDate;
        param.endDate = endDate;
        param.principle = principle == null ? BigDecimal.ZERO : principle;
        return param;
    }

    public List<PlanCallResult> getRepayPlanList() {
        return repayPlanList;
    }

    public Set<RateInfo> getRateList() {
        return rateList;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public BigDecimal getPrinciple() {
        return principle;
    }

    public RepaymentWayEnum getRepayWay() {
        return repayWay;
    }

    public IntHTRuleEnum getIntHTRule() {
        return intHTRule;
    }

    public int getPeriod() {
        return period;
    }
}
