/*
 * Drives the edit form of a finance purchase application. The header entry s_entry holds one row
 * per scheme, and the card entry c_entry is row 0 of the child entry under the current s_entry
 * row. propertyChanged routes each card field change to a handler: handlers validate dates and the
 * term, derive amount, units and net value from one another, and recompute planned revenue with
 * RedeemBillHelper.calPlanAmount. syncCardInfo then copies the card field into the matching s_
 * column. Derived writes go through setValWithoutPropChgEvt rather than the model's setValue.
 * afterAddRow stamps each new row with a scheme id and a code-rule number, and beforeF7Select
 * filters the account and product pickers.
 */
package kd.tmc.cim.formplugin.apply;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.tmc.cim.common.enums.BonusWayEnum;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.cim.common.helper.RedeemBillHelper;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 理财购买申请表单插件
 * 
 */
public class FinApplySchemeBillEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

	/**
	 * This plugin filters the product, finance account and settlement account pickers itself.
	 * c_finaccount is registered for clicks so that click can open the finaccountf7 picker.
	 */
	@Override
	public void registerListener(EventObject e) {
		// 注册事件
		BasedataEdit productFactoryEdit = this.getControl("c_productfactory");
		productFactoryEdit.addBeforeF7SelectListener(this);
		BasedataEdit accountEdit = this.getControl("c_finaccountf7");
		accountEdit.addBeforeF7SelectListener(this);
		BasedataEdit settleAccount = this.getControl("c_settleaccount");
		settleAccount.addBeforeF7SelectListener(this);
		addClickListeners("c_finaccount");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		super.propertyChanged(args);
		String propName = args.getProperty().getName();
		// Several handlers end in callPlanAmount, so one edit can recompute and resync the planned
		// revenue more than once.
		switch (propName) {

		// Order matters: units or net value are derived first, the planned revenue is then
		// recomputed from the new amount, and only after that is c_amount copied into s_amount.
		case "c_amount":
			// 认购金额联动计算认购份额
			calByFinAmount();
			// 联动计算预期理财收入
			callPlanAmount();
			//给单据体的字段赋值
			syncCardInfo(propName);
			break;
		case "c_finorginfo":
		case "c_productno":
		case "c_name":
        // These fields need no derivation, only a copy of the card value into the s_ column of the
        // current row.
        case "c_planamount":
			//给单据体的字段赋值
            syncCardInfo(propName);
            break;
        case "c_redeemway":
            // 赎回方式变更事件
            redeemWayChgEvt();
            break;
        case "c_expiredate":
            // 理财到期日变更事件
            expireDateChgEvt();
            break;
        case "c_valuedate":
            // 理财开始日变更事件
            valueDateChgEvt((Date) args.getChangeSet()[0].getOldValue());
            break;
        case "c_term":
            // 理财期限变更事件
            termChgEvt((String) args.getChangeSet()[0].getOldValue());
            break;
		case "c_buycopies":
			// 联动计算净值
			calByFinCopies();
			break;
		case "c_iopv":
			// 联动计算金额
			calByFinIopv();
			break;
		case "c_productfactory":
			// 理财产品变更事件
			productFactoryChgEvt();
			break;
		case "c_planrevenue":
		case "c_basis":
			// 联动计算预期理财收入
			callPlanAmount();
			break;
		case "c_intdate":
			// 起息日变更事件
			intDateChgEvt((Date) args.getChangeSet()[0].getOldValue());
			break;
		// finaccountf7 is a header field, not a card field; its change fills the card account
		// fields, in inquiry mode only.
		case "finaccountf7":
            // 询价模式，理财账号变更事件
            finAcctChgEvt();
            break;
		case "c_finaccount":
			//理财账号变更时清空卡片分录的理财账号F7
			this.setCardEntryValue("c_finaccountf7", null);
			break;
		case "currency":
			//如果是询价模式的话，就同时设置分录的本币 
			Boolean inquiry = (Boolean) this.getModel().getValue("inquiry");
			if(inquiry) {
				int rowCount = this.getModel().getEntryRowCount("s_entry");
				for(int i=0;i<rowCount;i++) {
					this.getModel().setValue("s_currency", this.getModel().getValue("currency"), i);
				}
			}
			break;
		}
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
        if(StringUtils.equals(key, "c_finaccount")) {
        	//点击F7选择理财账号的字段
        	BasedataEdit finAccountF7 = this.getControl("finaccountf7");
        	// Clicking the text field opens the picker of finaccountf7, whose pick then reaches
        	// finAcctChgEvt through the finaccountf7 case of propertyChanged.
        	finAccountF7.click();
        }
    }
	
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
	    super.afterAddRow(e);
	    //确定行号
	    int currRowIndex = e.getRowDataEntities()[0].getRowIndex(); //行号
	    if(currRowIndex < 0) {
	    	return;
	    }
	    //切换卡片分录
	    CardEntry cardEntry = this.getControl("s_entry");
	    cardEntry.selectCard(currRowIndex);
	    
	    //初始值
		DynamicObjectCollection entryCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("s_entry");
		if(!CollectionUtils.isEmpty(entryCollection)) {
			// Each added row gets a new id for a future cim_finscheme record, kept both in
			// s_schemeid and on the card.
			long schemeId =  DB.genLongId("cim_finscheme");
			// Values are written at the entry's current row index, not at currRowIndex from the
			// event; selecting the card just before links the two.
			int rowIndex = this.getModel().getEntryCurrentRowIndex("s_entry");
			TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "s_schemeid", schemeId, rowIndex);
			this.setCardEntryValue("c_schemeid", schemeId);
			
			//赋值
			final DynamicObject finScheme = TmcDataServiceHelper.newDynamicObject("cim_finscheme");
			finScheme.set("id", schemeId);
			// The header org must be set before a row is added; its id is passed to the code rule
			// service.
			String orgId = ((DynamicObject) this.getModel().getValue("org")).getString("id");
			final String finSchemeBillNo = (String) CodeRuleServiceHelper.getNumber("cim_finscheme", finScheme, orgId);
			TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "s_number", finSchemeBillNo, rowIndex);
			TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "s_currency", this.getModel().getValue("currency"), rowIndex);
			this.setCardEntryValue("c_number", finSchemeBillNo);
		}
	}
	
	/**
	 * 将卡片分录的数据同步到对应的单据体分录中去
	 * @param propName
	 */
	public void syncCardInfo(String propName) {
		// Reads the field from row 0 of c_entry under the current s_entry row and writes it to the
		// column named with s_ in place of c_, e.g. c_planamount into s_planamount, using the
		// model's setValue.
		int rowIndex = this.getModel().getEntryCurrentRowIndex("s_entry");
		DynamicObject cardEntry = this.getModel().getEntryRowEntity("s_entry", rowIndex);
		Object value = ((DynamicObject)cardEntry.getDynamicObjectCollection("c_entry").get(0)).get(propName);
		this.getModel().setValue(propName.replace("c_", "s_"), value, rowIndex);
	}

	/**
	 * F7界面的过滤
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String propName = event.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
		// Both account pickers get the filter TmcAccountHelper builds from the header org id, so
		// org must be set before they open.
		if(StringUtils.equals("c_finaccountf7", propName) || StringUtils.equals("c_settleaccount", propName)) {
			//结算账号过滤账号管理中的金融账户
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			showParameter.getListFilterParameter().getQFilters().add(TmcAccountHelper.getAccountBankFilterByOrg(org.getLong("id")));
		}else if ("c_productfactory".equals(propName)) {
			//理财产品根据投资品种进行过滤
			if(EmptyUtil.isEmpty(this.getCardEntryValue("c_investvarieties"))) {
				event.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("投资品种值不能为空。", "FinApplySchemeBillEdit_0", "tmc-cim-formplugin", new Object[0]));
				return;
			}
			DynamicObject investVarieties = (DynamicObject) this.getCardEntryValue("c_investvarieties");
			showParameter.getListFilterParameter().getQFilters().add(new QFilter("investvarieties", "=", investVarieties.getPkValue()));
		}
	}
	
	/**
	 * @Description:理财到期日与理财开始日计算期限的值
	 */
	private void calcTerm() {
		Date startdate = (Date)this.getCardEntryValue("c_valuedate");
		Date expiredate = (Date)this.getCardEntryValue("c_expiredate");
		if (null != startdate && null != expiredate) {
			// The term is text computed by DateUtils.getDiff_ymd and is only refreshed when both
			// dates are present.
			String term = DateUtils.getDiff_ymd(startdate, expiredate);
			this.setCardEntryValue("c_term", term);
		}
	}

	/**
	 * @Description:理财到期日与理财开始日比较
	 */
	private boolean checkExpireDate() {
		Date expireDate = (Date) this.getCardEntryValue("c_expiredate");
		Date valueDate = (Date) this.getCardEntryValue("c_valuedate");
		if (EmptyUtil.isNoEmpty(expireDate) && EmptyUtil.isNoEmpty(valueDate)) {
			// Equal dates pass; a start date after the maturity date clears the maturity date and
			// returns false, so expireDateChgEvt skips the term update.
			if (valueDate.after(expireDate)) {
				this.getView().showTipNotification(ResManager.loadKDString("理财到期日必须大于等于理财开始日。", "FinApplySchemeBillEdit_1", "tmc-cim-formplugin", new Object[0]));
				this.setCardEntryValue("c_expiredate", null);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 理财期限字段的校验
	 * @param oldValue
	 * @return
	 */
	private boolean checkTermIsRight(String oldValue) {
		String term = (String) this.getCardEntryValue("c_term");
		// A term rejected by TermHelper is replaced with its previous value, and false keeps
		// termChgEvt from recalculating dates or revenue.
		boolean rightFormat = TermHelper.isRightFormat(this.getModel(), this.getView(), term);
		if (!rightFormat) {
			this.setCardEntryValue("c_term", oldValue);
		}
		return rightFormat;
	}
	
	
	/**
	 * @Description:计算理财到期日
	 */
	private void calExpireDate() {
		Date startdate = (Date) this.getCardEntryValue("c_valuedate");
		String termStr = (String) this.getCardEntryValue("c_term");
		// With a start date and a term, the maturity date comes from TermHelper.getDateByTerm; if
		// either is missing, both the card maturity date and the header expiredate are cleared.
		if (null != startdate && !EmptyUtil.isEmpty(termStr)) {
			this.setCardEntryValue("c_expiredate", TermHelper.getDateByTerm(termStr, startdate));
		}else {
			this.setCardEntryValue("c_expiredate", null);
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "expiredate", null);
		}
	}
	
	/**
	 * 按份额赎回时，按认购份额与净值计算认购金额
	 */
	private void calFinAmount() {
		String redeemWay = (String) this.getCardEntryValue("c_redeemway");
		// Only in unit redemption is the amount rebuilt as net value times units, e.g. 1.2 × 500
		// gives 600.0. The planned revenue is recomputed in every mode.
		if(RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)) {
			BigDecimal buyCopies = (BigDecimal) this.getCardEntryValue("c_buycopies");
			BigDecimal iopv = (BigDecimal) this.getCardEntryValue("c_iopv");
			BigDecimal amount = iopv.multiply(buyCopies);
			this.setCardEntryValue("c_amount", amount);
			this.syncCardInfo("c_amount");
		}
		//联动计算预期理财收入
		callPlanAmount();
	}
	
	/**
	 * 理财到期日变更事件
	 */
	private void expireDateChgEvt() {
		// A rejected maturity date has already been cleared by checkExpireDate, so the later steps
		// see an empty maturity date.
		if (this.checkExpireDate()) {
            this.calcTerm();
        }
		
		//如果赎回方式为按金额赎回时，在[理财到期日]变更时比较[理财到期日]与[起息日]，若[起息日]大于[理财到期日]，则[起息日]默认携带为[理财开始日]
		Date expireDate = (Date) this.getCardEntryValue("c_expiredate");
		if(StringUtils.equals(RedeemWayEnum.amount_redeem.getValue(), (String) this.getCardEntryValue("c_redeemway"))) {
			Date intDate = (Date) this.getCardEntryValue("c_intdate");
			// Under amount redemption, an interest date later than the maturity date is reset to
			// the start date; if either date is empty nothing changes.
			if(!EmptyUtil.isAnyoneEmpty(intDate, expireDate) && intDate.after(expireDate)) {
				this.setCardEntryValue("c_intdate", this.getCardEntryValue("c_valuedate"));
			}
		}
		//联动计算预期理财收入
		callPlanAmount();
	}
	
	/**
	 * 理财开始日变更事件
	 * @param oldValue
	 */
	private void valueDateChgEvt(Date oldValue) {
		// 理财开始日为空直接返回
		Date valueDate = (Date) this.getCardEntryValue("c_valuedate");
		// An empty start date ends the handler without touching term or revenue.
		if(EmptyUtil.isEmpty(valueDate)) {
			return;
		}
		// 理财到期日
		Date expiredate = (Date) this.getCardEntryValue("c_expiredate");
		// [理财开始日]变更时判断[理财开始日]是否大于[理财到期日]，如果大于提示报错
		if (EmptyUtil.isNoEmpty(expiredate) && expiredate.before(valueDate)) {
            // The restored old value also feeds the interest date and term steps below, so they
            // follow the date actually kept on the card.
            valueDate = (Date) oldValue;
            this.getView().showErrorNotification(ResManager.loadKDString("理财开始日不能大于理财到期日。", "FinApplySchemeBillEdit_3", "tmc-cim-formplugin", new Object[0]));
    		this.setCardEntryValue("c_valuedate", valueDate);
        }
		
		//如果赎回方式为按金额赎回时，在[理财开始日]变更时比较[起息日]与[理财开始日]，若[起息日]小于[理财开始日]，则[起息日]默认携带为[理财开始日]
		if(StringUtils.equals(RedeemWayEnum.amount_redeem.getValue(), (String) this.getCardEntryValue("c_redeemway"))) {
			Date intDate = (Date) this.getCardEntryValue("c_intdate");
			// Under amount redemption, a missing interest date or one before the start date is set
			// to the start date.
			if(EmptyUtil.isNoEmpty(valueDate) && (EmptyUtil.isEmpty(intDate) || intDate.before(valueDate))) {
				this.setCardEntryValue("c_intdate", valueDate);
			}
		}	
		// 联动计算理财期限
		this.calcTerm();
		//联动计算预期理财收入
		callPlanAmount();
	}
	
	/**
	 * 理财产品变更事件
	 */
	private void productFactoryChgEvt() {
		DynamicObject productFactory = (DynamicObject) this.getCardEntryValue("c_productfactory");
		if (EmptyUtil.isEmpty(productFactory)) {
			return;
		}
		//取理财产品的基础天数
		String basis = EmptyUtil.isNoEmpty(productFactory.getString("basis")) ? (String)productFactory.getString("basis") : BasisEnum.Actual_360.getValue();
		this.setCardEntryValue("c_basis", basis); 
		//联动计算预期收益
		callPlanAmount();
		//购买方式确定赎回方式
		String profitType = productFactory.getString("profittype");
		// A product whose profittype is cash gets amount redemption; any other value, including
		// empty, gets unit redemption.
		String redeemWay = StringUtils.equals(profitType,"cash") ? "amount_redeem" : "copies_redeem";
		Integer parentRowIndex = this.getModel().getEntryCurrentRowIndex("s_entry");
        // Unlike the other card writes in this plugin, the redemption way is written with the
        // model's setValue, not through setCardEntryValue.
        this.getModel().setValue("c_redeemway", redeemWay, 0, parentRowIndex);
	}
	
	
	/**
	 * 理财期限字段变更事件
	 * @param oldValue 旧值
	 */
	private void termChgEvt(String oldValue) {
		// Dates and revenue are recalculated only for a term that passed validation; an invalid
		// term has already been put back.
		if (checkTermIsRight(oldValue)) {
            this.calExpireDate();
    		//联动计算预期理财收入
    		callPlanAmount();
        }
	}
	
	/**
	 * 联动计算预期理财收入
	 */
	private void callPlanAmount() {
		//构造计算对象
		DynamicObject callObject = TmcDataServiceHelper.newDynamicObject("cim_finapply");
		callObject.set("amount", this.getCardEntryValue("c_amount"));
		callObject.set("planrevenue", this.getCardEntryValue("c_planrevenue"));
		callObject.set("valuedate", this.getCardEntryValue("c_valuedate"));
		callObject.set("redeemway", this.getCardEntryValue("c_redeemway"));
		callObject.set("expiredate", this.getCardEntryValue("c_expiredate"));
		callObject.set("basis", this.getCardEntryValue("c_basis"));
		callObject.set("intdate", this.getCardEntryValue("c_intdate"));
		callObject.set("productfactory", this.getCardEntryValue("c_productfactory"));
		BigDecimal planAmount = RedeemBillHelper.calPlanAmount(new ModelAgent(callObject));
		this.setCardEntryValue("c_planamount", planAmount);
		//单据体的预期理财收入也要同步一份
		this.syncCardInfo("c_planamount");
	}
	
	/**
	 * 获取卡片分录的值
	 * @param propName
	 * @return
	 */
	private Object getCardEntryValue(String propName) {
		// Card fields are row 0 of the child entry under the current s_entry row, so every read
		// and write follows whichever s_entry card is selected.
		Integer parentRowIndex = this.getModel().getEntryCurrentRowIndex("s_entry");
		return this.getModel().getValue(propName, 0, parentRowIndex);
	}
	
	/**
	 * 设置卡片分录的值
	 * @param propName
	 * @param value
	 */
	private void setCardEntryValue(String propName, Object value) {
		Integer parentRowIndex = this.getModel().getEntryCurrentRowIndex("s_entry");
		// Every derived card value in this plugin is written through this path rather than through
		// the model's setValue.
		TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), propName, value, 0, parentRowIndex);
	}
	
	/**
	 * 理财起息日变更事件，
	 * 1、如果新值不为空，且新值小于理财开始日，则起息日校正为其原值，且提示：“起息日不能小于理财开始日。”；否则起息日不变
	 * 2、如果新值不为空，且新值大于理财到期日，则起息日校正为其原值，且提示：“起息日不能大于理财到期日。”；否则起息日不变。
	 * @param oldValue 旧值
	 */
	private void intDateChgEvt(Date oldValue) {
        Date intDate = (Date) this.getCardEntryValue("c_intdate"); // 新值
        // 如果为空就不做任何操作
        if(EmptyUtil.isEmpty(intDate)) {
        	return;
        }
        // 新值小于理财开始日，则起息日校正为其原值，且提示：“起息日不能小于理财开始日。”
        Date valueDate = (Date) this.getCardEntryValue("c_valuedate");
        // An interest date before the start date is replaced by the old value, which may itself be
        // empty.
        if(EmptyUtil.isNoEmpty(valueDate) && intDate.before(valueDate)) {
        	intDate = oldValue;
        	this.getView().showErrorNotification(ResManager.loadKDString("起息日不能小于理财开始日。", "FinSchemeInfoEdit_0", "tmc-cim-formplugin", new Object[0]));
        	this.setCardEntryValue("c_intdate", intDate);
        }
        // 理财到期日
        Date expireDate = (Date) this.getCardEntryValue("c_expiredate");
        // This check uses the possibly restored value: an empty restored date is skipped, and a
        // restored date is checked again against maturity.
        if(EmptyUtil.isNoEmpty(expireDate) && EmptyUtil.isNoEmpty(intDate) && intDate.after(expireDate)) {
        	intDate = oldValue;
        	this.getView().showErrorNotification(ResManager.loadKDString("起息日不能大于理财到期日。", "FinSchemeInfoEdit_4", "tmc-cim-formplugin", new Object[0]));
        	this.setCardEntryValue("c_intdate", intDate);
        }
        //联动计算预期理财收入
        callPlanAmount();
    }
	
	/**
	 * 赎回方式变更事件
	 */
	private void redeemWayChgEvt() {
		
		//联动计算认购金额
		this.calFinAmount();
		
		//清空起息日和收益计划,设置分配方式
		String redeemWay = (String) this.getCardEntryValue("c_redeemway");
		// calFinAmount has already run with the old units and net value. Amount redemption then
		// sets amount-based bonus and zeroes units and net value; any other way sets unit-based
		// bonus and clears the revenue project and interest date.
		if(StringUtils.equals(redeemWay, RedeemWayEnum.amount_redeem.getValue())) {
			this.setCardEntryValue("c_bonusway", BonusWayEnum.amount_bonus.getValue());
			this.setCardEntryValue("c_buycopies", 0);
			this.setCardEntryValue("c_iopv", 0);
		}else {
			this.setCardEntryValue("c_bonusway", BonusWayEnum.copies_bonus.getValue());
			this.setCardEntryValue("c_revenueproject", null);
			this.setCardEntryValue("c_intdate", null);
		}
	}
	
	/*
	 * 询价模式，理财账号变更事件
	 * 1、选择理财账号后，取理财账号携带至UI的理财账户/理财机构信息 */
	private void finAcctChgEvt() {
		// Outside inquiry mode a change of finaccountf7 does nothing.
		Boolean inquiry = (Boolean) this.getModel().getValue("inquiry"); // 是否询价模式
		if(inquiry) {
			DynamicObject finAcct = (DynamicObject) this.getModel().getValue("finaccountf7");
			if(EmptyUtil.isNoEmpty(finAcct)) {
				// The picked account supplies the card's account id, its number for the text field
				// and its bank for c_finorginfo.
				this.setCardEntryValue("c_finaccountf7", finAcct.getPkValue());
				this.setCardEntryValue("c_finaccount", finAcct.getString("number"));
				this.setCardEntryValue("c_finorginfo", finAcct.getDynamicObject("bank"));
			}
			
			// 理财账号一次性使用后置空，不会往表里保存字段
            this.getModel().setDataChanged(false);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "finaccountf7", null);
		}
	}
	
	/*
	 * 按份额赎回时，认购金额变更后联动计算净值或认购份额，精度为小数点后10位
	 */
	private void calByFinAmount() {
		// Reads the model directly at row 0 of the current s_entry row, the same cell
		// getCardEntryValue uses, and acts only in unit redemption.
		int rowIndex = this.getModel().getEntryCurrentRowIndex("s_entry");
		String redeemWay = (String) this.getModel().getValue("c_redeemway", 0, rowIndex);
		if(!RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)) {
			return;
		}
		
		BigDecimal amount = (BigDecimal) this.getModel().getValue("c_amount", 0, rowIndex);
		BigDecimal buyCopies = (BigDecimal) this.getModel().getValue("c_buycopies", 0, rowIndex);
		BigDecimal iopv = (BigDecimal) this.getModel().getValue("c_iopv", 0, rowIndex);
		// Units take priority: if both are filled, a new amount rewrites the net value, e.g. 1000
		// / 400 = 2.5000000000 at 10 decimals half-up; without units, units become amount divided
		// by net value.
		if(!EmptyUtil.isAnyoneEmpty(amount, buyCopies)) {
			// 按认购金额、认购份额 计算出 净值
			iopv = amount.divide(buyCopies, 10, RoundingMode.HALF_UP);
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "c_iopv", iopv, 0, rowIndex);
		} else if(!EmptyUtil.isAnyoneEmpty(amount, iopv)) {
			// 按认购金额、净值 计算出 认购份额
			buyCopies = amount.divide(iopv, 10, RoundingMode.HALF_UP);
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "c_buycopies", buyCopies, 0, rowIndex);
		}
	}
	
	/**
	 * After a unit change in unit redemption, amount and units give a new net value at 10
	 * decimals. Only when amount is missing is it rebuilt as net value times units, then passed to
	 * calFinAmount, which recomputes it, resyncs s_amount and refreshes the planned revenue.
	 */
	private void calByFinCopies() {
		int rowIndex = this.getModel().getEntryCurrentRowIndex("s_entry");
		String redeemWay = (String) this.getModel().getValue("c_redeemway", 0, rowIndex);
		if(!RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)) {
			return;
		}
		
		BigDecimal amount = (BigDecimal) this.getModel().getValue("c_amount", 0, rowIndex);
		BigDecimal buyCopies = (BigDecimal) this.getModel().getValue("c_buycopies", 0, rowIndex);
		BigDecimal iopv = (BigDecimal) this.getModel().getValue("c_iopv", 0, rowIndex);
		if(!EmptyUtil.isAnyoneEmpty(amount, buyCopies)) {
			// 按认购金额、认购份额 计算出 净值
			iopv = amount.divide(buyCopies, 10, RoundingMode.HALF_UP);
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "c_iopv", iopv, 0, rowIndex);
		} else if(!EmptyUtil.isAnyoneEmpty(buyCopies, iopv)) {
			// 按 认购份额、净值 计算出认购金额
			amount = iopv.multiply(buyCopies);
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "c_amount", amount, 0, rowIndex);
			//金额控制联动计算
			this.calFinAmount();
		}
	}
	
	/**
	 * After a net value change in unit redemption, amount and net value give the units, e.g. 1000
	 * / 2.5 = 400.0000000000. Only when amount is missing is it derived as net value times units
	 * and handed to calFinAmount.
	 */
	private void calByFinIopv() {
		int rowIndex = this.getModel().getEntryCurrentRowIndex("s_entry");
		String redeemWay = (String) this.getModel().getValue("c_redeemway", 0, rowIndex);
		if(!RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)) {
			return;
		}
		
		BigDecimal amount = (BigDecimal) this.getModel().getValue("c_amount", 0, rowIndex);
		BigDecimal buyCopies = (BigDecimal) this.getModel().getValue("c_buycopies", 0, rowIndex);
		BigDecimal iopv = (BigDecimal) this.getModel().getValue("c_iopv", 0, rowIndex);
		if(!EmptyUtil.isAnyoneEmpty(amount, iopv)) {
			// 按认购金额、净值 计算出 认购份额
			buyCopies = amount.divide(iopv, 10, RoundingMode.HALF_UP);
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "c_buycopies", buyCopies, 0, rowIndex);
		} else if(!EmptyUtil.isAnyoneEmpty(buyCopies, iopv)) {
			// 按 认购份额、净值 计算出认购金额
			amount = iopv.multiply(buyCopies);
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "c_amount", amount, 0, rowIndex);
			this.calFinAmount();
		}
	}
}
