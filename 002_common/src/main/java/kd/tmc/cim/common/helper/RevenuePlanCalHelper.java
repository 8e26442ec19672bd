/*
 * Rebuilds the revenue plan held on a cim_finsubscribe bill and writes back the dates and totals
 * it depends on. calRevenuePlan loads the bill. It first refreshes dates from audited revenue or
 * interval bills, then updates the rate list. For amount redemption it gets the periods from
 * RevenueCalcHelper and rebuilds revenue_entry: realised rows from audited revenue bills first,
 * then future rows. Other redemption ways get an empty plan, and one save persists everything. The
 * other public methods batch-write the last interval date, flag write-offs on batch bill entries,
 * or compute periods in memory without saving.
 */
package kd.tmc.cim.common.helper;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.enums.OperaTypeEnum;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.cim.common.enums.RevenueSortEnum;
import kd.tmc.cim.common.enums.RevenueStatEnum;
import kd.tmc.cim.common.enums.WriteOffStatusEnum;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.model.interest.PlanCallResult;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class RevenuePlanCalHelper {

	/**
	 * Returns without effect when the id is not a cim_finsubscribe bill. operationVariable is read
	 * without a null check when entity is cim_revenue and is also passed to the rate update, so
	 * callers supply a map. Every helper below only changes the bill in memory; nothing is stored
	 * until the final save.
	 */
	public static void calRevenuePlan(Long finBillId, String entity, Map<String, String> operationVariable) {
		if (!TmcDataServiceHelper.exists(finBillId, CimEntityEnum.cim_finsubscribe.getValue())) {
			return;
		}
		DynamicObject finBill = TmcDataServiceHelper.loadSingle(finBillId,
				CimEntityEnum.cim_finsubscribe.getValue());
		// 赎回方式
		String redeemWay = finBill.getString("redeemway");
		
		// Date write-back runs only for revenue-entity operations. A datasource of "interestrev"
		// takes precedence over the redemption-way check, so interval operations never refresh
		// endinstdate or totalamount.
		if (CimEntityEnum.cim_revenue.getValue().equals(entity)) {
			if ("interestrev".equals(operationVariable.get("datasource"))){
				/** 预计间隔收益：回写上次预计间隔日期 **/
				preInterestBillDo(finBill);

			}else if (RedeemWayEnum.isAmountRedeem(redeemWay)){
				/** I. 处理收益清单单据，回写终结收益日期及累计收益金额 **/
				/** 收益生成的时候可能需要用到 终结收益日期 endinstdate **/
				interestBillDo(finBill, operationVariable);
			}
		}
		
		/** II. 维护利率列表，因为本次收益计算需要用到 */
		CimRateAdjustHelper.updateRateAdjustList(finBill, operationVariable);
		
		// The same redemption test decides both the date refresh above and whether a plan is
		// computed; for any other way the plan fields end up cleared.
		if (RedeemWayEnum.isAmountRedeem(redeemWay)) {
			/** III. 收益计算 */
			Pair<BigDecimal, List<IntBillInfo>> intBills = RevenueCalcHelper.callIntPlan(finBill);
			/** IV. 回写财资单据的收益计划 */
			finBillWriteBack(intBills, finBill);
		} else {
			/** V. 不需要计算收益，设置收益字段为null **/
			setPlanRevenueNull(finBill);
		}
		// This is the only persistence point for the date fields, the rate list and the rebuilt
		// revenue_entry.
		SaveServiceHelper.save(finBill.getDataEntityType(), new DynamicObject[] { finBill });
	}

	/**
	 * 根据已审核的收益单据回写终结收益日期、计息日期及累计收益金额
	 * 
	 * @param finBill
	 * @param operationVariable
	 */
	private static void interestBillDo(DynamicObject finBill, Map<String, String> operationVariable) {
		
		// 1.1.1 查询已审核收益单据的收益金额
		QFilter qFilter = new QFilter("finbillno", "=", finBill.getPkValue());
		// Only audited bills whose datasource is "revenue" count, so interval bills stored in the
		// same entity are excluded from both the total and the end date.
		qFilter.and(new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue()));
		qFilter.and(new QFilter("datasource", QCP.equals, "revenue"));
		DynamicObjectCollection revenueBills = QueryServiceHelper.query(CimEntityEnum.cim_revenue.getValue(),
				"id,amount,revenuesort,revenueenddate", qFilter.toArray(), "expiredate desc");
		// Sums every matched amount; with no bills the total is zero rather than null.
		BigDecimal totalAmount = revenueBills.stream().map(s->s.getBigDecimal("amount")).reduce(BigDecimal.ZERO,BigDecimal::add);
		
		// 1.1.2 取实际赎回的终结收益单据，取该类型收益单据的结束计息日
		DynamicObject revBill = null;
		Date endDate = null;
		// Rows arrive newest expiredate first, so revBill latches onto the most recent row of sort
		// "revenue". endDate is reassigned each pass but depends only on revBill, so after the
		// loop it is that row's revenueenddate. Example: rows [interim, terminal, older terminal]
		// give the first terminal row's end date.
		for (DynamicObject revenueBill : revenueBills) {
			if (revBill == null && RevenueSortEnum.revenue.getValue().equals(revenueBill.getString("revenuesort"))) {
				revBill = revenueBill;
			}
			endDate = revBill == null ? null : revBill.getDate("revenueenddate");
		}
		// 没有终结收益单据时，取手工录入的上次收益日期

		if (endDate == null) {
			// The manual date can itself be null, in which case lastinstdate below is also null.
			finBill.set("endinstdate", finBill.get("handlastrevenuedate"));
		} else {
			finBill.set("endinstdate", endDate);
		}
		// 获取终结收益时点
		Date lstRevenueDate = finBill.getDate("endinstdate");
		// The next revenue period starts the day after the terminal date: an endinstdate of day D
		// gives lastinstdate D+1.
		Date date = Optional.ofNullable(lstRevenueDate).map(r -> DateUtils.getNextDay(r, 1)).orElse(null);
		// 设置收益日期，为终结收益日期的后推一天
		finBill.set("lastinstdate", date);
		// 取上次预计间隔的结束日期
		Date lstPayIntDate = getLastPreIntDate(finBill, operationVariable);
		// Must run after endinstdate is set, because getLastPreIntDate takes the later of the
		// interval date and endinstdate.
		finBill.set("lastpayinstdate", lstPayIntDate);
		// 累计已收益金额
		finBill.set("totalamount", totalAmount);
	}
	
	/**
	 * Sets lastpayinstdate from audited, non-red-written-off interval bills and the latest audited
	 * revenue bill. It does not save; callers persist the bill.
	 */
	public static void preInterestBillDo(DynamicObject finBill) {

		// 当前财资单据下的收益清单
		QFilter qFilter = new QFilter("finbillno", "=", finBill.getPkValue());
		// 2.2.2. 操作类型: 预计间隔
		qFilter.and(new QFilter("operatype", QCP.equals, OperaTypeEnum.INTERESTREV.getValue()));
		// 2.2.3. 数据来源: 预计间隔
		qFilter.and(new QFilter("datasource", QCP.equals, OperaTypeEnum.INTERESTREV.getValue()));
		// 2.2.4. 状态: 审核后
		qFilter.and(new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue()));
		// 2.2.5. 核销状态: 非红字核销
		qFilter.and(new QFilter("writeoffstatus", "!=", WriteOffStatusEnum.RED_WRITEOFF.getValue()));
		DynamicObject[] preInterests = TmcDataServiceHelper.load("cim_intbill_revenue",
				"id,finbillno,operatype,datasource,entrys,entrys.enddate,revenueenddate", qFilter.toArray(),"revenueenddate  desc");
		
		Date preInstEndDate = null;
		if (EmptyUtil.isNoEmpty(preInterests)) {
			// 取收益清单下预计间隔所有明细的结束计息日,取其中最大日期
			preInstEndDate = preInterests[0].getDynamicObjectCollection("entrys").stream().map(v -> v.getDate("enddate")).max(Comparator.naturalOrder()).orElse(null);
		} 
		// When no audited revenue bill exists, the interval date passes through unchanged, and a
		// null here falls back to handendpredate.
		preInstEndDate = getLastEndInstDate(finBill, preInstEndDate);
		// 回写上次预计间隔日期，没有时取手工录入的日期
		if(preInstEndDate == null) {
			finBill.set("lastpayinstdate", finBill.get("handendpredate"));
		}else {
			finBill.set("lastpayinstdate", preInstEndDate);
		}
	}

	/**
	 * 把未来的收益计划写入收益分录
	 * 
	 * @param intBills
	 * @param finBill
	 */
	private static void finBillWriteBack(List<IntBillInfo> intBills, DynamicObject finBill) {
		// Appends one NOTDO row per computed period after the rows already present, copying each
		// period's details into revenue_subentry.
		DynamicObjectCollection interestEntryDC = finBill.getDynamicObjectCollection("revenue_entry");
		// Numbering continues after the realised rows added by getRevenueDonePart: with two done
		// rows, the first future row gets seq 3.
		int seq = interestEntryDC.size() + 1;
		
		// 按业务日期排序
		intBills.sort(Comparator.comparing(IntBillInfo::getBizDate));
		
		for (IntBillInfo intBill : intBills) {
			DynamicObject interestEntryDO = interestEntryDC.addNew();
			// 计提收益的业务日期、利息金额
			Date interestDate = intBill.getBizDate();
			BigDecimal interestAmount = intBill.getAmount();

			interestEntryDO.set("seq", seq);
			interestEntryDO.set("revenueseq", seq);
			interestEntryDO.set("revenuedate", interestDate);
			interestEntryDO.set("revenuecalamount", interestAmount);
			interestEntryDO.set("revenuestate", RevenueStatEnum.NOTDO.getValue());
			interestEntryDO.set("revenueremark", intBill.getRemark());
			List<IntBillDetailInfo> details = intBill.getDetails();

			DynamicObjectCollection interestSubEntryDC = interestEntryDO.getDynamicObjectCollection("revenue_subentry");
			// 清空之前的明细
			interestSubEntryDC.clear();

			for (IntBillDetailInfo detail : details) {
				Date beginDate = detail.getBeginDate();
				Date endDate = detail.getEndDate();
				int days = detail.getDays();
				BigDecimal principle = detail.getPrinciple();
				BigDecimal yearRate = detail.getRate();
				BigDecimal rateAmount = detail.getAmount();
				DynamicObject interestSubEntryDO = interestSubEntryDC.addNew();
				// Sub-row seq comes from the calculated detail, whereas realised rows number their
				// sub-rows from 1.
				interestSubEntryDO.set("seq", detail.getSeq());
				interestSubEntryDO.set("startdate", beginDate);
				interestSubEntryDO.set("enddate", endDate);
				interestSubEntryDO.set("days", days);
				interestSubEntryDO.set("finamount", principle);
				// eplanrevenue receives the period's rate and erevenueamount its computed amount,
				// matching the columns copied from real revenue bills.
				interestSubEntryDO.set("eplanrevenue", yearRate);
				interestSubEntryDO.set("convertdays", detail.getBasisDay());
				interestSubEntryDO.set("erevenueamount", rateAmount);
			}
			seq++;
		}
	}

	/**
	 * 存单、理财保存时计算收益回写字段
	 */
	public static void finBillWriteBack(Pair<BigDecimal, List<IntBillInfo>> interestCals, DynamicObject finBill) {
		// 先清空预计收益金额和收益分录
		setPlanRevenueNull(finBill);

		// 写入已实际收益的部分
		getRevenueDonePart(finBill);

		// 如果终结了，则不再计算未来的，返回
		if (StringUtils.equals(FinServiceStatusEnum.subscribe_end.getValue(), finBill.getString("finservicestatus"))) {
			// For an ended bill, futureamount stays null and revenue_entry holds only the realised
			// rows.
			return;
		}

		// The pair's key is the future revenue total and its value the period list appended below.
		BigDecimal calculateRateAmount = interestCals.getKey();

		finBill.set("futureamount", calculateRateAmount);

		// 写入未来要计算的部分
		finBillWriteBack(interestCals.getValue(), finBill);
	}
	
	/**
	 * Loads all requested bills in one call, recomputes lastpayinstdate on each, and persists them
	 * together with update.
	 */
	public static void writeBackLastPreIntDate(Set<Object> finBillIds) {
		// 批量查一把
		DynamicObject[] finBills = TmcDataServiceHelper.load(finBillIds.toArray(), EntityMetadataCache.getDataEntityType(CimEntityEnum.cim_finsubscribe.getValue()));
		
		
		for (DynamicObject finBill : finBills) {
			preInterestBillDo(finBill);
		}
		SaveServiceHelper.update(finBills);
	}

	
	public static void writeBackIntBatchBillEntrys(DynamicObjectCollection intBill, DynamicObject intRevBill,
			Boolean iswriteoff, DynamicObject newRevBill) {
		// 判断多笔通知批量处理时的收益
		// 1、收益单对应的通知存款明细
		Long pkid = intRevBill.getLong("id");
		// Bills without a batch id leave the caller's collection untouched.
		Long intBatchId = intRevBill.getLong("intbatchbillid");
		if (EmptyUtil.isEmpty(intBatchId)) {
			return;
		} else {
			// Every batch entry whose intbillid matches this revenue bill receives the write-off
			// flag. A null newRevBill clears the write-off bill number and id.
			DynamicObject intBatchBill = TmcDataServiceHelper.loadSingle(intBatchId, "cim_intbill_batch");
			DynamicObjectCollection entrys = intBatchBill.getDynamicObjectCollection("entry");
			for (DynamicObject entry : entrys) {
				if (pkid.equals(entry.getLong("intbillid"))) {
					entry.set("iswriteoff", iswriteoff);
					entry.set("writeoffbillno",EmptyUtil.isEmpty(newRevBill)?null:newRevBill.getString("billno"));
					entry.set("writeoffbillid",EmptyUtil.isEmpty(newRevBill)?null:newRevBill.getLong("id"));
				}
			}
			// The modified batch bill is not saved here; it is handed back through the caller's
			// collection.
			intBill.add(intBatchBill);
		}
	}
	
	/**
	 * Clears every revenue_entry row, realised ones included, so finBillWriteBack must rebuild the
	 * realised part after calling this.
	 */
	public static void setPlanRevenueNull(DynamicObject finBill) {
		// 设置预计收益金额为null
		finBill.set("futureamount", null);

		DynamicObjectCollection revenueEntry = finBill.getDynamicObjectCollection("revenue_entry");
		revenueEntry.clear();
	}

	/**
	 * 获取计划还款的计息清单
	 * 
	 * @param finBillId
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	public static List<IntBillInfo> calRevenuePlan(Long finBillId, Date startDate, Date endDate) {
		// Unlike the other overload with this name, there is no existence check, and no repayment
		// plan is passed on.
		DynamicObject finBill = TmcDataServiceHelper.loadSingle(finBillId, CimEntityEnum.cim_finsubscribe.getValue());
		return calRevenuePlan(finBill, startDate, endDate, null);
	}

	/**
	 * 获取计划还款的计息清单
	 * 
	 * @param finBill
	 * @param startDate
	 * @param endDate
	 * @param repayPlanList
	 * @return
	 */
	public static List<IntBillInfo> calRevenuePlan(DynamicObject finBill, Date startDate, Date endDate,
			List<PlanCallResult> repayPlanList) {
		// 赎回方式
		String redeemWay = finBill.getString("redeemway");
		// The start date goes into valuedate for copies redemption and into intdate for amount
		// redemption, so the calculation begins there.
		if (RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)) {
			finBill.set("valuedate", startDate);
		} else if (RedeemWayEnum.amount_redeem.getValue().equals(redeemWay)) {
			finBill.set("intdate", startDate);
		}

		// 到期日为截止日期的后一天
		finBill.set("expiredate", DateUtils.getNextDay(endDate, 1));

		// 清空终结收益日期
		finBill.set("endinstdate", null);

		// Only amount redemption yields periods; every other way returns an empty list.
		if (RedeemWayEnum.amount_redeem.getValue().equals(redeemWay)) {
			Pair<BigDecimal, List<IntBillInfo>> interestCals = RevenueCalcHelper.callIntPlanByPreInt(finBill,false,repayPlanList);
			return interestCals.getValue();
		}
		return Collections.emptyList();
	}

	/**
	 * 将实际收益的部分写入单据寄存字段
	 * 
	 * @param finBill
	 */
	private static void getRevenueDonePart(DynamicObject finBill) {
		// 取已计算的实际收益
		DynamicObjectCollection revenueEntry = finBill.getDynamicObjectCollection("revenue_entry");

		// 该财资单据下已审核、数据来源为收益的收益单据
		QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
		// Bills are loaded in ascending expiredate, so realised rows appear oldest first.
		qFilter.and(new QFilter("finbillno", "=", finBill.getPkValue()));
		qFilter.and(new QFilter("datasource", "=", "revenue"));

		DynamicObject[] revenueBills = TmcDataServiceHelper.load("cim_revenue",
				"id,revenuesort,expiredate,revenuestartdate,revenueenddate,amount,"
						+ "entrys.startdate,entrys.enddate,entrys.days,entrys.finamount,"
						+ "entrys.eplanrevenue,entrys.convertdays,entrys.erevenueamount", qFilter.toArray(),
				"expiredate");

		int handCount = 0;

		// Only when no audited revenue bill exists does an initial bill with a manual revenue
		// amount get a single DONE row built from its manual date and amount.
		if (EmptyUtil.isEmpty(revenueBills)) {
			boolean isInit = finBill.getBoolean("isinit");
			BigDecimal handRevenueAmt = finBill.getBigDecimal("handrevenueamt");
			if (isInit && EmptyUtil.isNoEmpty(handRevenueAmt)) {
				DynamicObject row = revenueEntry.addNew();
				row.set("seq", handCount++);
				row.set("revenueseq", revenueEntry.size());
				Date lastRevenueDate = finBill.getDate("handlastrevenuedate");
				row.set("revenuedate", lastRevenueDate);
				row.set("revenuecalamount", finBill.getBigDecimal("handrevenueamt"));
				row.set("revenuestate", RevenueStatEnum.DONE.getValue());
			}
		}

		// Each audited bill becomes one DONE row numbered after any manual row. Its revenuedate is
		// the bill's expiredate and its amount is the bill amount; three bills give seq 1, 2 and
		// 3.
		for (int i = 0; i < revenueBills.length; i++) {
			DynamicObject revenueRow = revenueEntry.addNew();
			DynamicObject revenuedBill = revenueBills[i];
			revenueRow.set("seq", i + handCount + 1);
			revenueRow.set("revenueseq", i + handCount + 1);
			revenueRow.set("revenuedate", revenuedBill.getDate("expiredate"));
			revenueRow.set("revenuecalamount", revenuedBill.getBigDecimal("amount"));
			revenueRow.set("revenuestate", RevenueStatEnum.DONE.getValue());

			DynamicObjectCollection revenueSubEntry = revenueRow.getDynamicObjectCollection("revenue_subentry");
			revenueSubEntry.clear();
			DynamicObjectCollection entrys = revenuedBill.getDynamicObjectCollection("entrys");

			// The bill's detail entries are copied field for field into sub-rows numbered from 1.
			for (int j = 0; j < entrys.size(); j++) {
				DynamicObject realRevRow = entrys.get(j);

				DynamicObject revenueSubRow = revenueSubEntry.addNew();
				revenueSubRow.set("seq", j + 1);
				revenueSubRow.set("startdate", realRevRow.getDate("startdate"));
				revenueSubRow.set("enddate", realRevRow.getDate("enddate"));
				revenueSubRow.set("days", realRevRow.getInt("days"));
				revenueSubRow.set("finamount", realRevRow.getBigDecimal("finamount"));
				revenueSubRow.set("eplanrevenue", realRevRow.getBigDecimal("eplanrevenue"));
				revenueSubRow.set("convertdays", realRevRow.getInt("convertdays"));
				revenueSubRow.set("erevenueamount", realRevRow.getBigDecimal("erevenueamount"));
			}
		}
	}
	
	/**
	 * 取上次预计间隔的结束日期，与终结收益日期比较取较晚者
	 * @param finBill: 财资单据
	 * @param operationVariable
	 * @return
	 */
	private static Date getLastPreIntDate(DynamicObject finBill, Map<String, String> operationVariable) {
		Date lstPayIntDate;
		// Outside an unaudit operation the stored lastpayinstdate is kept. On unaudit it is
		// re-read from the single latest valid interval bill, falling back to handendpredate.
		if (!EmptyUtil.isNoEmpty(operationVariable.get("FROM_UNAUDIT"))) {
			// 非反审核时沿用单据上的日期
			lstPayIntDate = finBill.getDate("lastpayinstdate");
		} else {
			QFilter preFilter = new QFilter("finbillno", "=", finBill.getPkValue());
			preFilter.and(new QFilter("operatype", QCP.equals, OperaTypeEnum.INTERESTREV.getValue()));
			preFilter.and(new QFilter("datasource", QCP.equals, OperaTypeEnum.INTERESTREV.getValue()));
			preFilter.and(new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue()));
			preFilter.and(new QFilter("writeoffstatus", "!=", WriteOffStatusEnum.RED_WRITEOFF.getValue()));
			
			DynamicObject[] preInterests = TmcDataServiceHelper.load("cim_intbill_revenue",
					"id,finbillno,operatype,datasource,entrys,entrys.enddate,revenueenddate", preFilter.toArray(),
					"revenueenddate  desc",1);
			if (EmptyUtil.isNoEmpty(preInterests)) {
				lstPayIntDate = preInterests[0].getDate("revenueenddate");
			} else {
				lstPayIntDate = finBill.getDate("handendpredate");
			}
		}

		// 1970-01-01 stands in for a missing date so the two values can be compared; a genuine
		// date equal to it would also be treated as missing.
		Date minDate = DateUtils.stringToDate("1970-01-01", "yyyy-MM-dd");
		Date lstDate1 = Optional.ofNullable(lstPayIntDate).orElse(minDate); // 上次计算到的时点
		// 终结收益日期
		Date lstDate2 = Optional.ofNullable(finBill.getDate("endinstdate")).orElse(minDate);
		// Takes the later date. Example: lastpayinstdate null and endinstdate D gives D; if both
		// are missing, the result is null.
		lstPayIntDate = lstDate1.compareTo(lstDate2) >= 0 ? lstDate1 : lstDate2;
		lstPayIntDate = lstPayIntDate.compareTo(minDate) == 0 ? null : lstPayIntDate; // 第一次预计间隔，开始日期为null
		return lstPayIntDate;
	}

	// 取预计间隔结束日期与最近一张收益单据结束计息日中的较晚者
	private static Date getLastEndInstDate(DynamicObject finBill, Date preInstEndDate) {
		// Picks only the most recent audited revenue bill by expiredate; with none, the interval
		// date is returned as given.
		QFilter qFilter = new QFilter("finbillno", "=", finBill.getPkValue());
		qFilter.and(new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue()));
		qFilter.and(new QFilter("datasource", QCP.equals, "revenue"));
		// 取最近一张已审核的收益单据
		DynamicObjectCollection revenueBills = QueryServiceHelper.query(CimEntityEnum.cim_revenue.getValue(),
				"id,amount,revenuesort,revenueenddate", qFilter.toArray(), "expiredate desc", 1);
		if(EmptyUtil.isEmpty(revenueBills)) {
			return preInstEndDate;
		}
		// Same sentinel comparison as getLastPreIntDate: the later of the interval end and the
		// bill's revenueenddate, or null when both are absent.
		Date minDate = DateUtils.stringToDate("1970-01-01", "yyyy-MM-dd");
		Date lstDate1 = preInstEndDate == null ? minDate: preInstEndDate;
		Date lstDate2 = Optional.ofNullable(revenueBills.get(0).getDate("revenueenddate")).orElse(minDate); // 上次计算到的时点
		Date lstPayIntDate = lstDate1.compareTo(lstDate2) >= 0 ? lstDate1 : lstDate2;
		lstPayIntDate = lstPayIntDate.compareTo(minDate) == 0 ? null : lstPayIntDate; // 第一次预计间隔，开始日期为null
		return lstPayIntDate;
	}
}
