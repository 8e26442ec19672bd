/*
 * Computes interest for fixed deposit bills in three ways: one bill, a list of bills sharing one
 * date range, or a batch where each bill has its own begin and end date. The first two forms hand
 * straight to the shared DepositCalcIntService engine. The per-request batch first loads the
 * deposits from cache. It then builds, per deposit, a list of audited principal returns dated on
 * or before that deposit's end date. Each deposit goes to the engine's report calculation with its
 * list, and the results come back keyed by deposit id.
 */
package kd.tmc.cim.mservice.interest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.service.deposit.DepositCalcIntService;
import kd.tmc.cim.mservice.api.BatchCalcBillIntReq;
import kd.tmc.cim.mservice.api.CalcBillIntReq;
import kd.tmc.cim.mservice.api.CalcDepositIntService;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.model.interest.PlanCallResult;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CalcDepositIntServiceImpl implements CalcDepositIntService {

    /**
     * 计息算法引擎服务
     */
    private static final DepositCalcIntService depositCalcIntService = new DepositCalcIntService();

    @Override
    public IntBillInfo calcDepositInt(Long depositId, Date beginDate, Date endDate) {
        return depositCalcIntService.calcDepositBillInt(depositId, beginDate, endDate);
    }

    @Override
    public Map<Long, IntBillInfo> batchCalcDepositInt(List<Long> depositIds, Date beginDate, Date endDate) {
        return depositCalcIntService.calcDepositBillInt(depositIds, beginDate, endDate);
    }

    @Override
    public Map<Long, IntBillInfo> batchCalcDepositInt(BatchCalcBillIntReq request) {
        // Results keyed by deposit id; with no requests this map is returned empty.
        Map<Long, IntBillInfo> intBillMap = new HashMap<>(8);
        List<CalcBillIntReq> requests = request.getRequests();
        if (EmptyUtil.isEmpty(requests)) {
            return intBillMap;
        }

        // requestMap: key=定存单id，value=计息请求
        Map<Long, CalcBillIntReq> requestMap = requests.stream()
                .collect(Collectors.toMap(CalcBillIntReq::getBillId, r -> r, (r1, r2) -> r2));
        // Repeated bill ids collapse to one key, the later request winning, so each deposit is
        // loaded and queried only once.
        List<Long> depositIds = new ArrayList<>(requestMap.keySet());
        // Ids missing from this result are handled per request below with a zero-amount interest
        // bill.
        Map<Object, DynamicObject> depositMap = TmcDataServiceHelper.loadFromCache(depositIds.toArray(), "cim_deposit");

        // 获取所有相关到期返还单据（定存单id => 到期返还单据集合）
        Map<Long, List<PlanCallResult>> repayMap = this.buildPlanCallResultList(requests);
        // Loops over the original list rather than the map, so a repeated bill id is calculated
        // again and its last result overwrites the earlier one.
        for (CalcBillIntReq intReq : requests) {
            Long depositId = intReq.getBillId();
            DynamicObject depositBill = depositMap.get(depositId);
            // Deposit not found: it gets zero interest and no detail lines instead of an engine
            // call.
            if (depositBill == null) {
                intBillMap.put(depositId, this.buildEmptyIntBill());
                continue;
            }

            // 获取定存单所有相关到期返还单据
            List<PlanCallResult> repayList = repayMap.get(depositId);
            // 调用计息引擎计算利息
            IntBillInfo billInfo = depositCalcIntService.
                    calcDepositBillIntForReport(depositBill, intReq.getBeginDate(), intReq.getEndDate(), repayList);
            // When the engine returns nothing, the bill still reports its remaining principal with
            // zero interest. Example: amount 1000 with returns of 300 and 200 both dated on or
            // before this request's end date gives a single detail with principal 500.
            if (billInfo == null) {
                // 返回空的计息对象，但本金按照单据真实的本金赋值
                billInfo = new IntBillInfo();
                billInfo.setAmount(BigDecimal.ZERO);
                IntBillDetailInfo detailInfo = new IntBillDetailInfo();
                // 本金
                BigDecimal principle = depositBill.getBigDecimal("amount");
                if (EmptyUtil.isNoEmpty(repayList)) {
                    // Only returns up to this request's own end date are subtracted; the list was
                    // prefiltered with the last end date given for the id, which can differ when
                    // ids repeat.
                    BigDecimal releaseAmount = repayList.stream()
                            .filter(r -> r.getBizDate().compareTo(intReq.getEndDate()) <= 0)
                            .map(PlanCallResult::getPrinciple).reduce(BigDecimal.ZERO, BigDecimal::add);
                    principle = principle.subtract(releaseAmount);
                }
                detailInfo.setPrinciple(principle);
                billInfo.setDetails(Collections.singletonList(detailInfo));
            }
            intBillMap.put(depositId, billInfo);
        }

        return intBillMap;
    }

    /**
     * Placeholder for deposits that could not be loaded: amount zero, details left unset.
     */
    private IntBillInfo buildEmptyIntBill() {
        IntBillInfo intBillInfo = new IntBillInfo();
        intBillInfo.setAmount(BigDecimal.ZERO);
        return intBillInfo;
    }

    /**
     * @Description 构建到期返还还款计划信息结果
     * @Param [requests]
     * @Return java.util.Map<java.lang.Long,java.util.List<kd.tmc.fbp.common.model.interest.PlanCallResult>>
     */
    private Map<Long, List<PlanCallResult>> buildPlanCallResultList(List<CalcBillIntReq> requests) {
        // For two requests with the same bill id, the later request's end date is kept, like the
        // requestMap in the caller.
        Map<Long, List<PlanCallResult>> planMap = new HashMap<>(requests.size());
        // 获取定存单id => 计息结束时间
        Map<Long, Date> depositIdMap = requests.stream().collect(
                Collectors.toMap(r -> r.getBillId(), r -> r.getEndDate(), (d1, d2) -> d2));

        // Reads only audited return bills of the requested deposits, where finbillno holds the
        // deposit id.
        QFilter filter = new QFilter("finbillno", "in", depositIdMap.keySet()).
                and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        // 过滤掉未审批的银企单据的到期返还单
        QFilter online = new QFilter("tradechannel", "=", TradeChannelEnum.ONLINE.getValue());
        // Online returns count only with bank status TS; returns from any other trade channel
        // count whatever their bank status.
        online.and(new QFilter("bebankstatus", "=", BeBillStatusEnum.TS.getValue()));
        QFilter tradeChannel = online.or(new QFilter("tradechannel", "!=", TradeChannelEnum.ONLINE.getValue()));
        filter.and(tradeChannel);
        DynamicObjectCollection releaseCols = QueryServiceHelper.query("cim_release",
                "finbillno,isrevenue,redeemdate,amount", filter.toArray());
        // 获取日期范围内所有到期返还单
        Map<Long, List<DynamicObject>> releaseMap = releaseCols.stream()
                .filter(r -> r.getDate("redeemdate").compareTo(depositIdMap.get(r.getLong("finbillno"))) <= 0)
                .collect(Collectors.groupingBy(r -> r.getLong("finbillno")));

        // Every requested id gets an entry, an empty list when none of its returns fall on or
        // before its end date, so the caller's lookup never yields null for a requested id.
        for (Long depositId : depositIdMap.keySet()) {
            List<DynamicObject> releaseBills = releaseMap.get(depositId);
            List<PlanCallResult> repayPlanList;
            if (releaseBills != null) {
                repayPlanList = new ArrayList<>(releaseBills.size());
                for (DynamicObject releaseBill : releaseBills) {
                    PlanCallResult info = new PlanCallResult();
                    info.setBizDate(releaseBill.getDate("redeemdate"));
                    info.setPrinciple(releaseBill.getBigDecimal("amount"));
                    // Each return becomes a principal-only plan entry dated at its redeem date,
                    // with no interest paid.
                    info.setPayInt(false);
                    repayPlanList.add(info);
                }
            } else {
                repayPlanList = Collections.emptyList();
            }
            planMap.put(depositId, repayPlanList);
        }

        return planMap;
    }

}
