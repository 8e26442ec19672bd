/*
 * Gives static entry points for financial subscription income work: interest and plan calculation
 * are handed to two service instances and a helper, detail results are written into an entry
 * collection, and an actual yield rate is derived from those entry rows. addDetail writes the
 * finamount, days, erevenueamount and convertdays fields that calcRealRate later reads, so the
 * rate can be computed on rows that addDetail filled.
 */
package kd.tmc.cim.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cim.common.service.finsubscribe.FinSubscribeCalcIntHelper;
import kd.tmc.cim.common.service.finsubscribe.FinSubscribeCalcIntService;
import kd.tmc.cim.common.service.finsubscribe.FinSubscribeIntPlanService;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.model.interest.PlanCallResult;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class RevenueCalcHelper {

	/**
	 * Upper bound of 10^13 for the yield returned by calcRealRate; a larger result raises a
	 * business exception instead of being returned.
	 */
	public static final BigDecimal RATE_MAX = BigDecimal.valueOf(Math.pow(10, 13));
	private static final Log LOG = LogFactory.getLog(RevenueCalcHelper.class);
    /**
     * One service instance shared by every static call in this helper; it is public, so callers
     * can also use it directly.
     */
    public static final FinSubscribeCalcIntService finSubscribeCalcIntService = new FinSubscribeCalcIntService();
    private static final FinSubscribeIntPlanService finSubscribeIntPlanService = new FinSubscribeIntPlanService();


    public static IntBillInfo callInt(Long sourcebillid, Date beginDate, Date endDate){
        return finSubscribeCalcIntService.calcFinSubBillInt(sourcebillid, beginDate, endDate);
    }

    public static IntBillInfo callIntForReport(Long sourcebillid, Date beginDate, Date endDate){
        return finSubscribeCalcIntService.calcFinSubBillIntForReport(sourcebillid, beginDate, endDate);
    }

    /**
     * Takes an end date and a repayment amount, whereas the other callInt overload takes a begin
     * and end date.
     */
    public static IntBillInfo callInt(Long sourcebillid, Date endDate, BigDecimal repayAmt){
        return finSubscribeCalcIntService.calcFinSubBillInt(sourcebillid, endDate, repayAmt);
    }


    public static Pair<BigDecimal, List<IntBillInfo>> callIntPlan(DynamicObject finBill){
        // Passes null as the pre-interest flag, which leaves that choice to the plan service.
        return callIntPlanByPreInt(finBill, null);
    }

    public static Pair<BigDecimal, List<IntBillInfo>> callIntPlanByPreInt(DynamicObject finBill, Boolean isPreInt){
        return finSubscribeIntPlanService.callIntPlanByPreInt(finBill, isPreInt);
    }

    public static Pair<BigDecimal, List<IntBillInfo>> callIntPlanByPreInt(DynamicObject finBill, Boolean isPreInt, List<PlanCallResult> repayPlanList){
        return finSubscribeIntPlanService.callIntPlanByPreInt(finBill, isPreInt, repayPlanList);
    }

    public static Pair<BigDecimal, List<IntBillInfo>> callIntPlanByHand(DynamicObject finBill, List<PlanCallResult> intPlanList){
        return finSubscribeIntPlanService.callIntPlanByHand(finBill, intPlanList);
    }

    /**
     * 计算起息日
     */
    public static Date getStartIntDate(DynamicObject finBill){
        return FinSubscribeCalcIntHelper.getStartIntDate(finBill);
    }

    /**
     * 计算利息起算日
     */
    public static Date getIntBeginDate(DynamicObject finBill){
        return FinSubscribeCalcIntHelper.getIntBeginDate(finBill);
    }


    /**
     * @Description 保存收益明细
     */
    public static void addDetail(DynamicObjectCollection intDetails, List<IntBillDetailInfo> details){
        // Clears the collection first, so it ends up holding only the given details, numbered from
        // 1 in list order on every call.
        intDetails.clear();
        int seq = 1;
        for (IntBillDetailInfo detail : details) {
            DynamicObject intDetail = intDetails.addNew();
            Date inststartdate = detail.getBeginDate();
            Date instenddate = detail.getEndDate();
            int instdays = detail.getDays();
            BigDecimal instprincipalamt = detail.getPrinciple();
            BigDecimal rate = detail.getRate();
            int ratetrandays = detail.getBasisDay();
            BigDecimal instamt = detail.getAmount();

            intDetail.set("seq", seq++);
            intDetail.set("startdate", inststartdate);
            intDetail.set("enddate", instenddate);
            intDetail.set("days", instdays);
            intDetail.set("finamount", instprincipalamt);
            // The detail's rate is stored in eplanrevenue and its day basis in convertdays;
            // calcRealRate reads these same field names.
            intDetail.set("eplanrevenue", rate);
            intDetail.set("convertdays", ratetrandays);
            intDetail.set("erevenueamount", instamt);
        }
    }

    /**
     * 根据付息调整规则更新结息日
     */
    public static List<PlanCallResult> updateBizDateByPayIntAdjustRule(DynamicObject loanBill, List<PlanCallResult> callResults){
        return finSubscribeIntPlanService.updateBizDateByPayIntAdjustRule(loanBill, callResults);
    }


    /**
     * 计算实际收益率
     */
    public static BigDecimal calcRealRate(DynamicObjectCollection rows, BigDecimal revenueAmt){
        // Makes a first pass to build the totals, because each row's share in the second pass
        // needs both the planned revenue total and the principal total.
        BigDecimal totalPlanAmt = BigDecimal.ZERO;
        BigDecimal totalFinAmt = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            totalPlanAmt = totalPlanAmt.add(row.getBigDecimal("erevenueamount"));
            totalFinAmt = totalFinAmt.add(row.getBigDecimal("finamount"));
        }
        List<BigDecimal> realRateList = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            BigDecimal dividedAmt = row.getBigDecimal("finamount").multiply(new BigDecimal(row.getInt("days"))).multiply(totalPlanAmt);
            // If EmptyUtil treats the product as empty, the whole method returns zero and skips
            // the divisions.
            if(EmptyUtil.isEmpty(dividedAmt)) {
            	return BigDecimal.ZERO;
            }
            // Splits the actual revenue by the row's share of planned revenue and annualizes it
            // with basis/days, rounding half up to 10 places (mode 4). Example: revenueAmt 120,
            // one row with plan 100, finamount 10000, days 180 and convertdays 360 gives
            // 120*100*360/(10000*180*100) = 0.024.
            BigDecimal realRatePerRow = revenueAmt.multiply(row.getBigDecimal("erevenueamount")).multiply(new BigDecimal(row.getInt("convertdays"))).divide(dividedAmt, 10, 4);
            // Weights the row rate by its share of total principal and turns it into a percentage;
            // continuing the example, 0.024*10000*100/10000 = 2.4.
            BigDecimal perRate = realRatePerRow.multiply(row.getBigDecimal("finamount")).multiply(new BigDecimal("100")).divide(totalFinAmt, 10, 4);
            realRateList.add(perRate);
        }
        // Sums the per-row percentages; with no rows the result is zero.
        BigDecimal realRate = realRateList.stream().reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
        validateIntMaxValue(realRate);
        return realRate;
    }
    private static void validateIntMaxValue(BigDecimal amount) {
		// Only a value strictly above RATE_MAX fails, and the value is logged before the exception
		// is thrown.
		if(amount.compareTo(RATE_MAX)>0) {
			LOG.info("实际收益率值:{}",amount);
			throw new KDBizException(ResManager.loadKDString("实际收益率值过大，请检查。", "RevenueCalcHelper_1", "tmc-cim-common", new Object[0]));
		}
	}
}
