/*
 * Supports redeem bills of financial subscriptions with date checks against earlier redeem bills
 * and the subscription's interest dates, and a check that revenue bills are reversed latest first.
 * It also computes expected revenue and handles a bank-direct redemption reply. On a successful
 * reply, dealResponseResult records the status, copies the bank's values onto the redeem bill,
 * updates the subscription's redeemed totals and status, audits the linked revenue bill and
 * recalculates the revenue plan, in that order. The checks return an empty string or an empty map
 * when they pass.
 */
package kd.tmc.cim.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.IntHTRuleEnum;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.utils.BeServiceHelper;
import kd.tmc.fbp.webapi.ebentity.biz.finsubscribe.FinsubscribeDetail;

/**
 * @description 赎回单工具类
 */
public class RedeemBillHelper {

	private static final Log logger = LogFactory.getLog(RedeemBillHelper.class);

	/**
	 * 校验 赎回日期 是否大于 上一次流水的赎回日期
	 */
	public static String checkLastRedeemDate(Object finBillNo, Date redeemDate) {
		QFilter qFilter = new QFilter("finbillno", "=", finBillNo);
		// 流水取非暂存状态的
		qFilter.and("billstatus", "not in", BillStatusEnum.SAVE.getValue());
		// Takes only the most recently created non-draft redeem bill of the subscription, so the
		// comparison follows creation order, not the largest redeem date.
		DynamicObjectCollection redeemBills = QueryServiceHelper.query(CimEntityEnum.cim_redeem.getValue(), "redeemdate", qFilter.toArray(), "createtime desc", 1);
		if (EmptyUtil.isNoEmpty(redeemBills)) {
			Date lastRedDate = redeemBills.get(0).getDate("redeemdate");
			// before is strict, so a redeem date equal to the last one passes and returns the
			// empty string. An earlier date returns the blocking date as yyyy-MM-dd.
			if (redeemDate.before(lastRedDate)) {
				return DateUtils.formatString(lastRedDate, "yyyy-MM-dd");
			}
		}
		return "";
	}

	/**
	 * 校验 赎回日期 是否小于等于 理财单最近一次结息日期
	 * 无结息日期时，校验 赎回日期 是否小于等于 申购日期
	 */
	public static Map<String, String> checkLastEndIntDate(Object finBillId, Date redeemDate) {
		// An empty map means the date passes. At most one key is filled: lastEndIntDate when a
		// settlement date exists and the redeem date is on or before it, or purchaseDate only when
		// there is no settlement date and the redeem date is not after purchase.
		Map<String, String> returnMap = new HashMap<>();
		DynamicObject finBill = TmcDataServiceHelper.loadSingle(finBillId, CimEntityEnum.cim_finsubscribe.getValue());
		Date lastEndIntDate = finBill.getDate("endinstdate");
		if (lastEndIntDate != null) {
			// 如果赎回日期小于等于最近一次结息日期，不允许保存
			if (redeemDate.compareTo(lastEndIntDate) <= 0) {
				returnMap.put("lastEndIntDate", DateUtils.formatString(lastEndIntDate, "yyyy-MM-dd"));
			}
		}
		Date purchaseDate = finBill.getDate("purchasedate");
		// 如果没有结息日 且赎回日期小于等于申购日期，不允许保存
		if (lastEndIntDate == null && !redeemDate.after(purchaseDate)) {
			returnMap.put("purchaseDate", DateUtils.formatString(purchaseDate, "yyyy-MM-dd"));
		}
		return returnMap;
	}

	/**
	 * 校验是否是最后一笔收益单或者预提收益单
	 *
	 * @param revenue   收益单或者预提收益单
	 */
	public static String checkIsLastRevenue(Object finBillId, DynamicObject revenue, String dataSource) {
		QFilter qFilter = new QFilter("finbillno", "=", finBillId);
		qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
		qFilter.and("datasource", "=", dataSource);
		qFilter.and("operatype", "!=", "writeoffrev");
		// Finds the latest audited revenue bill of the same data source by audit date, ignoring
		// write-off records; if none exists the check passes.
		DynamicObjectCollection lastRevenue = QueryServiceHelper.query(CimEntityEnum.cim_revenue.getValue(), "id,billno", qFilter.toArray(), "auditdate desc", 1);
		if (EmptyUtil.isNoEmpty(lastRevenue)) {
			// The given bill is refused only when both its long id and its primary key differ from
			// the latest one, so reversing the latest bill itself passes. The revenue source gets
			// a generic message, and any other source gets the accrual message with the bill
			// number.
			if (lastRevenue.get(0).getLong("id") != revenue.getLong("id")
					&& !lastRevenue.get(0).get("id").equals(revenue.getPkValue())) {
				// 当数据源为收益单时，返回收益单校验信息
				if ("revenue".equals(dataSource)) {
					return ResManager.loadKDString("不是最后一笔收益，请按照时间顺序反审核。", "RedeemBillHelper_0",
							"tmc-cim-common", new Object[0]);
				}
				return ResManager.loadKDString("编号%s理财预提收益单不是最后一笔预提，请先从最后一笔预提单进行反审核。", "RedeemBillHelper_1",
						"tmc-cim-common", new Object[]{revenue.getString("billno")});
			}
		}
		return "";
	}

	/**
	 * 计算预计收益
	 */
	public static BigDecimal calPlanAmount(ModelAgent model) {
		// The holding period ends at the bill's expiry date and uses its amount;
		// calPlanAmountByRedemption does the same with the redemption date and amount.
		Date expireDate = (Date) model.getValue("expiredate");
		BigDecimal amount = (BigDecimal) model.getValue("amount");
		return calPlanAmount(model, amount, expireDate);
	}

	/**
	 * 计算预计收益
	 */
	public static BigDecimal calPlanAmountByRedemption(ModelAgent model) {
		Date expireDate = (Date) model.getValue("redemptiondate");
		BigDecimal amount = (BigDecimal) model.getValue("redemptionamount");
		return calPlanAmount(model, amount, expireDate);
	}

	/**
	 * 处理返回结果
	 */
	public static EBResult dealResponseResult(List<FinsubscribeDetail> details, DynamicObject redeemBill, boolean isUpdate) {
		// Reads only the first detail, and acts on it only when its sequence id equals this redeem
		// bill's key. Otherwise no status code is set on the result, but the bill is still saved.
		FinsubscribeDetail detail = details.get(0);
		EBResult ebResult = new EBResult();
		// 判断是否是请求的数据
		if (detail.getDetailSeqID().equals(redeemBill.getPkValue().toString())) {
			// isUpdate picks the status from a status-update query instead of the original
			// submission status.
			BeBillStatusEnum status = BeServiceHelper.transferState(isUpdate ? detail.getUpdateStatus() : detail.getEbStatus());
			// On success setStatus saves first, then the write-back steps run in order. The copied
			// bank ids reach storage only through the final save below.
			if (BeBillStatusEnum.TS.getValue().equals(status.getValue())) {
				// 设置状态
				setStatus(redeemBill, detail, status);
				// 回填赎回申请单并进行下游业务流程
				if (BeBillStatusEnum.TS.getValue().equals(status.getValue())) {
					// 回填赎回申请单
					writeBackRedeemBill(detail, redeemBill);
					// 回写理财申购单
					writeBackFinBill(redeemBill);
					// 审核收益单
					revenueBillAudit(redeemBill);
					// 计算收益计划
					calRevenuePlan(redeemBill);

				}
				ebResult.setStatusCode(EBResultStatusCode.SUCCESS);
			} else {
				ebResult.setStatusCode(EBResultStatusCode.ERROR);
				ebResult.setErrMsg(detail.getEbStatusMsg());
				// On failure, a status-update reply only records the bank message and keeps the
				// stored status; a submission reply also writes the failed status.
				if (isUpdate) {
					redeemBill.set("returnmsg", detail.getEbStatusMsg());
				} else {
					// 设置状态
					setStatus(redeemBill, detail, status);
				}
			}
		}
		SaveServiceHelper.save(new DynamicObject[]{redeemBill});
		return ebResult;
	}

	/**
	 * Stamps the bank status, message, current user and time, and saves the bill at once, before
	 * any write-back step runs.
	 */
	private static void setStatus(DynamicObject redeemBill, FinsubscribeDetail detail, BeBillStatusEnum status) {
		// 设置状态
		redeemBill.set("bebankstatus", status.getValue());
		redeemBill.set("returnmsg", detail.getEbStatusMsg());
		redeemBill.set("lastmodifier", RequestContext.get().getCurrUserId());
		redeemBill.set("lastmodifytime", new Date());
		SaveServiceHelper.save(new DynamicObject[]{redeemBill});
	}

	public static void revenueBillAudit(DynamicObject redeemBill) {
		boolean isRevenue = redeemBill.getBoolean("isrevenue");
		logger.info("在线理财赎回交易成功，收益单审核操作start... isRevenue: " + isRevenue);
		if (isRevenue){
			// The revenue bill is found through its redeemid link to this redeem bill, and the
			// audit carries the redeemAudit variable.
			QFilter qFilter = new QFilter("redeemid", "=", redeemBill.getPkValue());
			DynamicObject revenueBill = TmcDataServiceHelper.loadSingle(CimEntityEnum.cim_revenue.getValue(), "id", qFilter.toArray());
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue("redeemAudit", "true");
			TmcOperateServiceHelper.execOperate("audit", CimEntityEnum.cim_revenue.getValue(), new Object[]{revenueBill.getPkValue()}, operateOption);
		}
	}

	/**
	 * Marks the subscription partly redeemed, adds this redemption to the redeemed total in amount
	 * or copies mode, and ends the subscription when nothing remains. Example: amount 1000 with
	 * 400 already redeemed and this bill at 600 gives redeemamount 1000 and surplusamount 0, so
	 * the status becomes ended and cleardate takes the redeem date. Realized revenue is added to
	 * totalamount only in amount mode.
	 */
	public static void writeBackFinBill(DynamicObject redeemBill) {
		DynamicObject finBillF7 = redeemBill.getDynamicObject("finbillno");
		DynamicObject finSubscribe = TmcDataServiceHelper.loadSingle(finBillF7.getPkValue(), CimEntityEnum.cim_finsubscribe.getValue());
		String redeemWay = redeemBill.getString("redeemway");
		finSubscribe.set("finservicestatus", FinServiceStatusEnum.subscribe_part.getValue());
		if (RedeemWayEnum.amount_redeem.getValue().equals(redeemWay)) {
			// 已赎回金额
			BigDecimal redeemAmount = finSubscribe.getBigDecimal("redeemamount").add(redeemBill.getBigDecimal("amount"));
			finSubscribe.set("redeemamount", redeemAmount);
			// 剩余本金
			BigDecimal finAmount = finSubscribe.getBigDecimal("amount");
			BigDecimal surplusAmount = finAmount.subtract(redeemAmount);
			finSubscribe.set("surplusamount", surplusAmount);
			// 如果剩余为0，则状态变为已结束
			if (BigDecimal.ZERO.compareTo(surplusAmount) == 0) {
				finSubscribe.set("finservicestatus", FinServiceStatusEnum.subscribe_end.getValue());
				finSubscribe.set("cleardate", redeemBill.getDate("redeemdate"));
			}
			// 如果有收益，则从实际收益中取数并且累加到理财单的累计收益上
			boolean isRevenue = redeemBill.getBoolean("isrevenue");
			if (isRevenue) {
				BigDecimal realRevenue = redeemBill.getBigDecimal("realrevenue");
				finSubscribe.set("totalamount", finSubscribe.getBigDecimal("totalamount").add(realRevenue));
			}
		}
		if (RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)) {
			// 已赎回份数
			int redeemCopies = finSubscribe.getInt("redeemcopies") + redeemBill.getInt("copies");
			finSubscribe.set("redeemcopies", redeemCopies);
			// 剩余份数
			int finCopies = finSubscribe.getInt("buycopies");
			// In copies mode, buycopies 10 with 3 redeemed before and 7 now leaves 0 copies, which
			// ends the subscription the same way.
			int surplusCopies = finCopies - redeemCopies;
			finSubscribe.set("surpluscopies", surplusCopies);
			// 如果剩余为0，则状态变为已结束
			if (surplusCopies == 0) {
				finSubscribe.set("finservicestatus", FinServiceStatusEnum.subscribe_end.getValue());
				finSubscribe.set("cleardate", redeemBill.getDate("redeemdate"));
			}
		}
		SaveServiceHelper.save(new DynamicObject[]{finSubscribe});
	}


	public static void calRevenuePlan(DynamicObject redeemBill) {
		boolean isRevenue = redeemBill.getBoolean("isrevenue");
		logger.info("在线理财赎回交易成功，计算收益计划start... isRevenue: " + isRevenue);
		DynamicObject finBillF7 = redeemBill.getDynamicObject("finbillno");
		if (isRevenue){
			// The plan is recalculated only when the redemption carries revenue, for the whole
			// subscription and with no extra parameters.
			RevenuePlanCalHelper.calRevenuePlan((Long) finBillF7.getPkValue(), CimEntityEnum.cim_finsubscribe.getValue(), Collections.emptyMap());
		}
	}

	/**
	 * The amount is overwritten only when the bank returned one. The notify id, request number and
	 * securities account are always overwritten, even with empty values.
	 */
	private static void writeBackRedeemBill(FinsubscribeDetail detail, DynamicObject redeemBill) {
		// 如果返回了金额，则需要把返回的金额存入到金额当中
		// 如果没有返回，则不回写
		if (EmptyUtil.isNoEmpty(detail.getBackAmount())) {
			redeemBill.set("amount", getBigDecimal(detail.getBackAmount()));
		}
		redeemBill.set("notifyid", detail.getEbSeqId());
		redeemBill.set("reqnbr", detail.getBankFinancingSeqId());
		redeemBill.set("securitiesaccno", detail.getSecuritiesAccNo());
	}

	public static BigDecimal getBigDecimal(String convert) {
		if (EmptyUtil.isNoEmpty(convert)) {
			// Parses through a double, and BigDecimal.valueOf keeps the double's shortest text
			// form, so "1000.50" becomes 1000.5. An empty string gives zero, and non-numeric text
			// throws NumberFormatException.
			double convertDouble = Double.parseDouble(convert);
			return BigDecimal.valueOf(convertDouble);
		}
		return BigDecimal.ZERO;
	}

	/**
	 * 金额赎回、计提理财收益且本息合并时，金额为：赎回 + 实际收益
	 */
	public static void setRecAmount(DynamicObject redeemBill) {
		BigDecimal redeemAmt = redeemBill.getBigDecimal("amount");
		// Example: amount 1000 and realrevenue 12.5 give a recamount of 1012.5 only when amount
		// redemption, accrued revenue and combined interest all hold; otherwise recamount stays
		// 1000.
		if (RedeemWayEnum.isAmountRedeem(redeemBill.getString("redeemway")) && redeemBill.getBoolean("isrevenue") &&
				redeemBill.getBoolean("combineinst")) {
			redeemBill.set("recamount", redeemAmt.add(redeemBill.getBigDecimal("realrevenue")));
		} else {
			redeemBill.set("recamount", redeemAmt);
		}
	}

	/**
	 * Computes amount × days × rate / (year days × 100), rounded HALF_UP to 10 places. The period
	 * starts at valuedate, or at intdate for amount redemption, and any empty input gives zero.
	 * Example: 10000 over 90 days at 3.65 with a 365-day year gives 10000 × 90 × 3.65 / 36500 =
	 * 90.
	 */
	private static BigDecimal calPlanAmount(ModelAgent model, BigDecimal amount, Date expireDate) {
		BigDecimal planRevenue = (BigDecimal) model.getValue("planrevenue");
		Date startDate = (Date) model.getValue("valuedate");
		String redeemWay = (String) model.getValue("redeemway");
		// 金额赎回 取结息起始日
		if (RedeemWayEnum.amount_redeem.getValue().equals(redeemWay)) {
			startDate = (Date) model.getValue("intdate");
		}
		String basis = (String) model.getValue("basis");
		if (EmptyUtil.isAnyoneEmpty(amount, planRevenue, startDate, expireDate, basis)) {
			return BigDecimal.ZERO;
		} else {
			// Head-included, tail-excluded is the default. Only a product factory whose profit
			// type is cash supplies its own rule, which is looked up by constant name.
			IntHTRuleEnum intHTRuleEnum = IntHTRuleEnum.headnotail;
			DynamicObject productFactory = (DynamicObject) model.getValue("productfactory");
			if (EmptyUtil.isNoEmpty(productFactory) && "cash".equals(productFactory.getString("profittype"))) {
				intHTRuleEnum = IntHTRuleEnum.valueOf(productFactory.getString("intheadtailrule"));
			}
			//拿规则根据头尾规则,调整头尾日期。
			switch (intHTRuleEnum) {
				// Excluding the head moves the start a day forward, and excluding the tail moves
				// the end a day back. Any other rule leaves both dates unchanged.
				case headnotail:
					//头含尾不含
					expireDate = DateUtils.getLastDay(expireDate, 1);
					break;
				case noheadnotail:
					//头不含尾不含
					startDate = DateUtils.getNextDay(startDate, 1);
					expireDate = DateUtils.getLastDay(expireDate, 1);
					break;
				case noheadtail:
					//头不含尾含
					startDate = DateUtils.getNextDay(startDate, 1);
					break;
				default:
					break;
			}
			// 计算日期差
			int diffDays = DateUtils.getDiffDays(startDate, expireDate);
			// 按计息基础取年天数
			int yearDay = TermHelper.getBasis_YearDay(startDate, expireDate, BasisEnum.getEnum(basis));
			// 计算公式：实际赎回本金*持有期（计算日期差）*预期收益率 / (年天数 × 100)
			return amount.multiply(BigDecimal.valueOf(diffDays)).multiply(planRevenue)
					.divide(BigDecimal.valueOf(yearDay).multiply(Constants.ONE_HUNDRED), 10, RoundingMode.HALF_UP);
		}
	}

}
