/*
 * Loads subscription bills of entity cim_finsubscribe and derives the inputs that interest
 * calculation needs: principal, start dates, rate adjustments and a repayment plan built from
 * redemption bills. Redemption bills for a list of bills are fetched in one query, grouped by
 * finbillno and turned into PlanCallResult entries, and the single-bill and report variants reuse
 * that query. Rates come from the rateadjust_entry rows of the bill itself.
 */
package kd.tmc.cim.common.service.finsubscribe;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.BebankStatusEnum;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.PlanCallResult;
import kd.tmc.fbp.common.model.interest.RateInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class FinSubscribeCalcIntHelper {

    /**
     * finbillno links a redemption back to its subscription bill and is used for grouping; the
     * other three fields fill each plan entry.
     */
    private final static String SELECT_FIELDS = "finbillno,isrevenue,redeemdate,amount";

    public static DynamicObject getFinSubBill(Long finBillId) {
        return TmcDataServiceHelper.loadSingle(finBillId, CimEntityEnum.cim_finsubscribe.getValue());
    }

    public static List<DynamicObject> getFinSubBills(List<Long> finBillIds) {
        // Bills are loaded by primary key in one call, and the returned list is a fixed-size view
        // of the loaded array, so callers cannot add or remove entries.
        DynamicObject[] bills =
                TmcDataServiceHelper.load(finBillIds.toArray(),
                        MetadataServiceHelper.getDataEntityType(CimEntityEnum.cim_finsubscribe.getValue()));
        return Arrays.asList(bills);
    }

    /**
     * The bill's amount field is used as is; redemptions reach the calculation separately through
     * the repayment plan list.
     */
    public static BigDecimal getIntCallPrinciple(DynamicObject finBill) {
        return finBill.getBigDecimal("amount");
    }

    public static Date getIntBeginDate(DynamicObject finBill) {
        // When endinstdate is set, interest resumes the day after it, so an endinstdate on the
        // 10th gives a begin date of the 11th; otherwise the start depends on the redeem way.
        Date beginDate = getStartIntDate(finBill);
        Date lastIntDate = finBill.getDate("endinstdate");
        if (EmptyUtil.isNoEmpty(lastIntDate)) {
            beginDate = DateUtils.getNextDay(lastIntDate, 1);
        }
        return beginDate;
    }

    public static Date getStartIntDate(DynamicObject finBill) {
        String redeemWay = finBill.getString("redeemway");
        // 赎回方式分股份赎回和金额赎回，如果是股份赎回，起始计息日是起息日
        if (RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)) {
            return finBill.getDate("valuedate");
        }
        // 否则就是计息起始日
        return finBill.getDate("intdate");
    }

    /**
     * 所有还本计划
     */
    public static List<PlanCallResult> getAllRepayPlanList(DynamicObject finBill) {
        // The map holds exactly one key, the bill's id, and getAllRepayPlanMap always puts an
        // entry for it, so next() returns that bill's list, which is empty when no redemption
        // matched.
        Map<Long, List<PlanCallResult>> planListMap = getAllRepayPlanMap(Collections.singletonList(finBill));
        return planListMap.values().iterator().next();
    }

    /**
     * 报表专用-所有还本计划
     */
    public static List<PlanCallResult> getAllRepayPlanListForReport(DynamicObject finBill, Date endDate) {
        DynamicObjectCollection redeemBills = getRedeemBills(Collections.singletonList(finBill));
        // Only redemptions dated on or before endDate are kept; the comparison is inclusive, so a
        // redemption on endDate itself still counts.
        List<DynamicObject> redeemList = redeemBills.stream()
                .filter(r -> r.getDate("redeemdate").compareTo(endDate) <= 0)
                .collect(Collectors.toList());
        // Report entries always get payInt false, whatever isrevenue holds on the redemption.
        return getPlanCallResultsForReport(redeemList);
    }

    public static Map<Long, List<PlanCallResult>> getAllRepayPlanMap(List<DynamicObject> finBills) {
        Map<Long, List<PlanCallResult>> result = new HashMap<>(8);
        DynamicObjectCollection redeemBills = getRedeemBills(finBills);
        Map<Long, List<DynamicObject>> redeemBillMap = redeemBills.stream()
                .collect(Collectors.groupingBy(r -> r.getLong("finbillno")));
        // Every input bill gets a key, so looking up a loaded bill's id in this map never returns
        // null.
        for (DynamicObject finBill : finBills) {
            long finBillId = finBill.getLong("id");
            List<DynamicObject> redeemBillList = redeemBillMap.get(finBillId);
            if (redeemBillList == null) {
                redeemBillList = Collections.emptyList();
            }
            result.put(finBillId, getPlanCallResults(redeemBillList));
        }
        return result;
    }

    public static List<PlanCallResult> getPlanCallResults(List<DynamicObject> redeemBills) {
        // Entries keep the query's order; the calculation service sorts them by date later.
        List<PlanCallResult> repayPlanList = new ArrayList<>(redeemBills.size());
        for (DynamicObject redeemBill : redeemBills) {
            PlanCallResult info = new PlanCallResult();
            info.setPayInt(redeemBill.getBoolean("isrevenue"));
            info.setBizDate(redeemBill.getDate("redeemdate"));
            info.setPrinciple(redeemBill.getBigDecimal("amount"));
            repayPlanList.add(info);
        }
        return repayPlanList;
    }

    public static List<PlanCallResult> getPlanCallResultsForReport(List<DynamicObject> redeemBills) {
        List<PlanCallResult> repayPlanList = new ArrayList<>(redeemBills.size());
        for (DynamicObject redeemBill : redeemBills) {
            PlanCallResult info = new PlanCallResult();
            info.setPayInt(false);
            info.setBizDate(redeemBill.getDate("redeemdate"));
            info.setPrinciple(redeemBill.getBigDecimal("amount"));
            repayPlanList.add(info);
        }
        return repayPlanList;
    }

    private static String getTradeChannel(String tradeChannel) {
        return TradeChannelEnum.isOnLine(tradeChannel) ? TradeChannelEnum.ONLINE.getValue() :
                TradeChannelEnum.OFFLINE.getValue();
    }

    public static DynamicObjectCollection getRedeemBills(List<DynamicObject> finBills) {
        List<Long> finBillIds = finBills.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
        // A redemption must belong to one of the given bills and be audited; in addition, online
        // redemptions need bebankstatus TS, while a redemption whose tradechannel is not online
        // passes on audit status alone.
        QFilter filter = new QFilter("finbillno", "in", finBillIds);
        filter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        QFilter online = new QFilter("tradechannel", "=", TradeChannelEnum.ONLINE.getValue());
        online.and(new QFilter("bebankstatus", "=", BebankStatusEnum.TS.getValue()));
        QFilter tradeChannel =
                online.or(new QFilter("tradechannel", "!=", TradeChannelEnum.ONLINE.getValue()));
        filter.and(tradeChannel);
        return QueryServiceHelper.query(CimEntityEnum.cim_redeem.getValue(), SELECT_FIELDS, filter.toArray());
    }

    public static Set<RateInfo> getRateList(DynamicObject finBill) {
        Set<RateInfo> rateList = new HashSet<>();
        // Each rate adjustment row becomes one RateInfo holding its effective date and annual
        // rate; the set is unordered, so consumers must not rely on iteration order.
        DynamicObjectCollection rates = finBill.getDynamicObjectCollection("rateadjust_entry");
        for (DynamicObject rate : rates) {
            RateInfo info = new RateInfo();
            info.setEffectiveDate(rate.getDate("ra_effectdate"));
            info.setRate(rate.getBigDecimal("ra_yearrate"));
            rateList.add(info);
        }
        return rateList;
    }

}
