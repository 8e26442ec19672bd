/*
 * Computes interest for subscription bills by building an IntCalRequest and handing it to the
 * strategy that IntCallFactory returns for RepaymentWayEnum.zdyhk. The public entry points resolve
 * the bill, its repayment plan and a begin date, then converge on callFinBillInt, which caps the
 * end date at expiry, sorts the plan by date and builds an InterestCalcParam. The final step fills
 * a BizBillInfo from the bill and its product factory, checks that a rate is in effect on the
 * begin date, and delegates.
 */
package kd.tmc.cim.common.service.finsubscribe;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.cim.common.service.InterestCalcParam;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.IntCalMethodEnum;
import kd.tmc.fbp.common.enums.IntHTRuleEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.enums.RoundRuleEnum;
import kd.tmc.fbp.common.enums.SettleIntModeEnum;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.model.interest.BizBillInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.model.interest.IntCalRequest;
import kd.tmc.fbp.common.model.interest.PlanCallResult;
import kd.tmc.fbp.common.model.interest.RateInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.factory.IntCallFactory;
import kd.tmc.fbp.service.inst.interest.IIntCallStragety;

public class FinSubscribeCalcIntService {

    public IntBillInfo calcFinSubBillInt(Long finBillId, Date beginDate, Date endDate) {
        DynamicObject finBill = FinSubscribeCalcIntHelper.getFinSubBill(finBillId);
        // Uses all matching redemptions regardless of date, unlike the report variant, which drops
        // those after endDate.
        List<PlanCallResult> repayPlanList = FinSubscribeCalcIntHelper.getAllRepayPlanList(finBill);
        return calcFinSubBillInt(finBill, beginDate, endDate, repayPlanList);
    }

    /**
     * 报表专用
     */
    public IntBillInfo calcFinSubBillIntForReport(Long finBillId, Date beginDate, Date endDate) {
        DynamicObject finBill = FinSubscribeCalcIntHelper.getFinSubBill(finBillId);
        List<PlanCallResult> repayPlanList = FinSubscribeCalcIntHelper.getAllRepayPlanListForReport(finBill, endDate);
        return calcFinSubBillInt(finBill, beginDate, endDate, repayPlanList);
    }

    public IntBillInfo calcFinSubBillInt(DynamicObject finBill, Date beginDate, Date endDate,
                                         List<PlanCallResult> repayPlanList) {
        // A begin date supplied by the caller wins; only a null or empty one triggers the fallback
        // chain.
        beginDate = getBeginDate(beginDate, finBill);
        BigDecimal principle = FinSubscribeCalcIntHelper.getIntCallPrinciple(finBill);
        return callFinBillInt(finBill, repayPlanList, beginDate, endDate, principle);
    }

    private Date getBeginDate(Date beginDate, DynamicObject finBill) {
        // The fallback order is the day after endinstdate, then intdate, then valuedate, and each
        // step runs only if the previous one left the date empty; a bill with no endinstdate but
        // an intdate on the 5th starts on the 5th.
        if (EmptyUtil.isEmpty(beginDate)) {
            beginDate = finBill.getDate("endinstdate");
            if (EmptyUtil.isNoEmpty(beginDate)) {
                beginDate = DateUtils.getNextDay(beginDate, 1);
            }
        }
        if (EmptyUtil.isEmpty(beginDate)) {
            beginDate = finBill.getDate("intdate");
        }
        if (EmptyUtil.isEmpty(beginDate)) {
            beginDate = finBill.getDate("valuedate");
        }
        return beginDate;
    }

    public Map<Long, IntBillInfo> batchCalcFinSubBillInt(List<Long> finBillIds, Date beginDate, Date endDate) {
        Map<Long, IntBillInfo> intBillMap = new HashMap<>(finBillIds.size());
        List<DynamicObject> finBills = FinSubscribeCalcIntHelper.getFinSubBills(finBillIds);
        // Keys are bill ids, and toMap throws IllegalStateException if the loaded list contains
        // the same id twice.
        Map<Long, DynamicObject> finBillMap = finBills.stream().collect(Collectors.toMap(f -> f.getLong("id"), f -> f));
        Map<Long, List<PlanCallResult>> repayPlanMap = FinSubscribeCalcIntHelper.getAllRepayPlanMap(finBills);
        for (Long finBillId : finBillIds) {
            DynamicObject finSubBill = finBillMap.get(finBillId);
            // Ids that did not load are skipped and get no key in the result map, rather than a
            // null value.
            if (finSubBill == null) {
                continue;
            }
            // The shared beginDate may be null, in which case each bill resolves its own start
            // through getBeginDate.
            IntBillInfo billInfo = calcFinSubBillInt(finSubBill, beginDate, endDate, repayPlanMap.get(finBillId));
            intBillMap.put(finBillId, billInfo);
        }
        return intBillMap;
    }

    /**
     * 赎回收益计算，指定本金
     */
    public IntBillInfo calcFinSubBillInt(Long finBillId, Date endDate, BigDecimal repayAmt) {
        DynamicObject finBill = FinSubscribeCalcIntHelper.getFinSubBill(finBillId);
        // The day after endinstdate, else intdate, else valuedate.
        Date beginDate = getBeginDate(null, finBill);
        // No repayment plan is passed, and repayAmt replaces the bill's amount as the principal.
        return callFinBillInt(finBill, null, beginDate, endDate, repayAmt);
    }

    private IntBillInfo callFinBillInt(DynamicObject finBill, List<PlanCallResult> repayList, Date beginDate,
                                       Date endDate, BigDecimal principle) {
        Set<RateInfo> rateList = FinSubscribeCalcIntHelper.getRateList(finBill);
        Date expireDate = finBill.getDate("expiredate");
        // Interest never runs past expiredate: with expiry on the 30th and endDate on the 31st,
        // the call date is the 30th, and a missing expiredate leaves endDate unchanged.
        Date callDate = (EmptyUtil.isNoEmpty(expireDate) && endDate.after(expireDate)) ? expireDate : endDate;
        if (repayList != null && !repayList.isEmpty()) {
            // Sorting happens in place, so the caller's list is reordered by business date; null
            // or empty plans are left untouched.
            repayList.sort(Comparator.comparing(PlanCallResult::getBizDate));
        }
        InterestCalcParam param = InterestCalcParam.build(repayList, rateList, beginDate, callDate, principle);
        return calcFinSubBillInt(finBill, param);
    }

    public IntBillInfo calcFinSubBillInt(DynamicObject finBill, InterestCalcParam param) {
        IntCalRequest request = new IntCalRequest();
        request.setRepayList(param.getRepayPlanList());
        BizBillInfo bizBill = getBizBill(finBill, param);
        request.setBizBill(bizBill);
        request.setRateList(param.getRateList());

        // Validation runs after the request is fully built because it reads the begin date from
        // the BizBillInfo and the rates from the request.
        verifyInput(request);

        //把计息委托过去
        IIntCallStragety stragety = IntCallFactory.getInstance(RepaymentWayEnum.zdyhk);
        return stragety.callInt(request);
    }

    private BizBillInfo getBizBill(DynamicObject finBill, InterestCalcParam param) {
        BizBillInfo bizBill = new BizBillInfo();
        bizBill.setLoanAmount(param.getPrinciple());
        bizBill.setBeginDate(param.getBeginDate());
        bizBill.setEndDate(param.getEndDate());
        // The interest scheme and currency ids are set only when the referenced objects are
        // present; otherwise those fields keep the BizBillInfo defaults.
        if (EmptyUtil.isNoEmpty(finBill.getDynamicObject("revenueproject"))) {
            bizBill.setIntSchemeId(finBill.getDynamicObject("revenueproject").getLong("id"));
        }
        bizBill.setRepayWay(param.getRepayWay());
        bizBill.setBasis(BasisEnum.getEnum(finBill.getString("basis")));
        if (EmptyUtil.isNoEmpty(finBill.getDynamicObject("currency"))) {
            bizBill.setCurrencyId(finBill.getDynamicObject("currency").getLong("id"));
        }
        // The settlement mode is fixed, while the head/tail rule, rounding and calculation method
        // get defaults here that the product factory may override below.
        bizBill.setSettleIntMode(SettleIntModeEnum.gdpljx);

        DynamicObject productFactory = finBill.getDynamicObject("productfactory");
        bizBill.setHtRule(param.getIntHTRule());
        bizBill.setRound(RoundRuleEnum.rounded);
        bizBill.setIntCalMethod(IntCalMethodEnum.totalcallint);
        bizBill.setPeriod(param.getPeriod());
        if (EmptyUtil.isNoEmpty(productFactory)) {
            // Each override applies only to a non-empty string, which must exactly match an enum
            // constant name or valueOf throws IllegalArgumentException.
            Optional.ofNullable(productFactory.getString("intheadtailrule"))
                    .filter(r -> EmptyUtil.isNoEmpty(r))
                    .ifPresent(r -> bizBill.setHtRule(IntHTRuleEnum.valueOf(r)));
            Optional.ofNullable(productFactory.getString("introundrule"))
                    .filter(r -> EmptyUtil.isNoEmpty(r))
                    .ifPresent(r -> bizBill.setRound(RoundRuleEnum.valueOf(r)));
            Optional.ofNullable(productFactory.getString("intcalmethod"))
                    .filter(r -> EmptyUtil.isNoEmpty(r))
                    .ifPresent(r -> bizBill.setIntCalMethod(IntCalMethodEnum.valueOf(r)));
        }
        return bizBill;
    }

    private void verifyInput(IntCalRequest request) {
        boolean hasEffectiveRate = false;
        // One rate effective on or before the begin date is enough. With rates effective on the
        // 1st and the 20th, a begin date on the 10th passes through the first, and a begin date on
        // the 1st also passes because the check is inclusive.
        for (RateInfo rate : request.getRateList()) {
            if (rate.getEffectiveDate().compareTo(request.getBizBill().getBeginDate()) <= 0) {
                hasEffectiveRate = true;
                break;
            }
        }
        // An empty rate list also fails here, so a bill without rate adjustment rows cannot be
        // calculated.
        if (!hasEffectiveRate) {
            throw new TmcBizException(TmcErrorCode.COMMON, ResManager.loadKDString("收益计算开始日必须要有可用利率。",
                    "RevenueCalcHelper_0", "tmc-cim-common", new Object[0]));
        }
    }

}
