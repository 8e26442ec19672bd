/*
 * Computes interest for cash-management wealth subscription bills, either one bill, a list sharing
 * one date range, or a batch of per-bill date ranges. The first two forms delegate to the
 * FinSubscribeCalcIntService engine. The per-request batch loads the bills through
 * FinSubscribeCalcIntHelper and gathers their redeem bills dated on or before each bill's end
 * date. It turns those into plan entries and hands each bill with its entries to the engine.
 * Results are keyed by bill id, and ids whose bill does not load get a zero-amount result.
 */
package kd.tmc.cim.mservice.interest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.cim.common.service.finsubscribe.FinSubscribeCalcIntHelper;
import kd.tmc.cim.common.service.finsubscribe.FinSubscribeCalcIntService;
import kd.tmc.cim.mservice.api.BatchCalcBillIntReq;
import kd.tmc.cim.mservice.api.CalcBillIntReq;
import kd.tmc.cim.mservice.api.CalcFinsubIntService;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.model.interest.PlanCallResult;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @ClassName CalcFinsubIntServiceImpl
 * @Description 实现计算现金管理理财认购单（定期、日息、协议）利息微服务接口
 **/
public class CalcFinsubIntServiceImpl implements CalcFinsubIntService {

    /**
     * 现金管理理财计息算法引擎服务
     **/
    public static final FinSubscribeCalcIntService finSubscribeCalcIntService = new FinSubscribeCalcIntService();

    @Override
    public IntBillInfo calcFinsubInt(Long finsubId, Date beginDate, Date endDate) {
        return finSubscribeCalcIntService.calcFinSubBillInt(finsubId, beginDate, endDate);
    }

    @Override
    public Map<Long, IntBillInfo> batchCalcFinsubInt(List<Long> finsubIds, Date beginDate, Date endDate) {
        return finSubscribeCalcIntService.batchCalcFinSubBillInt(finsubIds, beginDate, endDate);
    }

    @Override
    public Map<Long, IntBillInfo> batchCalcFinsubInt(BatchCalcBillIntReq request) {
        // Results keyed by subscription bill id; with no requests this map is returned empty.
        Map<Long, IntBillInfo> intBillMap = new HashMap<>(8);
        List<CalcBillIntReq> requests = request.getRequests();
        if (EmptyUtil.isEmpty(requests)) {
            return intBillMap;
        }

        // requestMap: key=理财单id，value=计息请求
        Map<Long, CalcBillIntReq> requestMap = requests.stream()
                .collect(Collectors.toMap(CalcBillIntReq::getBillId, r -> r, (r1, r2) -> r2));
        // Repeated ids collapse so each bill is fetched once, the later request winning.
        List<Long> finBillIds = new ArrayList<>(requestMap.keySet());
        // 获取对应理财认购单据
        List<DynamicObject> finBills = FinSubscribeCalcIntHelper.getFinSubBills(finBillIds);
        // Keyed by the Long id of each loaded bill, matching the Long request ids used for lookup
        // below.
        Map<Object, DynamicObject> finBillMap = finBills.stream().collect(Collectors.toMap(f -> f.getLong("id"), f -> f));

        // 获取所有相关到期返还单据
        Map<Long, List<PlanCallResult>> repayMap = this.getAllRepayPlanMap(new ArrayList<>(finBillMap.values()), requests);
        // Iterates every request, so a repeated id is recalculated and its last result kept.
        for (CalcBillIntReq intReq : requests) {
            Long finBillId = intReq.getBillId();
            DynamicObject finBill = finBillMap.get(finBillId);
            if (finBill == null) {
                intBillMap.put(finBillId, this.buildEmptyIntBill());
                continue;
            }
            // 获取实际回款计划
            List<PlanCallResult> repayList = repayMap.get(finBillId);
            // 调用计息引擎计算利息
            IntBillInfo billInfo = finSubscribeCalcIntService.calcFinSubBillInt(
                    finBill, intReq.getBeginDate(), intReq.getEndDate(), repayList);
            // The engine's result is stored as returned, with no principal fallback of the kind
            // the deposit service builds.
            intBillMap.put(finBillId, billInfo);
        }

        return intBillMap;
    }

    private IntBillInfo buildEmptyIntBill() {
        IntBillInfo intBillInfo = new IntBillInfo();
        intBillInfo.setAmount(BigDecimal.ZERO);
        return intBillInfo;
    }

    /**
     * @Description 获取所有相关到期返还单据
     * @Param [finBills, requests]
     * @Return java.util.Map<java.lang.Long,java.util.List<kd.tmc.fbp.common.model.interest.PlanCallResult>>
     */
    private Map<Long, List<PlanCallResult>> getAllRepayPlanMap(List<DynamicObject> finBills, List<CalcBillIntReq> requests) {
        // A redeem bill is kept only when its redeem date is on or before the end date requested
        // for its subscription bill, using the later request's date for repeated ids.
        Map<Long, List<PlanCallResult>> result = new HashMap<>(8);

        // 获取认购单相关的到期返还单数据集
        DynamicObjectCollection redeemBills = FinSubscribeCalcIntHelper.getRedeemBills(finBills);
        // 理财单id => 计息结束日期
        Map<Long, Date> idMap = requests.stream().collect(
                Collectors.toMap(CalcBillIntReq::getBillId, CalcBillIntReq::getEndDate, (d1, d2) -> d2));
        // finBillId=>List<cim_redeem>
        Map<Long, List<DynamicObject>> redeemBillMap = redeemBills.stream()
                .filter(r -> r.getDate("redeemdate").compareTo(idMap.get(r.getLong("finbillno"))) <= 0)
                .collect(Collectors.groupingBy(r -> r.getLong("finbillno")));
        // 批量获取返回Map<单Id，到期赎回生成的计划回款对象集合List<PlanCallResult>>
        for (DynamicObject finBill : finBills) {
            long finBillId = finBill.getLong("id");
            List<DynamicObject> redeemBillList = redeemBillMap.get(finBillId);
            // Bills with no qualifying redeem bill get no entry at all, which is why the caller
            // can see null.
            if (EmptyUtil.isNoEmpty(redeemBillList)) {
                result.put(finBillId, FinSubscribeCalcIntHelper.getPlanCallResultsForReport(redeemBillList));
            }
        }
        return result;
    }

}
