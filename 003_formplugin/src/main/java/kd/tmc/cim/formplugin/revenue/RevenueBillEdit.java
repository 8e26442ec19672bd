/*
 * Edit-form logic for a dividend bill that is tied to a selected financial bill in finbillno. When
 * the bill is new, or when the financial bill or a date changes, the code derives the dividend
 * start and end dates, limits which expiry dates can be picked, and rebuilds the planned dividend
 * rows in entrys. Changes to copies and iopv recompute revenueamount, and realrate is refreshed
 * from amount and the planned rows. All state is shared through the form's data model, so each
 * step reads values that earlier steps wrote.
 */
package kd.tmc.cim.formplugin.revenue;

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
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.DateEdit;
import kd.tmc.cim.common.enums.BonusWayEnum;
import kd.tmc.cim.common.helper.RevenueCalcHelper;
import kd.tmc.fbp.common.enums.IntHTRuleEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RevenueBillEdit extends AbstractBillPlugIn {
	
	/**
	 * 数据绑定完成后事件
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The end date is set before the start date and plan rows are built.
		if (OperationStatus.ADDNEW == getView().getFormShowParameter().getStatus()) {// 新增，设置预计分红结束日期
			setRevenueEndDate();
			FinBillNoChgEvt();
		}
		// Values filled in by default while binding are not counted as user edits, so a new bill
		// starts out clean.
		getModel().setDataChanged(false);
		// 必填字段：分红金额
		TmcViewInputHelper.registerMustInput(this.getView(), true, "amount");
	}
	
	/**
	 * 属性值修改事件
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		super.propertyChanged(args);
		String propName = args.getProperty().getName();
		switch (propName) {
			case "expiredate" :
				setRevenueEndDate();
				break;
			case "finbillno" :
				// Order matters here: the start date and plan rows are written first, then the end
				// date, and the rate comes last because it reads the plan rows.
				FinBillNoChgEvt();
				setRevenueEndDate();
				calRealRate();
				break;
			case "revenuestartdate" :
			case "revenueenddate" :
				calRevenueDays();// 计算分红持有天数
				DynamicObject finBillNoF7 = (DynamicObject) getModel().getValue("finbillno");
				// The plan rows and the rate need a financial bill. Without one, only the day
				// count is refreshed.
				if (EmptyUtil.isNoEmpty(finBillNoF7)) {
					calRevenuePlanInfo(finBillNoF7);// 计算分红预计明细
					calRealRate();// 计算预计年化理财收益率
				}
				break;
			case "copies" :
				checkCopies();// 分红份数合规性校验
				calAmount();// 计算分红金额
				break;
			case "iopv" :
				calAmount();// 计算分红金额
				break;
			case "amount" :
				calRealRate();// 计算预计年化理财收益率
				break;
		}
	}
	
	/**
	 * Fills in the start date and the allowed expiry range from the selected financial bill, then
	 * rebuilds the plan. Nothing happens when no financial bill is selected.
	 */
	private void FinBillNoChgEvt() {
		DynamicObject finBillNoF7 = (DynamicObject) getModel().getValue("finbillno");
		if (EmptyUtil.isNoEmpty(finBillNoF7)) {
			// 分红起始日期
			Date endInstDate = finBillNoF7.getDate("endinstdate");
			Date revenueStartDate;
			// The start date comes from the day getNextDay derives from endinstdate. When
			// endinstdate is empty, intdate is used instead.
			if (EmptyUtil.isEmpty(endInstDate)) {
				revenueStartDate = finBillNoF7.getDate("intdate");
			} else {
				revenueStartDate = DateUtils.getNextDay(endInstDate, 1);
			}
			getModel().setValue("revenuestartdate", revenueStartDate);
					
			Date purchaseDate = finBillNoF7.getDate("valuedate");
			DateEdit expireDate = (DateEdit) getControl("expiredate");
			expireDate.setMinDate(purchaseDate);
			Date date = finBillNoF7.getDate("expiredate");
			expireDate.setMaxDate(date);
					
			// 更新预计分红截止日：最小日期
			Date endinstDate = finBillNoF7.getDate("endinstdate");
			// This runs after the valuedate lower bound is set, so a non-empty endinstdate
			// replaces valuedate as the earliest expiry date allowed.
			if (EmptyUtil.isNoEmpty(endinstDate)) { 
				expireDate.setMinDate(endinstDate);
			}
			calRevenuePlanInfo(finBillNoF7);
		}
	}
	
	/**
	 * Rebuilds the plan rows only for the amount_bonus way, and clears them first so old rows
	 * never stay. When expiredate is empty, the rows are left empty and revenueamount is not
	 * changed.
	 */
	private void calRevenuePlanInfo(DynamicObject finBillNoF7) {
		String bonusWay = (String) getModel().getValue("bonusway");
		if (BonusWayEnum.amount_bonus.getValue().equals(bonusWay)) {// 保证分配
			getModel().deleteEntryData("entrys");
			Date beginDate = (Date) getModel().getValue("revenuestartdate");
			Date endDate = (Date) getModel().getValue("expiredate");
			if (EmptyUtil.isEmpty(endDate)) return;
			// The period passed in ends at expiredate, not at revenueenddate.
			IntBillInfo intBill = RevenueCalcHelper.callInt((Long)finBillNoF7.getPkValue(), beginDate, endDate);
			if (EmptyUtil.isNoEmpty(intBill) && EmptyUtil.isNoEmpty(intBill.getDetails())) {
				getModel().setValue("revenueamount", intBill.getAmount());
				TableValueSetter vs = new TableValueSetter();
	        	vs.addField("startdate");
	        	vs.addField("enddate");
	        	vs.addField("days");
	        	vs.addField("finamount");
	        	vs.addField("eplanrevenue");
	        	vs.addField("convertdays");
	        	vs.addField("erevenueamount");
	        	for (IntBillDetailInfo detail : intBill.getDetails()) {
	        		// The values must be in the same order as the addField calls above, because
	        		// each row maps to the fields by position.
	        		vs.addRow(new Object[] {detail.getBeginDate(),detail.getEndDate(),detail.getDays(),
	        				detail.getPrinciple(),detail.getRate(),detail.getBasisDay(),detail.getAmount()});
	        	}
	        	AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
	        	// The dirty flag is saved before the rows are created and put back afterwards, so
	        	// the generated rows do not make the form look edited.
	        	boolean dataChanged = getModel().getDataChanged();
	        	model.batchCreateNewEntryRow("entrys", vs);
	        	getModel().setDataChanged(dataChanged);
				this.getView().updateView("entrys");
			}
		}
	}
	
	private void setRevenueEndDate() {
		Date expireDate = (Date)getModel().getValue("expiredate");
		if (expireDate != null) {
			// The default rule is headnotail. A product whose profittype is cash uses its own
			// intheadtailrule, and Enum.valueOf throws if that stored text is not the name of a
			// constant.
			IntHTRuleEnum intHTRuleEnum = IntHTRuleEnum.headnotail;
			DynamicObject finBillNoF7 = (DynamicObject) getModel().getValue("finbillno");
			if (EmptyUtil.isNoEmpty(finBillNoF7)) {
				DynamicObject productFactory = finBillNoF7.getDynamicObject("productfactory");
				if (EmptyUtil.isNoEmpty(productFactory)) {
					productFactory = TmcDataServiceHelper.loadSingle(productFactory.getPkValue(), "cim_investmodel", "profittype,intheadtailrule");
					if ("cash".equals(productFactory.getString("profittype"))) {// 到期兑付
						intHTRuleEnum = IntHTRuleEnum.valueOf(productFactory.getString("intheadtailrule"));
					}
				}
			}
			// With headnotail or noheadnotail, the end date is what getLastDay derives from
			// expiredate. With any other rule, expiredate is used as it is.
			switch (intHTRuleEnum) {
				case headnotail :
				case noheadnotail :
					expireDate = DateUtils.getLastDay(expireDate ,1);
					break;
			}
			getModel().setValue("revenueenddate", expireDate);
		}
	}
	
	private void calRevenueDays() {
		Date revenueStartDate = (Date)getModel().getValue("revenuestartdate");
		Date revenueEndDate = (Date)getModel().getValue("revenueenddate");
		if (EmptyUtil.isNoEmpty(revenueStartDate) && EmptyUtil.isNoEmpty(revenueEndDate)) {
			// The day count is set only when both dates are present. The long difference is cast
			// down to int.
			getModel().setValue("revenuedays", (int)DateUtils.getDiffDays(revenueStartDate, revenueEndDate));
		}
	}
	
	private void checkCopies() {
		String bonusWay = (String)getModel().getValue("bonusway");
		DynamicObject finBillNoF7 = (DynamicObject)getModel().getValue("finbillno");
		// Applies only to the copies_bonus way when a financial bill is selected.
		if (BonusWayEnum.copies_bonus.getValue().equals(bonusWay) && EmptyUtil.isNoEmpty(finBillNoF7)) {// 比例分配
			int copies = (int)getModel().getValue("copies");
			int surplusCopies = finBillNoF7.getInt("surpluscopies");
			if (copies > surplusCopies) {
				this.getView().showTipNotification(ResManager.loadKDString("分红份数不允许超过理财剩余份数，请重新输入。", "RevenueBillEdit_1", "tmc-cim-formplugin", new Object[0]));
				// Copies is reset to 0 by a helper named for skipping the change event. The caller
				// then runs calAmount with 0 copies, so revenueamount becomes 0.
				TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "copies", 0);
				return;
			}
		}
	}
	
	private void calAmount() {
		DynamicObject finBillNoF7 = (DynamicObject)getModel().getValue("finbillno");
		if (EmptyUtil.isNoEmpty(finBillNoF7)) {
			String bonusWay = (String)getModel().getValue("bonusway");
			if (BonusWayEnum.copies_bonus.getValue().equals(bonusWay)) {// 比例分配
				int buyCopies = (int)getModel().getValue("copies");
				BigDecimal iopv = (BigDecimal)getModel().getValue("iopv");// 标分IOPV
				BigDecimal finIopv = finBillNoF7.getBigDecimal("iopv");// 理财IOPV
				// Example: 10 copies with a financial-bill IOPV of 1.05 and a bill IOPV of 1.00
				// gives 10 × 0.05 = 0.50.
				BigDecimal amount = new BigDecimal(buyCopies).multiply(finIopv.subtract(iopv));
				getModel().setValue("revenueamount", amount);
			}
		}
	}
	
	/**
	 * 操作执行后事件
	 */
	@Override
	public void afterDoOperation(final AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		// After a successful save or submit, the plan is regenerated from the stored values and
		// the form is marked clean again.
		if (("save".equals(operateKey) || "submit".equals(operateKey))
				&& args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
			DynamicObject finBillNoF7 = (DynamicObject) getModel().getValue("finbillno");
			if (EmptyUtil.isNoEmpty(finBillNoF7)) {
				calRevenuePlanInfo(finBillNoF7);
			}
			getModel().setDataChanged(false);
		}
	}
	
	private void calRealRate() {
		BigDecimal revenueAmt = (BigDecimal) this.getModel().getValue("amount");
		DynamicObjectCollection rows = this.getModel().getEntryEntity("entrys");
        // When there is no amount or there are no plan rows, realrate is cleared instead of
        // keeping an old value.
        if (EmptyUtil.isAnyoneEmpty(revenueAmt, rows)) {
        	getModel().setValue("realrate", null);
            return;
        }
        getModel().setValue("realrate", RevenueCalcHelper.calcRealRate(rows, revenueAmt));
	}

}
