/*
 * Computes deposit interest by filling a BizBillInfo (rounding, method, dates, basis, principal,
 * currency) and a set of dated rates into an IntCalRequest, then passing it to the
 * IIntCallStragety that IntCallFactory picks from the bill's repay way. One family of overloads
 * works from a release or release-apply bill, reading its fields through entityBizPropMap; the
 * other works from a deposit bill with caller-supplied dates and release plans. For fixed-term
 * products, the main call covers up to the expiry date. The same bizBill and request are then
 * reused to price the span past expiry at the demand rate, and that amount is added on. Every
 * non-empty result is checked against RATE_MAX before it is returned.
 */
package kd.tmc.cim.common.service.deposit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.cim.common.enums.ReleaseTypeEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.IntCalMethodEnum;
import kd.tmc.fbp.common.enums.IntHTRuleEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.enums.RateSignEnum;
import kd.tmc.fbp.common.enums.RoundRuleEnum;
import kd.tmc.fbp.common.helper.MarketDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.BizBillInfo;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.model.interest.IntCalRequest;
import kd.tmc.fbp.common.model.interest.PlanCallResult;
import kd.tmc.fbp.common.model.interest.RateInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.factory.IntCallFactory;
import kd.tmc.fbp.service.inst.interest.IIntCallStragety;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 存款计提计息的Service
 */
public class DepositCalcIntService {

    /**
     * Upper bound for an interest amount: 10^13. validateIntMaxValue rejects any result strictly
     * above it.
     */
    private static final BigDecimal RATE_MAX = BigDecimal.valueOf(Math.pow(10, 13));

    /**
     * Key of the release field mapping in entityBizPropMap; any bill type other than
     * cim_deposit_apply falls back to this key.
     */
    private static final String RELEASE_ENTITY = "release";

    /**
     * 通用字段和业务单据字段的映射
     */
    private static final Map<String, Map<String, String>> entityBizPropMap = new HashMap<>(16);
    static {
        // 释放单业务字段映射
        Map<String, String> releasePropMap = new HashMap<>(16);
        // Release bills use the generic names unchanged, so each generic key maps to itself.
        releasePropMap.put("finbillno", "finbillno");
        releasePropMap.put("redeemdate", "redeemdate");
        releasePropMap.put("releasetype", "releasetype");
        releasePropMap.put("amount", "amount");
        releasePropMap.put("currency", "currency");
        releasePropMap.put("investvarieties", "investvarieties");
        releasePropMap.put("interestrate", "interestrate");
        entityBizPropMap.put(RELEASE_ENTITY, releasePropMap);

        // 存款申请单业务字段映射
        Map<String, String> releaseApplyPropMap = new HashMap<>(16);
        // The apply bill stores the same facts under other fields: the deposit reference is
        // "deposit", the redeem date is "estimatedate" and the principal is "releaseamount".
        releaseApplyPropMap.put("finbillno", "deposit");
        releaseApplyPropMap.put("redeemdate", "estimatedate");
        releaseApplyPropMap.put("releasetype", "releasetype");
        releaseApplyPropMap.put("amount", "releaseamount");
        releaseApplyPropMap.put("currency", "currency");
        releaseApplyPropMap.put("investvarieties", "investvarieties");
        releaseApplyPropMap.put("interestrate", "interestrate");
        entityBizPropMap.put("cim_deposit_apply", releaseApplyPropMap);
    }

    /**
     * 获取存款释放计息号计算利息
     * @param releaseBill 释放计息对象
     * @param isHuge 为true时直接取单据上的利率
     * @return 计息结果
     */
    public IntBillInfo calcDepositBillInt(DynamicObject releaseBill, boolean isHuge) {
        // Only the exact type name cim_deposit_apply selects the apply mapping; every other type
        // is read with the release mapping.
        String currEntity = releaseBill.getDynamicObjectType().getName();
        String entity = "cim_deposit_apply".equals(currEntity) ? "cim_deposit_apply" : RELEASE_ENTITY;
        // 判断是否填写释放计息号
        DynamicObject depositF7 = releaseBill.getDynamicObject(getBizPropName(entity, "finbillno"));
        // A bill with no linked deposit yields a zero amount with no dates or details.
        if (EmptyUtil.isEmpty(depositF7)) {
            return buildEmptyIntBill();
        }
        // 判断计息起止日期
        Date beginDate = depositF7.getDate("intdate");
        Date endDate = releaseBill.getDate(getBizPropName(entity, "redeemdate"));
        // The range runs from the deposit's "intdate" to the bill's redeem date. A redeem date on
        // or before that start yields a zero result; for example, equal days give no interest.
        if (endDate.compareTo(beginDate) <= 0) {
            return buildEmptyIntBill();
        }
        IntCalRequest request = new IntCalRequest();
        // 设置bizbill对象
        BizBillInfo bizBill = getBizBill(releaseBill);
        request.setBizBill(bizBill);
        // 设置利率
        Set<RateInfo> rateSet = getRateList(releaseBill, bizBill, isHuge);
        request.setRateList(rateSet);
        // 调用接口，计算利息
        IIntCallStragety stragety = IntCallFactory.getInstance(bizBill.getRepayWay());
        IntBillInfo intBillInfo = stragety.callInt(request);
        if (intBillInfo == null) {
            return buildEmptyIntBill();
        }
        // 判断是否存在超期利息
        calOverDatePartInt(releaseBill, bizBill, request, stragety, intBillInfo);
        validateIntMaxValue(intBillInfo);
        return intBillInfo;
    }

    /**
     * 计算存款单利息，指定收益起止日
     * @param depositBill 存款单对象
     * @param beginDate 开始日期
     * @param endDate 结束日期
     * @return 利息金额
     */
    public IntBillInfo calcDepositBillInt(DynamicObject depositBill, Date beginDate, Date endDate) {
        // Loads release plans for this one deposit. If the map has no entry, null is passed on and
        // the four-argument overload loads the plans itself.
        long depositId = depositBill.getLong("id");
        // 获取释放计划
        Map<Long, List<PlanCallResult>> repayMap = DepositReleaseHelper.getAllReleaseList(Collections.singletonList(depositId));
        return calcDepositBillInt(depositBill, beginDate, endDate, repayMap.get(depositId));
    }

    /**
     * @param depositId 存款单ID
     * @param beginDate 开始时间
     * @param endDate 结束时间
     * @return 利息金额
     */
    public IntBillInfo calcDepositBillInt(Long depositId, Date beginDate, Date endDate) {
        // Passing null makes the four-argument overload fetch the release plans from the loaded
        // bill.
        DynamicObject depositBill = TmcDataServiceHelper.loadSingleFromCache(depositId, "cim_deposit");
        return calcDepositBillInt(depositBill, beginDate, endDate, null);
    }

    /**
     * 计算存款单利息
     * @param depositBill 存款单对象
     * @param beginDate 开始时间
     * @param endDate 结束时间
     * @param repayList 释放计划列表
     * @return 利息金额
     */
    public IntBillInfo calcDepositBillInt(DynamicObject depositBill, Date beginDate, Date endDate, List<PlanCallResult> repayList) {
        // An empty or reversed range returns zero but echoes both dates, unlike the release-bill
        // path.
        if (endDate.compareTo(beginDate) <= 0) {
            return buildEmptyIntBill(beginDate, endDate);
        }
        IntCalRequest request = new IntCalRequest();
        // 获取bizbill
        BizBillInfo bizBill = getBizBill(depositBill, beginDate, endDate);
        request.setBizBill(bizBill);
        // 设置释放计划
        String currEntity = depositBill.getDynamicObjectType().getName();
        // Apply bills carry no release plan, so no repay list is set for them.
        if (!"cim_deposit_apply".equals(currEntity)) {
            // Only null triggers the fallback lookup; a caller's empty list is used as given.
            request.setRepayList(repayList != null ? repayList : DepositReleaseHelper.getAllReleasePlanList(depositBill));
        }
        // 设置利率
        Set<RateInfo> rateSet = getRateList(depositBill, beginDate, bizBill.getEndDate());
        request.setRateList(rateSet);
        // 调用接口，计算利息
        IIntCallStragety stragety = IntCallFactory.getInstance(bizBill.getRepayWay());
        IntBillInfo intBillInfo = stragety.callInt(request);
        if (intBillInfo == null) {
            return buildEmptyIntBill();
        }
        calOverDatePartInt(depositBill, bizBill, request, stragety, intBillInfo, endDate);
        validateIntMaxValue(intBillInfo);
        return intBillInfo;
    }

    /**
     * 计算存款单利息
     * @param depositBill 存款单对象
     * @param beginDate 开始时间
     * @param endDate 结束时间
     * @param repayList 释放计划列表
     * @return 利息金额
     */
    public IntBillInfo calcDepositBillIntForReport(DynamicObject depositBill, Date beginDate, Date endDate, List<PlanCallResult> repayList) {
        // The report variant matches the four-argument overload except that the repay list is used
        // exactly as passed, even when null, and no entity check is made.
        if (endDate.compareTo(beginDate) <= 0) {
            return buildEmptyIntBill(beginDate, endDate);
        }
        IntCalRequest request = new IntCalRequest();
        // 获取bizbill
        BizBillInfo bizBill = getBizBill(depositBill, beginDate, endDate);
        request.setBizBill(bizBill);
        // 设置释放计划
        request.setRepayList(repayList);
        // 设置利率
        Set<RateInfo> rateSet = getRateList(depositBill, beginDate, bizBill.getEndDate());
        request.setRateList(rateSet);
        // 调用接口，计算利息
        IIntCallStragety stragety = IntCallFactory.getInstance(bizBill.getRepayWay());
        IntBillInfo intBillInfo = stragety.callInt(request);
        if (intBillInfo == null) {
            return buildEmptyIntBill();
        }
        calOverDatePartInt(depositBill, bizBill, request, stragety, intBillInfo, endDate);
        validateIntMaxValue(intBillInfo);
        return intBillInfo;
    }

    /**
     * 批量获取存款单计息接口
     * @param depositIds 存款单ID
     * @param beginDate 开始时间
     * @param endDate 结束时间
     * @return 利息金额
     */
    public Map<Long, IntBillInfo> calcDepositBillInt(List<Long> depositIds, Date beginDate, Date endDate) {
        // An invalid range returns a single entry keyed 0L instead of one entry per requested id.
        if (endDate.compareTo(beginDate) <= 0) {
            return Collections.singletonMap(0L, buildEmptyIntBill());
        }
        // depositIntBillMap为key为存款单ID, value为利息结果，包含详情
        Map<Long, IntBillInfo> depositIntBillMap = new HashMap<>(8);
        // 加载存款单
        Map<Object, DynamicObject> depositMap = TmcDataServiceHelper.loadFromCache(depositIds.toArray(), "cim_deposit");
        // 获取释放计划
        Map<Long, List<PlanCallResult>> repayMap = DepositReleaseHelper.getAllReleaseList(depositIds);

        for (Map.Entry<Object, DynamicObject>  entry : depositMap.entrySet()) {
            // The cache keys are cast to Long; they must be the deposit ids.
            Long depositId = (Long) entry.getKey();
            DynamicObject depositBill = entry.getValue();
            // 调用存款单计息接口
            List<PlanCallResult> repayList = repayMap.get(depositId);
            // Each deposit is calculated on its own. An exception from any one of them, such as a
            // missing reference rate or an amount over the cap, ends the whole batch.
            IntBillInfo billInfo = calcDepositBillInt(depositBill, beginDate, endDate, repayList);
            depositIntBillMap.put(depositId, billInfo);
        }
        return depositIntBillMap;
    }

    /**
     * A zero amount with no dates or details; used when there is nothing to calculate.
     */
    private IntBillInfo buildEmptyIntBill() {
        IntBillInfo intBillInfo = new IntBillInfo();
        intBillInfo.setAmount(BigDecimal.ZERO);
        return intBillInfo;
    }

    private IntBillInfo buildEmptyIntBill(Date beginDate, Date endDate) {
        IntBillInfo intBillInfo = buildEmptyIntBill();
        intBillInfo.setBeginDate(beginDate);
        intBillInfo.setEndDate(endDate);
        return intBillInfo;
    }

    /**
     * 定期产品赎回日超过到期日时，按活期利率计算超期部分的利息
     */
    private void calOverDatePartInt(DynamicObject releaseBill, BizBillInfo bizBill, IntCalRequest request, IIntCallStragety stragety, IntBillInfo intBillInfo) {
        // Resolves the field mapping again, as calcDepositBillInt does, so that it reads the same
        // deposit and redeem date.
        String currEntity = releaseBill.getDynamicObjectType().getName();
        String entity = "cim_deposit_apply".equals(currEntity) ? "cim_deposit_apply" : RELEASE_ENTITY;
        DynamicObject depositF7 = releaseBill.getDynamicObject(getBizPropName(entity, "finbillno"));
        // 判断期限类型
        String investType = Optional.ofNullable(releaseBill.getDynamicObject(getBizPropName(entity, "investvarieties"))).map(invest -> invest.getString("investtype")).orElse("");
        // Only fixed-term products can have an overdue span; other products leave intBillInfo
        // unchanged.
        if (InvestTypeEnum.isFixed(investType)) {
            // 定期产品，截取到期日到结束日之间的利息
            Date expireDate = depositF7.getDate("expiredate");
            Date redeemDate = releaseBill.getDate(getBizPropName(entity, "redeemdate"));
            // Example: with expiry on day D and redemption on day D+10, the main call stopped at D
            // and this call prices D to D+10 at the demand rate. A redemption on or before D adds
            // nothing.
            if (redeemDate.compareTo(expireDate) > 0) {
                // 计算超期部分
                bizBill.setIntCalMethod(IntCalMethodEnum.totalcallint);
                bizBill.setBeginDate(expireDate);
                bizBill.setEndDate(redeemDate);
                // 设置超期日期至结束日期的利息
                Set<RateInfo> set = new HashSet<>(2);
                // An apply bill takes the demand rate from its linked deposit; a release bill
                // carries the rate itself.
                BigDecimal demandRate = "cim_deposit_apply".equals(entity) ? depositF7.getBigDecimal("demandrate") : releaseBill.getBigDecimal("demandrate");
                addElementForSet(set, expireDate, demandRate);
                // This replaces the main rate list on the shared request; after this method the
                // request describes only the overdue span.
                request.setRateList(set);

                IntBillInfo overDateIntBill = stragety.callInt(request);
                // With no overdue result, the main result is returned without any overdue amount.
                if (EmptyUtil.isEmpty(overDateIntBill)) {
                    return;
                }
                // 结束日期需要增加detail，结束日和金额需要+逾期部分
                List<IntBillDetailInfo> details = overDateIntBill.getDetails();
                if (EmptyUtil.isNoEmpty(details)) {
                    // The combined result ends where the last overdue detail ends. The overdue
                    // details are appended after the main ones and the two amounts are summed.
                    intBillInfo.setEndDate(details.get(details.size() - 1).getEndDate());
                }
                intBillInfo.getDetails().addAll(details);
                intBillInfo.setAmount(intBillInfo.getAmount().add(overDateIntBill.getAmount()));
            }
        }
    }

    /**
     * 定期产品结束日期超过到期日时，按活期利率计算超期部分的利息
     * @param depositBill 存款单
     * @param bizBill 计息因子
     * @param request 接口入参
     * @param stragety 策略
     * @param intBillInfo 利息结果
     * @param endDate 结束日期
     */
    private void calOverDatePartInt(DynamicObject depositBill, BizBillInfo bizBill, IntCalRequest request, IIntCallStragety stragety, IntBillInfo intBillInfo, Date endDate) {
        // Same flow as the release-bill variant, but it reads fields directly from the deposit,
        // skips deposits with no expiry date and compares against the caller's end date.
        String investType = Optional.ofNullable(depositBill.getDynamicObject("investvarieties")).map(invest -> invest.getString("investtype")).orElse("");
        if (InvestTypeEnum.isFixed(investType)) {
            // 定期存款，存在超过到期日的利息
            Date expireDate = depositBill.getDate("expiredate");
            if (expireDate != null && endDate.compareTo(expireDate) > 0) {
                // 计算超期部分
                bizBill.setIntCalMethod(IntCalMethodEnum.totalcallint);
                bizBill.setBeginDate(expireDate);
                bizBill.setEndDate(endDate);
                // 设置超期日期至结束日期的利息
                Set<RateInfo> set = new HashSet<>(2);
                String currEntity = depositBill.getDynamicObjectType().getName();
                // An apply bill reads the demand rate from its "deposit" reference; a deposit bill
                // holds its own.
                BigDecimal demandRate = "cim_deposit_apply".equals(currEntity) ? depositBill.getDynamicObject("deposit").getBigDecimal("demandrate") : depositBill.getBigDecimal("demandrate");
                addElementForSet(set, expireDate, demandRate);
                request.setRateList(set);

                IntBillInfo overDateIntBill = stragety.callInt(request);
                if (EmptyUtil.isEmpty(overDateIntBill)) {
                    return;
                }
                // 结束日期需要增加detail，结束日和金额需要+逾期部分
                List<IntBillDetailInfo> details = overDateIntBill.getDetails();
                if (EmptyUtil.isNoEmpty(details)) {
                    intBillInfo.setEndDate(details.get(details.size() - 1).getEndDate());
                    // This variant also takes the business date from the overdue result.
                    intBillInfo.setBizDate(overDateIntBill.getBizDate());
                }
                intBillInfo.getDetails().addAll(details);
                intBillInfo.setAmount(intBillInfo.getAmount().add(overDateIntBill.getAmount()));
            }
        }
    }

    /**
     * 获取利率信息
     * @param releaseBill 释放单据
     * @param bizBill 计息业务因子
     * @param isHuge 为true时直接取单据上的利率
     * @return 利率信息
     */
    private Set<RateInfo> getRateList(DynamicObject releaseBill, BizBillInfo bizBill, boolean isHuge) {
        // The rate list may be replaced by the floating-rate series, so callers must use the
        // returned set rather than the one created here.
        Set<RateInfo> set = new HashSet<>(2);
        Date startDate = bizBill.getBeginDate();
        // Huge-amount mode skips all product and redemption-type rules and uses the bill's own
        // rate, effective from the interest start date.
        if (isHuge) {
            addElementForSet(set, startDate, releaseBill.getBigDecimal("interestrate"));
            return set;
        }
        String currEntity = releaseBill.getDynamicObjectType().getName();
        String entity = "cim_deposit_apply".equals(currEntity) ? "cim_deposit_apply" : RELEASE_ENTITY;
        DynamicObject depositF7 = releaseBill.getDynamicObject(getBizPropName(entity, "finbillno"));
        String intType = depositF7.getString("interesttype");
        Date redeemDate = releaseBill.getDate(getBizPropName(entity, "redeemdate"));
        String investType = Optional.ofNullable(releaseBill.getDynamicObject(getBizPropName(entity, "investvarieties"))).map(invest -> invest.getString("investtype")).orElse("");
        BigDecimal demandRate = "cim_deposit_apply".equals(entity) ? depositF7.getBigDecimal("demandrate") : releaseBill.getBigDecimal("demandrate");
        // Notice deposits: an agreed release uses the contract rate (fixed or floating); any other
        // release type earns the demand rate.
        if (InvestTypeEnum.isNotice(investType)) {
            // 通知存款
            // 判断是否是协议支取，若是，取释放计息上的利率，不是则取对应活期利率
            if (ReleaseTypeEnum.isAgreeon(releaseBill.getString(getBizPropName(entity, "releasetype")))) {
                // 继续判断计息方式
                if (InterestTypeEnum.isFixed(intType)) {
                    addElementForSet(set, startDate, releaseBill.getBigDecimal(getBizPropName(entity, "interestrate")));
                } else if (InterestTypeEnum.isFloat(intType)) {
                    // The floating case swaps in the reference-rate series for the same
                    // begin-to-end span.
                    set = getRateInfoWhenFloat(depositF7, startDate, bizBill.getEndDate());
                }
            } else {
                // 设置活期利率
                addElementForSet(set, startDate, demandRate);
            }
        } else {
            // 定期存款到期日经调整后，判断赎回日与到期日的大小
            Date expireDate = depositF7.getDate("expiredate");
            // The helper returns the expiry date after holiday adjustment together with the
            // adjustment method it applied.
            Pair<Date, AdjustMethodEnum> adjustPair = DepositHelper.getAdjustExpireDate(depositF7, expireDate);
            Date adjustExpireDate = adjustPair.getLeft();
            AdjustMethodEnum adjustMethodEnum = adjustPair.getRight();

            // This branch is taken only when adjustment actually moved the date and the method is
            // not forward or ad_forward. Those cases, and unadjusted dates, fall through to the
            // plain expiry comparison below.
            if (expireDate.compareTo(adjustExpireDate) != 0 && (adjustMethodEnum != AdjustMethodEnum.forward && adjustMethodEnum != AdjustMethodEnum.ad_forward)) {
                //存款期限类型为定期  到期日调整法为向后一定期限或者向后最近一必须工作日 调整
                if (adjustMethodEnum == AdjustMethodEnum.backward || adjustMethodEnum == AdjustMethodEnum.ad_backward) {
                    // For backward adjustment, redemption before the adjusted date is early and
                    // earns demand interest over the whole span as total-period interest.
                    if (redeemDate.compareTo(adjustExpireDate) < 0) {//提前
                        //按活期计息
                        bizBill.setIntCalMethod(IntCalMethodEnum.totalcallint);
                        addElementForSet(set, startDate, demandRate);
                    } else if (redeemDate.compareTo(adjustExpireDate) >= 0 && redeemDate.compareTo(expireDate) <= 0) {//准时
                        // 继续判断计息方式
                        if (InterestTypeEnum.isFixed(intType)) {
                            addElementForSet(set, startDate, releaseBill.getBigDecimal(getBizPropName(entity, "interestrate")));
                        } else if (InterestTypeEnum.isFloat(intType)) {
                            set = getRateInfoWhenFloat(depositF7, startDate, bizBill.getEndDate());
                        }
                    } else {//逾期
                        // Past expiry, the contract-rate span stops at expiry; calOverDatePartInt
                        // later adds the rest at the demand rate.
                        bizBill.setEndDate(expireDate);
                        // 继续判断计息方式
                        if (InterestTypeEnum.isFixed(intType)) {
                            addElementForSet(set, startDate, releaseBill.getBigDecimal(getBizPropName(entity, "interestrate")));
                        } else if (InterestTypeEnum.isFloat(intType)) {
                            set = getRateInfoWhenFloat(depositF7, startDate, bizBill.getEndDate());
                        }
                    }
                }
            } else {//存款期限类型为定期（均包含正常、提前、逾期）
                // Example: with expiry on day D, redemption on day D-1 earns demand interest for
                // the whole holding as total-period interest. Redemption on day D or later caps
                // the end at D and applies the contract rate.
                if (redeemDate.compareTo(expireDate) < 0) {
                    //按活期计息
                    bizBill.setIntCalMethod(IntCalMethodEnum.totalcallint);
                    addElementForSet(set, startDate, demandRate);
                } else {
                    // 重置结束时间为到期日
                    bizBill.setEndDate(expireDate);
                    // 继续判断计息方式
                    if (InterestTypeEnum.isFixed(intType)) {
                        addElementForSet(set, startDate, releaseBill.getBigDecimal(getBizPropName(entity, "interestrate")));
                    } else if (InterestTypeEnum.isFloat(intType)) {
                        set = getRateInfoWhenFloat(depositF7, startDate, bizBill.getEndDate());
                    }
                }
            }
        }
        return set;
    }

    /**
     * 计算存款单利息的获取利率方法
     * @param depositBill 存款单bo
     * @param beginDate 开始时间
     * @param endDate 结束时间
     * @return 利率信息
     */
    private Set<RateInfo> getRateList(DynamicObject depositBill, Date beginDate, Date endDate) {
        // Deposit-bill rates: a fixed type gives one rate from the begin date, and a floating type
        // gives the reference-rate series. Any other type leaves the set empty.
        Set<RateInfo> set = new HashSet<>();
        String intType = depositBill.getString("interesttype");
        if (InterestTypeEnum.isFixed(intType)) {
            // 设置固定利率
            addElementForSet(set, beginDate, depositBill.getBigDecimal("interestrate"));
        } else if (InterestTypeEnum.isFloat(intType)) {
            // 设置浮动利率
            set = getRateInfoWhenFloat(depositBill, beginDate, endDate);
        }
        return set;
    }

    /**
     * 获取浮动利率期间的利率信息
     * @param deposit 存款单
     * @param beginDate 开始时间
     * @param endDate 结束时间
     * @return 浮动利率期间的利率信息
     */
    private Set<RateInfo> getRateInfoWhenFloat(DynamicObject deposit, Date beginDate, Date endDate) {
        // 以查询起止时间获取期间的参考利率
        String referRateNumber = Optional.ofNullable(deposit.getDynamicObject("referencerate")).map(rate -> rate.getString("number")).orElse("");
        // The reference rate is looked up by its number over the query range. A missing reference
        // or no quotes in range raises a business error.
        Map<Date, BigDecimal> rateDateVal = MarketDataServiceHelper.referRate(referRateNumber, beginDate, endDate);
        if (CollectionUtils.isEmpty(rateDateVal)) {
            throw refferRateNotExistException(referRateNumber, beginDate, endDate);
        }
        // 浮动利率计息只考虑参考利率+浮动点这种情况
        String rateSign = deposit.getString("ratesign");
        BigDecimal rateFloatPoint = deposit.getBigDecimal("ratefloatpoint");
        // The float point is divided by 100, rounded half-up to 6 places, and negated when the
        // sign is subtract. For example, 25 becomes 0.250000, and with subtract a 3.10 reference
        // rate gives 2.850000.
        BigDecimal rateFloat = rateFloatPoint.divide(new BigDecimal("100"), 6, RoundingMode.HALF_UP);
        if (RateSignEnum.SUBTRACT.getValue().equals(rateSign)){
            rateFloat = rateFloat.negate();
        }
        // 加上浮动点
        Set<RateInfo> rateSet = new HashSet<>(rateDateVal.size());
        for (Map.Entry<Date, BigDecimal> entry : rateDateVal.entrySet()) {
            RateInfo info = new RateInfo();
            // Each quote date becomes an effective date, so the rate changes on the days the
            // reference rate was quoted.
            info.setEffectiveDate(entry.getKey());
            info.setRate(entry.getValue().add(rateFloat));
            rateSet.add(info);
        }
        return rateSet;
    }

    /**
     * 参考利率为空的异常
     * @return KDBizException
     */
    private KDBizException refferRateNotExistException(){
        // Used when the deposit has no reference rate at all.
        return new KDBizException(ResManager.loadKDString("请维护基础资料应用下的参考利率数据。", "DepositHelper_1", "tmc-cim-common"));
    }

    /**
     * 参考利率为空的异常
     * @return KDBizException
     */
    private KDBizException refferRateNotExistException(String referRateNumber, Date beginDate, Date endDate){
        // With no reference number the generic message is used. Otherwise the message names the
        // rate and the range, with dates formatted yyyy/MM/dd.
        if (StringUtils.isEmpty(referRateNumber)) {
            return refferRateNotExistException();
        }else{
            return new KDBizException(String.format(ResManager.loadKDString("请在参考利率数据中录入%1$s在报价日期%2$s至%3$s的利率数据。", "DepositHelper_8", "tmc-cim-common"), referRateNumber, DateUtils.formatString(beginDate, "yyyy/MM/dd"), DateUtils.formatString(endDate, "yyyy/MM/dd")));
        }
    }

    /**
     * 给利率set设值
     * @param beginDate 开始日期
     * @param intRate 利率
     */
    private void addElementForSet(Set<RateInfo> set, Date beginDate, BigDecimal intRate) {
        // Each entry holds one rate and the date from which it applies.
        RateInfo rateInfo = new RateInfo();
        rateInfo.setEffectiveDate(beginDate);
        rateInfo.setRate(intRate);
        set.add(rateInfo);
    }

    /**
     * @param releaseBill 释放计息对象
     * @return 计息因子业务对象
     */
    private BizBillInfo getBizBill(DynamicObject releaseBill) {
        // Settings are applied in order and later ones win: the release type, then the product
        // model, then the Actual day-count override.
        BizBillInfo bizBill = new BizBillInfo();
        String currEntity = releaseBill.getDynamicObjectType().getName();
        String entity = "cim_deposit_apply".equals(currEntity) ? "cim_deposit_apply" : RELEASE_ENTITY;
        // 判断是否是到期释放
        String releaseType = releaseBill.getString(getBizPropName(entity, "releasetype"));
        // An expiry release starts with period interest; the product model or basis below may
        // still change that.
        if (StringUtils.equals(ReleaseTypeEnum.expire.getValue(), releaseType)) {
            // 到期释放按期计息
            bizBill.setIntCalMethod(IntCalMethodEnum.periodcallint);
        }
        DynamicObject depositF7 = releaseBill.getDynamicObject(getBizPropName(entity, "finbillno"));
        // 取产品要素中的舍入规则、计息方法和头尾计息规则
        DynamicObject productFactory = depositF7.getDynamicObject("productfactory");
        if (EmptyUtil.isNoEmpty(productFactory)) {
            // The full product model is reloaded from cache. Enum.valueOf throws if a stored rule
            // code matches no constant name.
            productFactory = TmcDataServiceHelper.loadSingleFromCache(productFactory.getPkValue(), "cim_investmodel");
            bizBill.setRound(RoundRuleEnum.valueOf(productFactory.getString("introundrule")));
            IntCalMethodEnum intCalMethod = IntCalMethodEnum.valueOf(productFactory.getString("intcalmethod"));
            bizBill.setIntCalMethod(intCalMethod);
            // 头尾计息规则
            String intheadtailrule = productFactory.getString("intheadtailrule");
            bizBill.setHtRule(IntHTRuleEnum.valueOf(intheadtailrule));
        }
        // 开始、结束时间
        Date beginDate = DepositHelper.getIntCalcStartDate(depositF7);
        bizBill.setBeginDate(beginDate);
        bizBill.setEndDate(releaseBill.getDate(getBizPropName(entity, "redeemdate")));
        // 计息天数算法
        bizBill.setBasis(BasisEnum.getEnum(depositF7.getString("basis")));
        // 设置本金
        bizBill.setLoanAmount(releaseBill.getBigDecimal(getBizPropName(entity, "amount")));
        // The bill's currency is read without a null check, so the currency field must be filled
        // on these bills.
        bizBill.setCurrencyId(releaseBill.getDynamicObject(getBizPropName(entity, "currency")).getLong("id"));
        // 计息天数算法为实际天数时，直接判定为到期计息
        if (bizBill.getBasis() == BasisEnum.Actual_365 || bizBill.getBasis() == BasisEnum.Actual_360) {
            bizBill.setIntCalMethod(IntCalMethodEnum.totalcallint);
        }
        return bizBill;
    }

    /**
     * 获取计息因子对象
     * @param depositBill 存款单对象
     * @param beginDate 开始时间
     * @param endDate 结束时间
     * @return 计息因子对象
     */
    private BizBillInfo getBizBill(DynamicObject depositBill, Date beginDate, Date endDate) {
        BizBillInfo bizBill = new BizBillInfo();
        // 定期产品按期计息
        String investType = Optional.ofNullable(depositBill.getDynamicObject("investvarieties")).map(invest -> invest.getString("investtype")).orElse("");
        if (InvestTypeEnum.isFixed(investType)) {
            // 按期限计息
            bizBill.setIntCalMethod(IntCalMethodEnum.periodcallint);

            // 若是定期产品，并且结束日期大于到期日，结束日期置为到期日
            Date expireDate = depositBill.getDate("expiredate");
            if (EmptyUtil.isNoEmpty(expireDate) && endDate.compareTo(expireDate) > 0) {
                endDate = expireDate;
            }
        }

        // 取产品要素中的舍入规则、计息方法和头尾计息规则
        String currEntity = depositBill.getDynamicObjectType().getName();
        // Apply bills skip the product model, use the DEP_30_360 basis and get no interest scheme
        // id.
        if (!"cim_deposit_apply".equals(currEntity)) {
            DynamicObject productFactory = depositBill.getDynamicObject("productfactory");
            if (EmptyUtil.isNoEmpty(productFactory)) {
                // 计息方法、头尾计息方法、舍入规则
                productFactory = TmcDataServiceHelper.loadSingleFromCache(productFactory.getPkValue(),"cim_investmodel",
                        "introundrule,intcalmethod,intheadtailrule");
                bizBill.setRound(RoundRuleEnum.valueOf(productFactory.getString("introundrule")));
                bizBill.setIntCalMethod(IntCalMethodEnum.valueOf(productFactory.getString("intcalmethod")));
                bizBill.setHtRule(IntHTRuleEnum.valueOf(productFactory.getString("intheadtailrule")));
            }
        }

        // 开始、结束时间
        bizBill.setBeginDate(beginDate);
        bizBill.setEndDate(endDate);
        // 计息天数算法
        BasisEnum basis = "cim_deposit_apply".equals(currEntity) ? BasisEnum.DEP_30_360 : BasisEnum.getEnum(depositBill.getString("basis"));
        bizBill.setBasis(basis);
        // 设置本金
        bizBill.setLoanAmount(depositBill.getBigDecimal("amount"));
        // 存款单的币种可以为空
        DynamicObject currency = depositBill.getDynamicObject("currency");
        if (EmptyUtil.isNoEmpty(currency)) {
            bizBill.setCurrencyId(currency.getLong("id"));
        } else {
            // With no currency the precision comes from no currency setting, so two decimal places
            // are set explicitly.
            bizBill.setScale(2);
        }

        // 计息天数算法为实际天数时，直接判定为到期计息
        if (bizBill.getBasis() == BasisEnum.Actual_365 || bizBill.getBasis() == BasisEnum.Actual_360) {
            // As in the release path, an Actual day count overrides any method set earlier.
            bizBill.setIntCalMethod(IntCalMethodEnum.totalcallint);
        }
        // 设置计息方案主键
        if (!"cim_deposit_apply".equals(currEntity)) {
            // The interest scheme id is set only when the deposit references a revenue project.
            Optional.ofNullable(depositBill.getDynamicObject("revenueproject")).ifPresent(project -> bizBill.setIntSchemeId(project.getLong("id")));
        }
        return bizBill;
    }

    /**
     * 利息值过大校验
     */
    private void validateIntMaxValue(IntBillInfo intBillInfo) {
        // A null or empty amount skips the check, and only amounts strictly greater than RATE_MAX
        // are rejected.
        BigDecimal rateAmt = intBillInfo.getAmount();
        if (EmptyUtil.isNoEmpty(rateAmt)) {
            if (rateAmt.compareTo(RATE_MAX) > 0) {
                throw new KDBizException(ResManager.loadKDString("测算未来收益值过大，请检查。", "DepositHelper_9", "tmc-cim-common"));
            }
        }
    }

    /**
     * Maps a generic field name to the bill's real field. An unknown entity or field gives null,
     * and the calls above pass that name straight to the bill.
     */
    private static String getBizPropName(String entity, String prop) {
        Map<String, String> bizPropMap = entityBizPropMap.get(entity);
        if (bizPropMap == null) {
            return null;
        }
        return bizPropMap.get(prop);
    }
}
