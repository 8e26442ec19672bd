/*
 * Rebuilds the revenue plan entry ("revenue_entry") of a deposit bill and keeps its "planamount",
 * "lastrevenuedate" and "endpreinstdate" fields in step. resetRevenueProjectEntry first reads any
 * hand-maintained plan dates. It then clears the entry and refills it with DONE rows copied from
 * audited revenue bills, followed by NOTDO rows. Those rows are computed per plan date through
 * calcDepositBillIntWithRevProject and genIntPlan and written by setRevenueEntry.
 * fillRevenueProjectEntry instead builds the entry from a given start date, using only the revenue
 * scheme. All per-period interest comes from the shared static DepositCalcIntService.
 */
package kd.tmc.cim.common.service.deposit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.enums.PreIntOperateTypeEnum;
import kd.tmc.cim.common.enums.ProfitCycleEnum;
import kd.tmc.cim.common.enums.RevenueSortEnum;
import kd.tmc.cim.common.enums.RevenueStatEnum;
import kd.tmc.cim.common.enums.WriteOffStatusEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.common.helper.RevenueCalcHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.IntHTRuleEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.enums.RepaySchemeEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.model.interest.PlanCallResult;
import kd.tmc.fbp.common.model.interest.RepayPlanCallRequest;
import kd.tmc.fbp.common.model.interest.RepaySchemeInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.ListUtils;
import kd.tmc.fbp.service.factory.PlanCallStragetyFactory;

/**
 * Holds no instance state; every method works on the DynamicObject passed in and mutates it in
 * place.
 */
public class DepositIntPlanService {

    /**
     * One calculator instance shared by all DepositIntPlanService objects; genIntPlan calls it
     * once per plan date.
     */
    public static final DepositCalcIntService depositCalcIntService = new DepositCalcIntService();

    /**
     * 收益项目变更：汇总已实施,重新生成未实施
     *
     * @param depositBill 存款单
     */
    public void resetRevenueProjectEntry(DynamicObject depositBill) {
        //获取手工维护的收益计划日期
        List<PlanCallResult> intPlanList = buildIntPlanList(depositBill);
        // The manual dates are read into intPlanList before this clear, because buildIntPlanList
        // reads them from the very rows being cleared.
        DynamicObjectCollection revenueEntry = depositBill.getDynamicObjectCollection("revenue_entry");
        revenueEntry.clear();
        //合并已处理部分、未处理部分
        dealRevenueDonePart(depositBill, "");
        // Must run after the done part: setRevenueEntry numbers the new rows from the current
        // entry size, so NOTDO rows follow the DONE rows.
        dealRevenueWillDoPart(depositBill, intPlanList);
    }

    /**
     * 收益项目变更：汇总已实施,重新生成未实施
     *
     * @param depositBill 存款单
     * @param operateKey  操作标识
     */
    public void resetRevenueProjectEntry(DynamicObject depositBill, String operateKey) {
        //获取手工维护的收益计划日期
        List<PlanCallResult> intPlanList = buildIntPlanList(depositBill);
        DynamicObjectCollection revenueEntry = depositBill.getDynamicObjectCollection("revenue_entry");
        revenueEntry.clear();
        //合并已处理部分、未处理部分
        dealRevenueDonePart(depositBill, operateKey);
        dealRevenueWillDoPart(depositBill, intPlanList);
    }

    /**
     * 填充收益计划数据
     */
    public void fillRevenueProjectEntry(DynamicObject depositBill, Date startDate) {

        DynamicObject revenueProject = depositBill.getDynamicObject("revenueproject");
        // Both early returns happen before the clear below, so a bill without a scheme or start
        // date keeps its existing rows.
        if (EmptyUtil.isEmpty(revenueProject)) {
            return;
        }
        // 计息开始日期不能为空
        if (EmptyUtil.isEmpty(startDate)) {
            return;
        }

        DynamicObjectCollection interestEntry = depositBill.getDynamicObjectCollection("revenue_entry");
        interestEntry.clear();

        int seq = 1;
        boolean isInit = depositBill.getBoolean("isinit");
        BigDecimal handRevenuAmt = depositBill.getBigDecimal("handrevenueamt");
        // An initialized bill with a hand-entered revenue amount gets one DONE row first, and
        // computation then restarts from the hand-entered last revenue date.
        if (isInit && EmptyUtil.isNoEmpty(handRevenuAmt)) {
            DynamicObject row = interestEntry.addNew();
            row.set("seq", seq++);
            // revenueseq is the entry size right after addNew, so here it matches seq.
            row.set("revenueseq", interestEntry.size());
            Date lastRevenueDate = depositBill.getDate("handlastrevenuedate");
            row.set("revenuedate", lastRevenueDate);
            row.set("revenuecalamount", handRevenuAmt);
            row.set("revenuestate", RevenueStatEnum.DONE.getValue());
            startDate = lastRevenueDate;
        }

        String period = revenueProject.getString("period");
        // A custom period stops after the optional init row: no computed rows are added and
        // planamount is left as it was.
        if (ProfitCycleEnum.isCustom(period)) {
            return;
        }

        BigDecimal planAmt = BigDecimal.ZERO;
        // A null plan list makes calcDepositBillIntWithRevProject derive the dates from the
        // revenue scheme.
        List<IntBillInfo> intBillList = calcDepositBillIntWithRevProject(depositBill, startDate, null);
        for (IntBillInfo intBill : intBillList) {
            DynamicObject interestEntryDO = interestEntry.addNew();
            Date interestDate = intBill.getBizDate();
            BigDecimal interestAmount = intBill.getAmount();
            interestEntryDO.set("seq", seq++);
            interestEntryDO.set("revenueseq", interestEntry.size());
            interestEntryDO.set("revenuedate", interestDate);
            interestEntryDO.set("revenuecalamount", interestAmount);
            interestEntryDO.set("revenuestate", RevenueStatEnum.NOTDO.getValue());

            // Only the computed NOTDO rows are summed; the init row's hand amount is not part of
            // planAmt.
            planAmt = planAmt.add(interestAmount);

            List<IntBillDetailInfo> details = intBill.getDetails();
            DynamicObjectCollection interestSubEntry = interestEntryDO.getDynamicObjectCollection("revenue_subentry");
            interestSubEntry.clear();
            // Each interest detail becomes a sub-row: principle goes to finamount, rate to
            // eplanrevenue, basis day to convertdays, and amount to erevenueamount.
            for (IntBillDetailInfo detail : details) {
                Date beginDate = detail.getBeginDate();
                Date endDate = detail.getEndDate();
                int days = detail.getDays();
                BigDecimal principle = detail.getPrinciple();
                BigDecimal yearRate = detail.getRate();
                BigDecimal rateAmount = detail.getAmount();
                DynamicObject interestSubEntryDO = interestSubEntry.addNew();
                interestSubEntryDO.set("seq", detail.getSeq());
                interestSubEntryDO.set("startdate", beginDate);
                interestSubEntryDO.set("enddate", endDate);
                interestSubEntryDO.set("days", days);
                interestSubEntryDO.set("finamount", principle);
                interestSubEntryDO.set("eplanrevenue", yearRate);
                interestSubEntryDO.set("convertdays", detail.getBasisDay());
                interestSubEntryDO.set("erevenueamount", rateAmount);
            }
        }

        // A bill without investment varieties yields "" as the invest type.
        String investType = Optional.ofNullable(depositBill.getDynamicObject("investvarieties"))
                        .map(r -> r.getString("investtype"))
                        .orElse("");
        // planamount is written here only for the fixed invest type; setRevenueEntry, by contrast,
        // writes it unconditionally.
        if (InvestTypeEnum.isFixed(investType)) {
            depositBill.set("planamount", planAmt);
        }
    }

    /**
     * 获取手工维护的收益计划日期
     */
    private List<PlanCallResult> buildIntPlanList(DynamicObject depositBill) {
        List<PlanCallResult> intPlanList = new ArrayList<>(8);
        // Manual dates are collected only when "handinstplan" is set; otherwise the empty list
        // makes later steps derive dates from the scheme.
        if (depositBill.getBoolean("handinstplan")) {
            DynamicObjectCollection entrys = depositBill.getDynamicObjectCollection("revenue_entry");
            for (DynamicObject entry : entrys) {
                Date reveDate = entry.getDate("revenuedate");
                // Rows without a revenue date are skipped, so the list can be shorter than the
                // entry.
                if (EmptyUtil.isEmpty(reveDate)) {
                    continue;
                }
                PlanCallResult callResult = new PlanCallResult();
                callResult.setBizDate(reveDate);
                intPlanList.add(callResult);
            }
        }
        // Sorted ascending, because genIntPlan walks the dates in order and moves the period start
        // forward with each one.
        return intPlanList.stream()
                .sorted(Comparator.comparing(PlanCallResult::getBizDate))
                .collect(Collectors.toList());
    }

    /***************************************** 处理未处理部分 *********************************************************************/
    /**
     * 处理未处理部分
     */
    private void dealRevenueWillDoPart(DynamicObject depositBill, List<PlanCallResult> intPlanList) {
        //如果剩余可存金额为0，则收益计划金额为0
        if (depositBill.getBigDecimal("surplusamount").compareTo(BigDecimal.ZERO) == 0) {
            // A surplus of exactly zero means nothing is left to earn on: planamount becomes zero
            // and no NOTDO rows are added.
            depositBill.set("planamount", BigDecimal.ZERO);
            return;
        }

        //如果当前对象中没有收益规则，则不生成收益
        String period = Optional.ofNullable(depositBill.getDynamicObject("revenueproject"))
                        .map(r -> r.getString("period"))
                        .orElse("");
        // Generation is skipped when the bill has no scheme period, or when the period is custom
        // but no manual dates exist. A custom period with manual dates still proceeds.
        if (EmptyUtil.isEmpty(period) || (EmptyUtil.isEmpty(intPlanList) && ProfitCycleEnum.isCustom(period))) {
            return;
        }

        //生成收益计划未处理部分
        Date startDate = DepositHelper.getIntCalcStartDate(depositBill);
        // Starts from the interest start date DepositHelper computes for the bill. Passing the
        // manual dates, if any, means the scheme is not consulted.
        List<IntBillInfo> intBillList = calcDepositBillIntWithRevProject(depositBill, startDate, intPlanList);
        setRevenueEntry(depositBill, intBillList);
    }

    /***************************************** 处理已处理部分 *********************************************************************/

    /**
     * 处理已处理部分
     */
    private void dealRevenueDonePart(DynamicObject depositBill, String operateKey) {
        DynamicObjectCollection revenueEntry = depositBill.getDynamicObjectCollection("revenue_entry");
        // Only audited revenue bills whose source is this deposit count as already done.
        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        qFilter.and(new QFilter("sourcebillid", "=", depositBill.getPkValue()));

        //已审核的收益单
        DynamicObject[] revenueBills = TmcDataServiceHelper.load("cim_dptrevenue",
                "id,revenuesort,bizdate,prestenddate,prestartdate,prestenddate,actpreinstamt,entrys.inststartdate,entrys.instenddate,entrys.instdays,entrys.instprincipalamt,entrys.rate,entrys.ratetrandays,entrys.instamt",
                qFilter.toArray(), "bizdate");
        //最后收益日期
        Optional<Date> lastMaxRevDateOp = Arrays.stream(revenueBills)
                .filter(r -> RevenueSortEnum.revenue.getValue().equals(r.getString("revenuesort")))
                .map(r -> r.getDate("prestenddate"))
                .max(Date::compareTo);
        if (lastMaxRevDateOp.isPresent()) {
            depositBill.set("lastrevenuedate", lastMaxRevDateOp.get());
        } else {
            depositBill.set("lastrevenuedate", null);
        }

        // Order matters: getLastPreIntDate reads the lastrevenuedate just set, and runs before the
        // surplus override below, so that override does not affect endpreinstdate.
        Date lstPayIntDate = getLastPreIntDate(depositBill);
        depositBill.set("endpreinstdate", lstPayIntDate);

        //剩余金额为空且非扣减操作时，以再投收益或赎回日期确定上一次收益日期
        if (EmptyUtil.isEmpty(depositBill.getBigDecimal("surplusamount")) && !"substract".equals(operateKey)) {
            List<Date> redepositRev = Arrays.stream(revenueBills)
                    .filter(r -> RevenueSortEnum.redeposit_revenue.getValue().equals(r.getString("revenuesort")))
                    .map(r -> r.getDate("prestenddate"))
                    .collect(Collectors.toList());
            // Redeposit revenue bills take precedence. Failing those, the day before the last
            // redeem date is used, unless the business status is subscribe-without-revenue.
            if (EmptyUtil.isNoEmpty(redepositRev)) {
                // revenueBills are loaded sorted by bizdate, so this takes the prestenddate of the
                // latest redeposit revenue bill.
                depositBill.set("lastrevenuedate", redepositRev.get(redepositRev.size() - 1));
            } else if (!FinServiceStatusEnum.isSubscribeNorevenue(depositBill.getString("bizstatus"))) {
                //上一次兑付收益日期自动填充赎回日期的前一天
                Date lastRedeemDate = depositBill.getDate("lastredeemdate");
                // A null redeem date passes through as null, clearing lastrevenuedate.
                Date lastRevenueDate = EmptyUtil.isNoEmpty(lastRedeemDate) ?
                        DateUtils.getLastDay(lastRedeemDate, 1) : lastRedeemDate;
                depositBill.set("lastrevenuedate", lastRevenueDate);
            }
        }

        //已处理部分：先处理系统初始化再处理计划实施部分
        boolean isInit = depositBill.getBoolean("isinit");
        BigDecimal handRevenueAmt = depositBill.getBigDecimal("handrevenueamt");
        int handCount = 0;
        // The hand-entered init row is only added while no audited revenue bill exists; once real
        // bills exist, they alone form the done part.
        if (EmptyUtil.isEmpty(revenueBills) && isInit && EmptyUtil.isNoEmpty(handRevenueAmt)) {
            DynamicObject row = revenueEntry.addNew();
            // seq gets 1 here because of the pre-increment, and handCount becomes 1 so the bill
            // rows below start at seq 2.
            row.set("seq", ++handCount);
            row.set("revenueseq", revenueEntry.size());
            Date lastRevenueDate = depositBill.getDate("handlastrevenuedate");
            row.set("revenuedate", lastRevenueDate);
            row.set("revenuecalamount", depositBill.getBigDecimal("handrevenueamt"));
            row.set("revenuestate", RevenueStatEnum.DONE.getValue());
        }
        for (int i = 0; i < revenueBills.length; i++) {
            DynamicObject revenueRow = revenueEntry.addNew();
            DynamicObject revenuedBill = revenueBills[i];
            // Numbering continues after the optional init row. For example, with handCount 1 and
            // three bills, seq is 2, 3, 4; without the init row it is 1, 2, 3.
            revenueRow.set("seq", i + handCount + 1);
            revenueRow.set("revenueseq", i + handCount + 1);
            revenueRow.set("revenuedate", revenuedBill.getDate("bizdate"));
            // The done row shows the bill's actual pre-interest amount, dated by its bizdate
            // rather than its period end.
            revenueRow.set("revenuecalamount", revenuedBill.getBigDecimal("actpreinstamt"));
            revenueRow.set("revenuestate", RevenueStatEnum.DONE.getValue());

            DynamicObjectCollection revenueSubEntry = revenueRow.getDynamicObjectCollection("revenue_subentry");
            revenueSubEntry.clear();
            DynamicObjectCollection entrys = revenuedBill.getDynamicObjectCollection("entrys");
            //赋值已处理明细部分
            for (int j = 0; j < entrys.size(); j++) {
                DynamicObject realRevRow = entrys.get(j);
                DynamicObject revenueSubRow = revenueSubEntry.addNew();
                // Sub-rows are numbered from 1 within each bill, copied from that bill's interest
                // detail lines.
                revenueSubRow.set("seq", j + 1);
                revenueSubRow.set("startdate", realRevRow.getDate("inststartdate"));
                revenueSubRow.set("enddate", realRevRow.getDate("instenddate"));
                revenueSubRow.set("days", realRevRow.getInt("instdays"));
                revenueSubRow.set("finamount", realRevRow.getBigDecimal("instprincipalamt"));
                revenueSubRow.set("eplanrevenue", realRevRow.getBigDecimal("rate"));
                revenueSubRow.set("convertdays", realRevRow.getInt("ratetrandays"));
                revenueSubRow.set("erevenueamount", realRevRow.getBigDecimal("instamt"));
            }
        }
    }

    /**
     * 设置收益计划行
     */
    private void setRevenueEntry(DynamicObject depositBill, List<IntBillInfo> intBillList) {
        DynamicObjectCollection revenueEntry = depositBill.getDynamicObjectCollection("revenue_entry");
        BigDecimal planAmt = BigDecimal.ZERO;
        // Continues after the rows already present; for example, with 3 DONE rows the first NOTDO
        // row gets seq 4 and revenueseq 4.
        int seq = revenueEntry.size() + 1;
        for (IntBillInfo intBill : intBillList) {
            DynamicObject interestEntryDO = revenueEntry.addNew();
            Date interestDate = intBill.getBizDate();
            BigDecimal interestAmount = intBill.getAmount();
            interestEntryDO.set("seq", seq++);
            interestEntryDO.set("revenueseq", revenueEntry.size());
            interestEntryDO.set("revenuedate", interestDate);
            interestEntryDO.set("revenuecalamount", interestAmount);
            interestEntryDO.set("revenuestate", RevenueStatEnum.NOTDO.getValue());

            planAmt = planAmt.add(interestAmount);

            List<IntBillDetailInfo> details = intBill.getDetails();
            DynamicObjectCollection interestSubEntry = interestEntryDO.getDynamicObjectCollection("revenue_subentry");
            interestSubEntry.clear();
            for (IntBillDetailInfo detail : details) {
                Date beginDate = detail.getBeginDate();
                Date endDate = detail.getEndDate();
                int days = detail.getDays();
                BigDecimal principle = detail.getPrinciple();
                BigDecimal yearRate = detail.getRate();
                BigDecimal rateAmount = detail.getAmount();
                DynamicObject interestSubEntryDO = interestSubEntry.addNew();
                interestSubEntryDO.set("seq", detail.getSeq());
                interestSubEntryDO.set("startdate", beginDate);
                interestSubEntryDO.set("enddate", endDate);
                interestSubEntryDO.set("days", days);
                interestSubEntryDO.set("finamount", principle);
                interestSubEntryDO.set("eplanrevenue", yearRate);
                interestSubEntryDO.set("convertdays", detail.getBasisDay());
                interestSubEntryDO.set("erevenueamount", rateAmount);
            }
        }
        // Overwrites planamount with the sum of the NOTDO rows only, or zero when intBillList is
        // empty; DONE amounts are not included.
        depositBill.set("planamount", planAmt);
    }

    /**
     * 按照收益规则计算收益计划
     *
     * @param depositBill 存款对象
     * @return List<IntBillInfo>
     */
    private List<IntBillInfo> calcDepositBillIntWithRevProject(DynamicObject depositBill, Date beginDate, List<PlanCallResult> intPlanList) {
        // 收益规则
        if (EmptyUtil.isEmpty(intPlanList)) {
            // Without an expire date, the plan horizon is one year after the begin date.
            Date endDate = Optional.ofNullable(depositBill.getDate("expiredate"))
                    .orElseGet(() -> DateUtils.getNextYear(beginDate, 1));
            // Scheme-derived dates are used only when no manual dates were supplied.
            intPlanList = callIntPlan(depositBill, beginDate, endDate);
        }
        // 放款计划
        List<PlanCallResult> repayPlanList = DepositReleaseHelper.getAllReleasePlanList(depositBill);
        return genIntPlan(depositBill, beginDate, repayPlanList, intPlanList);
    }

    private List<PlanCallResult> callIntPlan(DynamicObject depositBill, Date beginDate, Date endDate) {

        // 计算付息计划
        RepayPlanCallRequest callRequest = new RepayPlanCallRequest();
        // The request carries only the window and the scheme; trans2IntSchemeInfo may hand it a
        // null scheme.
        callRequest.setBeginDate(beginDate)
                .setEndDate(endDate)
                .setRepayWay(RepaymentWayEnum.dqhbdqhx);
        callRequest.setSchemeInfo(this.trans2IntSchemeInfo(depositBill));
        List<PlanCallResult> planCallResults = PlanCallStragetyFactory.createRevenuePlanCallStragety().createPlan(callRequest);

        // 通知存款以外的单据按付息调整规则调整日期
        String depositEntity = depositBill.getDynamicObjectType().getName();
        // Notice deposit entities keep the raw plan dates; every other bill type has its dates
        // moved by RevenueCalcHelper's pay-interest adjust rule.
        if ("cim_noticedeposit".equals(depositEntity) || "ifm_notice_deposit".equals(depositEntity)) {
            return planCallResults;

        } else {
            return RevenueCalcHelper.updateBizDateByPayIntAdjustRule(depositBill, planCallResults);
        }
    }

    private RepaySchemeInfo trans2IntSchemeInfo(DynamicObject depositBill) {

        DynamicObject schemeObj = depositBill.getDynamicObject("revenueproject");
        // Null is returned when the bill has no scheme, when the scheme is not found in the
        // cim_profitscheme cache, or when its period is not a RepaySchemeEnum value.
        if (schemeObj == null) {
            return null;
        }
        // Scheme fields such as month, day and offetday are read from the cached cim_profitscheme
        // record, not from the reference held on the bill.
        schemeObj = TmcDataServiceHelper.loadSingleFromCache(Long.valueOf(schemeObj.getLong("id")), "cim_profitscheme");
        if (schemeObj == null) {
            return null;
        }
        RepaySchemeEnum repaySchemeEnum = RepaySchemeEnum.getByValue(schemeObj.getString("period"));
        if (repaySchemeEnum == null) {
            return null;
        }

        RepaySchemeInfo schemeInfo = new RepaySchemeInfo();
        schemeInfo.setRepayScheme(repaySchemeEnum);
        // Months are stored as a string and turned into an int list by ListUtils.
        schemeInfo.setRepayMonths(ListUtils.strToIntList(schemeObj.getString("month")));

        String day = schemeObj.getString("day");
        // Day is parsed only when not blank; a non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        if (EmptyUtil.isNotBlank(day)) {
            schemeInfo.setRepayDay(Integer.parseInt(day));
        }
        schemeInfo.setOffetDay(schemeObj.getInt("offetday"));
        // "days" is optional on the scheme object, so it is read only when the property exists.
        if (schemeObj.containsProperty("days")) {
            schemeInfo.setDays(schemeObj.getInt("days"));
        }
        schemeInfo.setRepayMonthSettle(schemeObj.getBoolean("drawmonthsettle"));
        return schemeInfo;
    }

    /**
     * 生成收益计划
     *
     * @param deposit      存款对象
     * @param repayPlanList 放款计划
     * @return List<IntBillInfo>
     */
    private List<IntBillInfo> genIntPlan(DynamicObject deposit, Date beginDate, List<PlanCallResult> repayPlanList,
                                         List<PlanCallResult> intPlanList) {
        BigDecimal totalAmt = BigDecimal.ZERO;
        List<IntBillInfo> list = new ArrayList<>();
        DynamicObject productFactory = deposit.getDynamicObject("productfactory");
        for (int index = 0; index < intPlanList.size(); index++) {
            PlanCallResult intPlan = intPlanList.get(index);
            // Each plan date closes one period running from the current beginDate to that date.
            IntBillInfo intBill = depositCalcIntService.calcDepositBillInt(deposit, beginDate, intPlan.getBizDate(), repayPlanList);
            if (EmptyUtil.isNoEmpty(intBill)) {
                totalAmt = totalAmt.add(intBill.getAmount());
                // A result whose amount EmptyUtil treats as empty is not added, so no row is
                // created for that period.
                if (EmptyUtil.isNoEmpty(intBill.getAmount())) {
                    list.add(intBill);
                }
            }
            // beginDate only moves forward. For plan dates in order A then B, the periods are
            // begin to A, then A to B; an earlier date never moves it back.
            if (intPlan.getBizDate().after(beginDate)) {
                beginDate = intPlan.getBizDate();
            }
            //产品工具是现金类型时，按首尾计息规则调整下一次计息的起息日期
            if (EmptyUtil.isNoEmpty(productFactory) && "cash".equals(productFactory.getString("profittype"))) {
                // IntHTRuleEnum.valueOf throws if the stored rule is null or not a constant name.
                IntHTRuleEnum htRule = IntHTRuleEnum.valueOf(productFactory.getString("intheadtailrule"));
                if (IntHTRuleEnum.headtail == htRule) {
                    beginDate = DateUtils.getNextDay(beginDate, 1);
                } else if (IntHTRuleEnum.noheadnotail == htRule) {
                    beginDate = DateUtils.getLastDay(beginDate, 1);
                }
            }
        }
        return list;
    }
    /***************************************  公共部分  ***********************************************************************/
    /**
     * 获取上一次收益日期
     * @param depositBill 存款单
     */
    private static Date getLastPreIntDate(DynamicObject depositBill) {
        // Only audited, not written-off accrual bills of the PREINT operate type for this deposit
        // count.
        QFilter qFilter = new QFilter("sourcebillid", "=", depositBill.getPkValue());
        qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        qFilter.and("operatetype", "=", PreIntOperateTypeEnum.PREINT.getValue());
        qFilter.and("writeoffstatus", "=", WriteOffStatusEnum.NO_WRITEOFF.getValue());

        //未冲销的预提单
        DynamicObjectCollection intPreCols = QueryServiceHelper.query("cim_depositpreint",
                "bizdate",
                qFilter.toArray(),
                "bizdate desc");

        //取：预提单中最大日期、收益处理部分最大的收益日期、存款单上的最后一次预提日期。计算出最大日期（上一次收益日期）
        Date lstPayIntDate;
        if (EmptyUtil.isNoEmpty(intPreCols)) {
            // The query is sorted by bizdate descending, so the first row holds the latest accrual
            // date.
            lstPayIntDate = intPreCols.get(0).getDate("bizdate");
        } else {
            //承接转让时取转让日期的前一天
            if (depositBill.getBoolean("accepttransfer") && EmptyUtil.isNoEmpty(depositBill.getDate("transferdate"))) {
                lstPayIntDate = DateUtils.getLastDay(depositBill.getDate("transferdate"), 1);
            } else {
                lstPayIntDate = depositBill.getDate("handendpredate");
            }
        }
        // The epoch stands in for null so the two dates can be compared without null checks.
        Date minDate = DateUtils.stringToDate("1970-01-01", "yyyy-MM-dd");
        Date lstDate1 = Optional.ofNullable(lstPayIntDate).orElse(minDate);
        Date lstDate2 = Optional.ofNullable(depositBill.getDate("lastrevenuedate")).orElse(minDate);
        // Takes the later of the accrual date and lastrevenuedate, preferring the accrual date on
        // a tie. For example, a null accrual date with a set lastrevenuedate returns
        // lastrevenuedate.
        lstPayIntDate = lstDate1.compareTo(lstDate2) >= 0 ? lstDate1 : lstDate2;
        // If both inputs were null, the sentinel is mapped back to null, so endpreinstdate is
        // cleared rather than set to the epoch.
        lstPayIntDate = lstPayIntDate.compareTo(minDate) == 0 ? null : lstPayIntDate;
        return lstPayIntDate;
    }

}
