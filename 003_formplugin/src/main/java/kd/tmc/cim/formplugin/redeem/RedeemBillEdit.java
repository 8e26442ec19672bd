/*
 * Drives the edit form of a wealth-management redemption bill from the selected subscription bill
 * (finbillno). It fills defaults from that bill, checks the redeemed amount or copies against what
 * remains, switches mandatory fields by redeem way and renewal, and keeps the revenue-plan grid
 * "entrys" with its total. All methods share state only through the form model, and many read
 * values that others have just written. So call order matters: expiredate must be set before the
 * revenue plan is built, and copies and iopv before amount. On open, a bill that is no longer in
 * SAVE status copies its plan from the linked revenue bill. Otherwise the plan is recalculated
 * through RevenueCalcHelper.
 */
package kd.tmc.cim.formplugin.redeem;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.enums.ExpireRedepositTypeEnum;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.RevenueCalcHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 理财赎回单编辑页面插件
 */
public class RedeemBillEdit extends AbstractBillPlugIn{
	
	/**
	 * Select list for loading the linked revenue bill in calRevenuePlanInfoNotSave; any grid
	 * column copied there must also be named here, or the loaded entry will not carry it.
	 */
	private static final String[] repayProps = {"revenueamount", "entrys", "entrys.startdate", "entrys.enddate", "entrys.days", 
			"entrys.finamount", "entrys.eplanrevenue", "entrys.convertdays", "entrys.erevenueamount"};

	/**
	 * Runs once the bill is bound to the form; it recomputes dependent fields in an order where
	 * each step reads what earlier steps wrote.
	 */
	@Override
	public void afterBindData(EventObject e){
		super.afterBindData(e);
		setDateRange();
		setMustInput();
		isRenewalSetMustInput();
		// Must run before either revenue-plan branch, because vailMustInput refuses to build a
		// plan while expiredate is empty.
		calExpireDate();
		String billStatus = (String)getModel().getValue("billstatus");
		// 非暂存状态下，加载已生成的收益计划
		if(!StringUtils.equals(BillStatusEnum.SAVE.getValue(), billStatus)){
			calRevenuePlanInfoNotSave();
		}else{
			calRevenuePlanInfo();
			setRenewalAmount();
		}
		calAmount();
		// The recalculations above call setValue, so the dirty flag is cleared to keep merely
		// opening a bill from counting as an edit.
		getModel().setDataChanged(false);
	}
	
	/**
	 * Rejects a redeem-date edit while no product is chosen, since the expiry date and revenue
	 * plan both depend on the product.
	 */
	public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
		String field = e.getKey();
		switch (field) {
		case "redeemdate":
			if (EmptyUtil.isEmpty(getModel().getValue("finbillno"))) {
				e.setCancel(true);
				getView().showTipNotification(ResManager.loadKDString("请先选择产品编号。", "RedeemBillEdit_5", "tmc-cim-formplugin", new Object[0]));
				// Refreshing the field after cancelling puts the previous value back on screen in
				// place of the rejected input.
				getView().updateView(field);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Routes each field change to the recalculations that depend on it; the order within a case
	 * matters where one step reads another's output.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		super.propertyChanged(args);
		String propName = args.getProperty().getName();
		switch (propName) {
		case "amount":
			checkAmount();
			calRealRevenue();
			break;
		case "tradechannel":
		case "redeemway":
			setMustInput();
			break;
		case "copies":
			checkCopies();
			// checkCopies may reset copies to 0 first, so amount is then recomputed from the
			// corrected copies before the revenue figure.
			calAmount();
			calRealRevenue();
			break;
		case "iopv":
			calAmount();
			setRenewalCopiesAndIopv();
			break;
		case "redeempattern":// 赎回模式
			calExpireDate();
			setDateRange();
			break;
		case "redeemdate":
			calExpireDate();
			setDateRange();
			// Expiry date is recomputed before the plan, because the plan's mandatory check needs
			// it.
			calRevenuePlanInfo();
			calRealRevenue();
			break;
		case "finbillno":
			FinBillNoChgEvt();
			break;
		case "isrevenue":
			calRevenuePlanInfo();
			// Turning revenue off drops the realised revenue and resets the renewal amount to the
			// bare redeemed amount.
			if(!(Boolean)getModel().getValue("isrevenue")){
				getModel().setValue("realrevenue", null);
				getModel().setValue("renewalamount", getModel().getValue("amount"));
			}
			calRealRevenue();
			break;
		case "isrenewal":
			checkCanIsRenewal();
			isRenewalSetMustInput();
			setRenewalAmount();
			setRenewalCopiesAndIopv();
			break;
		case "isrollcapital":
		case "realrevenue":
			setRenewalAmount();
			setCombineInstDuringChange();
			break;
		case "renewalcopies":
		case "renewaliopv":
			calRenewalAmount();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 金额赎回且实收收益为负时，勾选合并利息
	 */
	 private void setCombineInstDuringChange() {
		// 赎回方式
		String redeemWay = (String)getModel().getValue("redeemway");
		// 实收收益
		BigDecimal realRevAmt = (BigDecimal)getModel().getValue("realrevenue");
		// combineinst is only ever ticked here, never cleared; for example an amount redeem with
		// realrevenue -5 ticks it, while realrevenue 10 leaves it unchanged.
		if (RedeemWayEnum.isAmountRedeem(redeemWay)
				&& realRevAmt.compareTo(BigDecimal.ZERO) < 0)
			getModel().setValue("combineinst", Boolean.TRUE);
	}

	// 非暂存状态下，从收益单加载收益计划
	private void calRevenuePlanInfoNotSave() {
		// Rebuilds the grid from the revenue bill whose redeemid equals this bill's id; with
		// isrevenue off the grid is left as loaded.
		boolean isRevenue = (Boolean) getModel().getValue("isrevenue");
		if (isRevenue) {
			getModel().deleteEntryData("entrys");
			Long id = (Long) getModel().getValue("id");
			QFilter qFilter = new QFilter("redeemid", "=", id);
			DynamicObject revenueBill = TmcDataServiceHelper.loadSingle(CimEntityEnum.cim_revenue.getValue(),
					String.join(",", repayProps), qFilter.toArray());
			if (EmptyUtil.isNoEmpty(revenueBill)) {
				// The total is written without marking the form dirty, so showing the stored plan
				// is not treated as a change.
				TmcViewInputHelper.setValWithoutDataChanged(getModel(), "revenueamount", revenueBill.getBigDecimal("revenueamount"));
				TableValueSetter vs = new TableValueSetter();
				vs.addField("startdate");
				vs.addField("enddate");
				vs.addField("days");
				vs.addField("finamount");
				vs.addField("eplanrevenue");
				vs.addField("convertdays");
				vs.addField("erevenueamount");
				DynamicObjectCollection interestCals = revenueBill.getDynamicObjectCollection("entrys");
				// With no stored entries the setter holds zero rows and the grid stays empty after
				// the delete above.
				if (EmptyUtil.isNoEmpty(interestCals))
					for (DynamicObject interestCal : interestCals)
						vs.addRow(new Object[] { interestCal.getDate("startdate"), interestCal.getDate("enddate"),
								interestCal.getInt("days"), interestCal.getBigDecimal("finamount"),
								interestCal.getBigDecimal("eplanrevenue"), interestCal.getInt("convertdays"),
								interestCal.getBigDecimal("erevenueamount") });
				AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
				// Rows are created between beginInit and endInit so the batch insert runs in the
				// model's init mode.
				model.beginInit();
				model.batchCreateNewEntryRow("entrys", vs);
				model.endInit();
				getView().updateView("entrys");
			}
		}
	}

	/**
	 * 产品编号值改变事件方法
	 */
	private void FinBillNoChgEvt() {
		// 自动带出上次赎回日期、交易渠道、证券账号、赎回金额或份数、收款账号等
		DynamicObject finBillNoF7 = (DynamicObject) this.getModel().getValue("finbillno");
		// Nothing is filled when the product is cleared; previously copied values stay.
		if (EmptyUtil.isNoEmpty(finBillNoF7)) {
			QFilter qFilter = new QFilter("finbillno", "=", finBillNoF7.getPkValue());
			// In edit status this bill's own id is excluded, so its saved redeem date is never
			// taken as the previous redemption.
			if (OperationStatus.EDIT.getValue() == this.getView().getFormShowParameter().getStatus().getValue()) {
				qFilter.and("id", "!=", this.getModel().getValue("id"));
			}
			// Sorted by createtime descending with a limit of 1, so only the most recently created
			// other redemption of this product is used.
			DynamicObjectCollection lastRedeem = QueryServiceHelper.query(CimEntityEnum.cim_redeem.getValue(),
					"redeemdate", qFilter.toArray(), "createtime desc", 1);
			if (EmptyUtil.isNoEmpty(lastRedeem)) {
				this.getModel().setValue("lastredeemdate", lastRedeem.get(0).getDate("redeemdate"));
			}
			// 默认为未推收益
			this.getModel().setValue("isrevenue", Boolean.FALSE);
			this.getModel().setValue("tradechannel", finBillNoF7.getString("tradechannel"));
			this.getModel().setValue("securitiesaccno", finBillNoF7.getString("securitiesaccno"));
			String redeemWay = (String) this.getModel().getValue("redeemway");
			// Amount redeem defaults to the product's remaining amount; any other way defaults to
			// its remaining copies and current iopv.
			if (RedeemWayEnum.amount_redeem.getValue().equals(redeemWay)) {
				this.getModel().setValue("amount", finBillNoF7.getBigDecimal("surplusamount"));
			}else {
				this.getModel().setValue("copies", finBillNoF7.getBigDecimal("surpluscopies"));
				this.getModel().setValue("iopv", finBillNoF7.getBigDecimal("iopv"));
			}
			String expireRedeposit = finBillNoF7.getString("expireredeposit");
			// Either principal-redeposit setting ticks isrenewal; other settings leave the current
			// value as it is.
			if (StringUtils.equals(ExpireRedepositTypeEnum.PRINCIPALREDEPOSIT.getValue(), expireRedeposit)
					|| StringUtils.equals(ExpireRedepositTypeEnum.PRINCIPALINTREDEPOSIT.getValue(), expireRedeposit)) {
				this.getModel().setValue("isrenewal", Boolean.TRUE);
			}
			// 收款账号（如果申购单存在结算账户，则默认关联结算账户）。
			DynamicObject settleAccount = finBillNoF7.getDynamicObject("settleaccount");
			// Without a settlement account the receiving account falls back to the product's
			// finance account; otherwise the settlement account's number and reference are used.
			if (EmptyUtil.isEmpty(settleAccount)) {
				this.getModel().setValue("recaccount", finBillNoF7.getString("finaccount"));
				this.getModel().setValue("recaccountf7", finBillNoF7.getDynamicObject("finaccountf7"));
			} else {
				this.getModel().setValue("recaccount", finBillNoF7.getString("settleaccount.bankaccountnumber"));
				this.getModel().setValue("recaccountf7", finBillNoF7.getDynamicObject("settleaccount"));
			}
		}
	}

	/**
	 * 校验赎回金额值
	 */
	private void checkAmount() {
		// Amount is checked only for amount redeem, e.g. remaining 1000 with amount 1200 warns and
		// resets amount to 0, while amount 300 sets surplusamount to 700 and rebuilds the plan.
		DynamicObject finBillNoF7 = (DynamicObject) this.getModel().getValue("finbillno");

		if (EmptyUtil.isNoEmpty(finBillNoF7)) {
			String redeemWay = (String) this.getModel().getValue("redeemway");

			if (RedeemWayEnum.amount_redeem.getValue().equals(redeemWay)) {

				BigDecimal	amount = (BigDecimal) getModel().getValue("amount");

				BigDecimal surplusAmount = finBillNoF7.getBigDecimal("surplusamount");

				if (amount.compareTo(surplusAmount) > 0) {
					this.getView().showTipNotification(ResManager.loadKDString("赎回金额不允许超过理财剩余金额，请重新输入。", "RedeemBillEdit_0",
							"tmc-cim-formplugin", new Object[0]));
					// The reset skips the change event, so it does not recurse into this check.
					TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "amount", BigDecimal.ZERO);
				} else {
					// surplusamount on this bill is what the product will have left after this
					// redemption, not the product's own remaining value.
					getModel().setValue("surplusamount", surplusAmount.subtract(amount));
					
					// A zero amount keeps the surplus update but skips the plan, which would have
					// nothing to calculate.
					if(BigDecimal.ZERO.compareTo(amount) < 0)
						calRevenuePlanInfo();
				}
			}
		}else {
			// With no product, the missing-field prompt appears and the amount is zeroed, since it
			// cannot be checked.
			TmcViewInputHelper.checkMustInput(getView(), getModel(), false, "finbillno");
			TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "amount", BigDecimal.ZERO);
		}
	}
	
	/**
	 * 校验赎回份数
	 */
	private void checkCopies() {
		
		String redeemWay = (String) this.getModel().getValue("redeemway");
		
		DynamicObject finBillNoF7 = (DynamicObject) this.getModel().getValue("finbillno");
		
		// Only copies redeems with a selected product are checked.
		if (RedeemWayEnum.copies_redeem.getValue().equals(redeemWay) && finBillNoF7 != null) {
			
			BigDecimal copies = (BigDecimal) getModel().getValue("copies");
			
			BigDecimal surplusCopies = finBillNoF7.getBigDecimal("surpluscopies");
			
			// For example, remaining copies 50 with copies 60 warns and resets to 0, while copies
			// 20 leaves surpluscopies at 30.
			if(copies.compareTo(surplusCopies) > 0) {
				this.getView()
				.showTipNotification(ResManager.loadKDString("赎回份数不允许超过理财剩余份数，请重新输入。",
						"RedeemBillEdit_1", "tmc-cim-formplugin", new Object[0]));
				
				TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "copies", 0);
			}else {
				getModel().setValue("surpluscopies", surplusCopies.subtract(copies));
			}
		}
	}

	/**
	 * 赎回渠道、赎回方式必录设置
	 */
	private void setMustInput() {
		String tradeChannel = (String)getModel().getValue("tradechannel");
		String redeemWay = (String)getModel().getValue("redeemway");
		// Amount redeem needs surplusamount and frees the copy fields; the copies branch below
		// does the reverse.
		if(RedeemWayEnum.amount_redeem.getValue().equals(redeemWay)){
			TmcViewInputHelper.registerMustInput(getView(), false, new String[]{"copies", "surpluscopies", "iopv"});
			TmcViewInputHelper.registerMustInput(getView(), true, new String[]{"surplusamount"});
		}
		// 当赎回渠道为线上或赎回方式非份数赎回时，赎回金额必录
		TmcViewInputHelper.registerMustInput(getView(), TradeChannelEnum.ONLINE.getValue().equals(tradeChannel) 
				|| !RedeemWayEnum.copies_redeem.getValue().equals(redeemWay), new String[]{"amount"});
		
		if (RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)) {
			TmcViewInputHelper.registerMustInput(getView(), true, new String[] { "copies", "surpluscopies", "iopv" });
			// realrevenue is optional for copies redeem because calRealRevenue derives it from
			// amount and copies.
			TmcViewInputHelper.registerMustInput(getView(), false, new String[] { "surplusamount", "realrevenue" });
		}
	}

	/**
	 * 设置日期的范围
	 */
	private void setDateRange() {
		// 赎回日期：赎回日期不能小于上次赎回日期。
		Date lastRedeemDate =(Date)getModel().getValue("lastredeemdate");
		// Minimum dates are only set when a bound exists; an earlier minimum is not cleared when
		// the source date is empty.
		if(EmptyUtil.isNoEmpty(lastRedeemDate)){
			DateEdit redeemDate = (DateEdit) getControl("redeemdate");
			redeemDate.setMinDate(lastRedeemDate);
		}
		// 到期日期：到期日期不能小于赎回日期
		Date redeemDate = (Date)getModel().getValue("redeemdate");
		if(EmptyUtil.isNoEmpty(redeemDate)){
			DateEdit expireDate = (DateEdit) getControl("expiredate");
			expireDate.setMinDate(redeemDate);
		}
	}
	
	/**
	 * 份数赎回时，计算金额
	 */
	private void calAmount(){
		String redeemWay = (String) getModel().getValue("redeemway");
		if(RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)){
			BigDecimal buyCopies = (BigDecimal)getModel().getValue("copies");
			BigDecimal iopv = (BigDecimal)getModel().getValue("iopv");
			// For example, 100 copies at iopv 1.05 gives amount 105.00; amount redeem keeps the
			// typed amount.
			BigDecimal amount = iopv.multiply(buyCopies);
			getModel().setValue("amount",amount);
		}
	}
	
	/**
	 * 根据续存份数和续存净值计算续存金额
	 */
	private void calRenewalAmount(){
		BigDecimal renewalCopies = (BigDecimal)getModel().getValue("renewalcopies");
		BigDecimal renewalIopv = (BigDecimal)getModel().getValue("renewaliopv");
		// Renewal amount is net value times renewal copies, e.g. 200 copies at 1.10 gives 220.00.
		BigDecimal renewalAmount = renewalIopv.multiply(renewalCopies);
		getModel().setValue("renewalamount",renewalAmount);
	}
	
	/**
	 * 根据赎回模式计算到期日期
	 */
	private void calExpireDate(){
		Date redeemDate = (Date) getModel().getValue("redeemdate");
		if(EmptyUtil.isNoEmpty(redeemDate)){
			// Expiry is the redeem date shifted by redeempattern days through
			// DateUtils.getNextDay; without a redeem date the expiry is left untouched.
			int redeemPattern = (int)getModel().getValue("redeempattern");
			getModel().setValue("expiredate", DateUtils.getNextDay(redeemDate, redeemPattern));
		}
	}
	
	/**校验是否可以续存*/
	private void checkCanIsRenewal(){
		// Only ticking is checked; each failed check unticks isrenewal again.
		boolean isRenewal = (boolean)getModel().getValue("isrenewal");
		if(isRenewal){
			if(!TmcViewInputHelper.checkMustInput(getView(), getModel(), false, "finbillno")){
				getModel().setValue("isrenewal", false);
			} else {
				DynamicObject finBillNoF7 = (DynamicObject) this.getModel().getValue("finbillno");
				// 申购单到期日为空时不能打开理财续期
				Date expireDate = finBillNoF7.getDate("expiredate");
				if(EmptyUtil.isEmpty(expireDate)){
					this.getView().showTipNotification(ResManager.loadKDString("申购单的到期日为空时，不允许打开“理财续期”。", "RedeemBillEdit_3", "tmc-cim-formplugin", new Object[0]));
					this.getModel().setValue("isrenewal", false);
				} else {
					// 当剩余金额或份数不为0时不能勾选理财续期
					BigDecimal surplusAmount = (BigDecimal)getModel().getValue("surplusamount");
					BigDecimal surplusCopies = (BigDecimal)getModel().getValue("surpluscopies");
					// Renewal is allowed only on the final redemption, when both remaining amount
					// and remaining copies are zero.
					if( BigDecimal.ZERO.compareTo(surplusAmount) != 0 ||  BigDecimal.ZERO.compareTo(surplusCopies) != 0){
						getModel().setValue("isrenewal", false);
						this.getView().showTipNotification(ResManager.loadKDString("请在最后一次赎回时开启理财续期。", "RedeemBillEdit_4", "tmc-cim-formplugin", new Object[0]));;
					}
				}
			}
		}
	}
	
	/**续存时，设置字段是否必录*/
	private void isRenewalSetMustInput(){
		boolean isRenewal = (boolean)getModel().getValue("isrenewal");
		// Amount redeem requires the roll-capital flag and renewal amount; copies redeem requires
		// renewal copies and net value.
		if(isRenewal){
			String redeemWay = (String) this.getModel().getValue("redeemway");
			if(RedeemWayEnum.amount_redeem.getValue().equals(redeemWay)){
				TmcViewInputHelper.registerMustInput(getView(), true, new String[]{"isrollcapital","renewalamount"});
			} else {
				TmcViewInputHelper.registerMustInput(getView(), true, new String[]{"renewalcopies","renewaliopv"});
			}
		}else{
			// Unticking renewal makes all four renewal fields optional, whichever redeem way set
			// them.
			TmcViewInputHelper.registerMustInput(getView(), false, new String[]{"isrollcapital","renewalamount","renewalcopies","renewaliopv"});
		}
	}
	
	/**
	 * 设置续存金额
	 */
	private void setRenewalAmount(){
		// 当续存时设置续存金额，默认为不转增本金，续存金额为理财金额；
	   // 当转增本金时，续存金额=理财金额+实收税后收益；不续存时续存金额为0
		boolean isRenewal = (boolean)getModel().getValue("isrenewal");
		// Starts from the product's amount, not this bill's redeemed amount; e.g. product 10000
		// with realrevenue 250 gives 10250 when rolling capital, 10000 when not, and 0 without
		// renewal.
		BigDecimal renewalAmount = BigDecimal.ZERO;
		if(isRenewal){
			boolean isRollCapital = (boolean)getModel().getValue("isrollcapital");
			
			DynamicObject finBillNoF7 = (DynamicObject) this.getModel().getValue("finbillno");
			
			renewalAmount = finBillNoF7.getBigDecimal("amount");
			
			if(isRollCapital){
				BigDecimal realRevenue = (BigDecimal) getModel().getValue("realrevenue");
				renewalAmount = renewalAmount.add(realRevenue);
			}
		}
		getModel().setValue("renewalamount", renewalAmount);
	}
	/**
	 * 设置续存份数，续存净值
	 */
	private void setRenewalCopiesAndIopv() {
		// 当续存时续存份数取申购单上的买入份数，续存净值取当前净值
		String redeemWay = (String) this.getModel().getValue("redeemway");
		// 份数赎回要录入续存份数和续存净值
		if (RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)) {
			boolean isRenewal = (boolean) getModel().getValue("isrenewal");
			// Renewal copies come from the product's bought copies, read as an int, and the net
			// value from this bill's current iopv; without renewal both become zero.
			int renewalCopies = 0;
			BigDecimal renewalIopv = BigDecimal.ZERO;
			if (isRenewal) {
				DynamicObject finBillNoF7 = (DynamicObject) this.getModel().getValue("finbillno");
				renewalCopies = finBillNoF7.getInt("buycopies");
				renewalIopv = (BigDecimal) getModel().getValue("iopv");
			}
			getModel().setValue("renewalcopies", renewalCopies);
			getModel().setValue("renewaliopv", renewalIopv);
		}
	}

	
	/**
	 * 计算收益计划信息
	 */
	private void calRevenuePlanInfo() {
		// Always clears and rebuilds the plan; with revenue off it only clears.
		boolean isRevenue = (boolean)getModel().getValue("isrevenue");
		if (isRevenue) {
			// 如果产品编号、赎回金额、赎回日期、到期日期未录则默认为未推收益
			if (!vailMustInput()) {
				// Missing product, amount, redeem date or expiry date turns revenue off in place
				// of building a plan.
				getModel().setValue("isrevenue", Boolean.FALSE);
				return;
			}
			// The dirty flag is saved here and restored at the end, so an automatic rebuild keeps
			// the form's prior state.
			boolean dataChanged = getModel().getDataChanged();
			TmcViewInputHelper.setValWithoutDataChanged(getModel(), "revenueamount", BigDecimal.ZERO);
			getModel().deleteEntryData("entrys");
			DynamicObject finBillNoF7 = (DynamicObject) getModel().getValue("finbillno");

			Long finBillId = (Long) finBillNoF7.getPkValue();
			
			DynamicObject finBill = TmcDataServiceHelper.loadSingle(finBillNoF7.getPkValue(),
					CimEntityEnum.cim_finsubscribe.getValue());

			Date lastEndIntDate = finBill.getDate("endinstdate");

			Date redeemDate = (Date) getModel().getValue("redeemdate");
			// 赎回日期不能小于当前申购单的上次收益日
			if (lastEndIntDate != null && redeemDate.before(lastEndIntDate)) {
				
				String billStatus = (String) getModel().getValue("billstatus");
				
				if(!BillStatusEnum.SAVE.getValue().equals(billStatus))
					return;
				
				this.getView().showTipNotification(
						ResManager.loadKDString("赎回单的赎回日期必须大于当前申购单的上次收益日%s。", "RedeemBillEdit_2", "tmc-cim-formplugin", new Object[] { 
						DateUtils.formatString(lastEndIntDate, "yyyy-MM-dd")}));
				return;
			}
			
			// A null result leaves the grid empty and revenueamount at zero.
			IntBillInfo intBill = getIntBillInfo(finBillId, lastEndIntDate, redeemDate);
			if (intBill != null) {
				TmcViewInputHelper.setValWithoutDataChanged(getModel(), "revenueamount", intBill.getAmount());
				TableValueSetter vs = new TableValueSetter();
				vs.addField("startdate");
				vs.addField("enddate");
				vs.addField("days");
				vs.addField("finamount");
				vs.addField("eplanrevenue");
				vs.addField("convertdays");
				vs.addField("erevenueamount");
				// Detail principle maps to finamount, rate to eplanrevenue and basis days to
				// convertdays, in the addField order above.
				for (IntBillDetailInfo detail : intBill.getDetails()) {
					vs.addRow(new Object[] { 
						detail.getBeginDate(), 
						detail.getEndDate(), 
						detail.getDays(), 
						detail.getPrinciple(), 
						detail.getRate(), 
						detail.getBasisDay(), 
						detail.getAmount() });
				}
				AbstractFormDataModel model = (AbstractFormDataModel)getModel();
				model.batchCreateNewEntryRow("entrys", vs);
				getView().updateView("entrys");
				getModel().setDataChanged(dataChanged);
			}
		} else {
			// With revenue off, the total is zeroed without a dirty mark and the grid is cleared.
			TmcViewInputHelper.setValWithoutDataChanged(getModel(), "revenueamount", BigDecimal.ZERO);
			getModel().deleteEntryData("entrys");
		}
	}
	
	/** 获取收益计算信息 
	 * @param finBillId 产品Id
	 * @param lastEndIntDate 上次收益日
	 * @param redeemDate 赎回日期
	 * @return IntBillInfo
	 * */
	private IntBillInfo getIntBillInfo(Long finBillId, Date lastEndIntDate, Date redeemDate) {

		IntBillInfo intBill;
		BigDecimal amount = (BigDecimal) getModel().getValue("amount"); 

		BigDecimal surplusAmount = (BigDecimal) getModel().getValue("surplusamount");

		// A partial redemption (nonzero surplus) is calculated from the redeem date and redeemed
		// amount. The final redemption covers the span from the day after the last income date up
		// to the redeem date.
		if (BigDecimal.ZERO.compareTo(surplusAmount) != 0) {
			intBill = RevenueCalcHelper.callInt(finBillId, redeemDate, amount);
		}else {
			// A null last income date is passed on unchanged, leaving the start of the period to
			// the helper.
			if(EmptyUtil.isNoEmpty(lastEndIntDate)){
				lastEndIntDate = DateUtils.getNextDay(lastEndIntDate, 1);
			}
			intBill = RevenueCalcHelper.callInt(finBillId, lastEndIntDate, redeemDate);
		}
		return intBill;
	}
	
	
	/**
	 * 计算赎回的实收收益金额
	 */
	private void calRealRevenue(){
		String redeemWay = (String) this.getModel().getValue("redeemway");
		
		DynamicObject finBillNoF7 = (DynamicObject) this.getModel().getValue("finbillno");
		if (EmptyUtil.isEmpty(finBillNoF7)) {
			return;
		}
		
		// The product's last income date and purchase net value are reread from storage rather
		// than taken from the F7 value.
		Long finBillId = (Long)finBillNoF7.getPkValue();
		
		//获取产品上次收益日和净值
		DynamicObject finBill = TmcDataServiceHelper.loadSingle(
				CimEntityEnum.cim_finsubscribe.getValue(), "endinstdate,iopv", 
				new QFilter[] { new QFilter("id", "=", finBillId) });
		
		//金额赎回
		if(RedeemWayEnum.amount_redeem.getValue().equals(redeemWay)){
			// For amount redeem, realrevenue is refreshed only while revenue is on; otherwise it
			// keeps its current value.
			boolean isRevenue = (boolean)getModel().getValue("isrevenue");
			if (isRevenue) {
				Date lastEndIntDate = finBill.getDate("endinstdate");
				Date redeemDate = (Date) getModel().getValue("redeemdate");
				IntBillInfo intBill = getIntBillInfo(finBillId, lastEndIntDate, redeemDate);
				if(intBill != null){
					TmcViewInputHelper.setValWithoutDataChanged(getModel(), "realrevenue", intBill.getAmount());
				}
			}
		}else{//份数赎回
			BigDecimal redeemAmount =  (BigDecimal) this.getModel().getValue("amount");
			BigDecimal copies= (BigDecimal) getModel().getValue("copies");
			BigDecimal iopv = finBill.getBigDecimal("iopv");
			// For copies redeem, revenue is redeemed amount minus the product's net value times
			// copies; e.g. 105 for 100 copies at product iopv 1.00 gives 5.
			BigDecimal realRevenue = redeemAmount.subtract(iopv.multiply(copies));
			
			TmcViewInputHelper.setValWithoutDataChanged(getModel(), "realrevenue", realRevenue);
			
		}
		
	}
	
	/** 验证收益必录字段*/
	private boolean vailMustInput() {
		// 是否带收益校验必录
		return TmcViewInputHelper.checkMustInput(getView(), getModel(), false, new String[] { 
				"finbillno", "amount", "redeemdate", "expiredate"});
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate)args.getSource();
		// Both save and submit first sync ispushrev with whether the plan grid has rows.
		switch (op.getOperateKey()) {
		case "save":
			setIsPushRevValue();
			break;
		case "submit":
			beforeDoSubmit(args);
			break;
		default:
			break;
		}
	}

	
	/**
	 * 提交时， 判断是否有收益计划
	 * @param args
	 */
	private void beforeDoSubmit(BeforeDoOperationEventArgs args) {
		
		setIsPushRevValue();
		
		boolean isRevenue = (boolean) getModel().getValue("isrevenue");
		
		if(isRevenue) {
			Object pkId = getModel().getValue("id");
			// When a revenue bill is wanted but this bill is not yet stored, submit is cancelled,
			// a bill number is drawn from the code rule, and "beforesubmit" is run. Submit is
			// re-invoked only if that succeeds, so the new submit passes through this check again.
			if (!TmcDataServiceHelper.exists(pkId, CimEntityEnum.cim_redeem.getValue())) {

				args.setCancel(true);

				String newNumber = CodeRuleServiceHelper.getNumber(CimEntityEnum.cim_redeem.getValue(),
						this.getModel().getDataEntity(), null);
				this.getModel().setValue("billno", newNumber);
				OperationResult invokeSave = this.getView().invokeOperation("beforesubmit");
				if (invokeSave.isSuccess()) {
					this.getView().invokeOperation("submit");
				}
			}
		}
	}
	
	/**
	 * 根据收益计划分录设置是否推收益的值
	 */
	private void setIsPushRevValue() {
		
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("entrys");
		
		// ispushrev is true exactly when the grid has at least one row.
		if(entryEntity.size() > 0) {
			getModel().setValue("ispushrev", Boolean.TRUE);
		}else {
			getModel().setValue("ispushrev", Boolean.FALSE);
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		// After save or submit the plan is rebuilt from current values; once past SAVE status, a
		// redeem date before the last income date makes this return quietly.
		if("save".equals(operateKey) 
				|| "submit".equals(operateKey)) {
			calRevenuePlanInfo();
		}
	}
}
