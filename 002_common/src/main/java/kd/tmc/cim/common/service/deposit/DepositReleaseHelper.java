/*
 * Turns a deposit's release bills (entity cim_release, linked by finbillno) into PlanCallResult
 * entries that carry the date, the principal and the isrevenue flag as payInt. The single-bill
 * path chooses its status filter from the deposit's trade channel, and on initial bills it falls
 * back to the hand-entered redemption. The batch path reads only audited releases and groups them
 * by deposit id.
 */
package kd.tmc.cim.common.service.deposit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.BebankStatusEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.model.interest.PlanCallResult;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DepositReleaseHelper {

    /**
     * Both queries read these four columns; finbillno is needed for grouping in the batch path,
     * and the others feed the PlanCallResult setters.
     */
    private static final String SELECT_FIELDS = "finbillno,isrevenue,redeemdate,amount";

    /**
     * 所有释放计划
     */
    public static List<PlanCallResult> getAllReleasePlanList(DynamicObject depositBill) {
        List<PlanCallResult> releasePlanList = new ArrayList<>(10);
        DynamicObjectCollection releaseBills = getReleaseBills(depositBill);
        for (DynamicObject releaseBill : releaseBills) {
            PlanCallResult info = new PlanCallResult();
            info.setPayInt(releaseBill.getBoolean("isrevenue"));
            info.setBizDate(releaseBill.getDate("redeemdate"));
            info.setPrinciple(releaseBill.getBigDecimal("amount"));
            releasePlanList.add(info);
        }
        // The fallback applies only when no release bill matched, the deposit is flagged isinit
        // and both handredeemamt and handlastredeemdate are set. It then yields exactly one entry
        // with payInt false, so an initial bill with an amount of 500 and a last redeem date gives
        // one plan of 500 on that date.
        BigDecimal redeemAmount = depositBill.getBigDecimal("handredeemamt");
        if (EmptyUtil.isEmpty(releasePlanList) && depositBill.getBoolean("isinit")
                && !EmptyUtil.isAnyoneEmpty(redeemAmount, depositBill.getDate("handlastredeemdate"))) {
            PlanCallResult info = new PlanCallResult();
            info.setPayInt(false);
            info.setBizDate(depositBill.getDate("handlastredeemdate"));
            info.setPrinciple(redeemAmount);
            releasePlanList.add(info);
        }
        return releasePlanList;
    }

    public static Map<Long, List<PlanCallResult>> getAllReleaseList(List<Long> depositIds) {
        Map<Long, List<PlanCallResult>> planMap = new HashMap<>(8);
        DynamicObjectCollection repayBills = getAuditReleaseBills(depositIds);
        // Grouping by finbillno lets each requested id find its releases in one pass; ids with no
        // release are not keys in this map.
        Map<Long, List<DynamicObject>> releaseMap = repayBills.stream()
                .collect(Collectors.groupingBy(r -> r.getLong("finbillno")));
        for (Long depositId : depositIds) {
            List<DynamicObject> releaseBills = releaseMap.get(depositId);
            List<PlanCallResult> repayPlanList;
            if (releaseBills != null) {
                repayPlanList = new ArrayList<>(releaseBills.size());
                for (DynamicObject releaseBill : releaseBills) {
                    PlanCallResult info = new PlanCallResult();
                    info.setBizDate(releaseBill.getDate("redeemdate"));
                    info.setPrinciple(releaseBill.getBigDecimal("amount"));
                    info.setPayInt(releaseBill.getBoolean("isrevenue"));
                    repayPlanList.add(info);
                }
            } else {
                // Ids with no audited release still get an entry, an immutable empty list, so
                // callers can rely on every requested id being a key.
                repayPlanList = Collections.emptyList();
            }
            planMap.put(depositId, repayPlanList);
        }
        return planMap;
    }

    private static DynamicObjectCollection getAuditReleaseBills(List<Long> depositIds) {
        // Unlike getReleaseBills, the batch query ignores trade channel and requires audit status
        // for every deposit.
        QFilter filter = new QFilter("finbillno", "in", depositIds)
                .and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        return QueryServiceHelper.query("cim_release", SELECT_FIELDS, filter.toArray());
    }

    private static DynamicObjectCollection getReleaseBills(DynamicObject depositBill) {
        QFilter filter = new QFilter("finbillno", "=", depositBill.getLong("id"));
        // Deposits that are not online need audited release bills, while online ones are matched
        // by bebankstatus TS instead of billstatus.
        if (!TradeChannelEnum.ONLINE.getValue().equals(depositBill.getString("tradechannel"))) {
            filter = filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        } else {
            filter = filter.and(new QFilter("bebankstatus", "=", BebankStatusEnum.TS.getValue()));
        }
        return QueryServiceHelper.query("cim_release", SELECT_FIELDS, filter.toArray());
    }

}
