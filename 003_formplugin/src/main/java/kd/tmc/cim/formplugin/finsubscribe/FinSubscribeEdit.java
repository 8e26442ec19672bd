/*
 * Drives the edit form of a financial-product subscription bill, keeping its dates, term, amounts,
 * copies, unit value, redemption options and accounts consistent while the user edits. Lifecycle
 * hooks set defaults on create and copy and restore field states on bind, and propertyChanged
 * sends each field change to the recalculation and validation helpers below. F7 hooks narrow the
 * lookup lists, and closedCallBack writes back the finance-account or product-factory pick. The
 * page cache carries two flags between calls: "finclick" spans the finance-account pick and the
 * finaccount change handler, and "passSubmit" spans the empty-expiry confirm dialog and the submit
 * it re-invokes. Operation hooks guard submit and other operations, then refresh the form or open
 * the revenue-plan page.
 */
package kd.tmc.cim.formplugin.finsubscribe;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.cim.common.enums.BonusWayEnum;
import kd.tmc.cim.common.enums.ExpireRedepositTypeEnum;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.FinSubscribeHelper;
import kd.tmc.cim.common.helper.RedeemBillHelper;
import kd.tmc.cim.common.helper.SuperMarketHelper;
import kd.tmc.cim.formplugin.resource.CimFormResourceEnum;
import kd.tmc.fbp.common.bean.BizBalanceModelBean;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.BizBalanceModelHelper;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Works as a bill plugin for the form events and as the BeforeF7SelectListener for the lookups
 * hooked in registerListener, so beforeF7Select handles every F7 registered here.
 */
public class FinSubscribeEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        // The finance account is a text field with a button, not a basedata lookup: its button
        // click reaches click(), which opens the bank-account list, and the pick comes back
        // through closedCallBack under the "finaccount" action id.
        TextEdit finAccount = this.getControl("finaccount");
        finAccount.addButtonClickListener(this);

        // Each of these four lookups routes to beforeF7Select, which tells them apart by control
        // key.
        BasedataEdit productFactory = this.getControl("productfactory");
        productFactory.addBeforeF7SelectListener(this);

        BasedataEdit settleAccount = this.getControl("settleaccount");
        settleAccount.addBeforeF7SelectListener(this);

        BasedataEdit product = this.getControl("product");
        product.addBeforeF7SelectListener(this);

        BasedataEdit currency = this.getControl("currency");
        currency.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The default currency is the base currency of the org in the current request context, not
        // the bill's org field.
        Map<String, Long> result =
                BaseDataServiceHelper.getBaseAccountingInfo(RequestContext.get().getOrgId());
        Long baseCurrencyID = result.get("baseCurrencyID");
        this.getModel().setValue("currency", baseCurrencyID);
        // setProduct runs before productChgEvt so that a product passed in the show parameters is
        // already set when the product-dependent fields are filled.
        setProduct();
        FinSubscribeHelper.productChgEvt(this.getModel());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Rebuilds the view state that is not stored with the data (required marks, enabled
        // fields, combo options, tips, panel visibility) every time data is bound, including after
        // the refresh that follows save and submit.
        setMustInput();
        changeRedeemWay();
        setBasisEnable();
        SuperMarketHelper.addAmountTips(this.getView(), this.getModel());
        resetExpireReDepositEnum();
        setTotalreveAmount();
        setValuationVisible();
    }

    private void setTotalreveAmount() {
        // totalreveamount is shown as totalamount + futureamount, for example 10000 + 250 = 10250,
        // and is recomputed on every bind.
        DynamicObject dataEntity = this.getModel().getDataEntity();

        // 初始化 理财收益到期赎回 本息总额 字段
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "totalreveamount", dataEntity.getBigDecimal("totalamount").add(dataEntity.getBigDecimal("futureamount")));
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // A copy starts with no revenue or rate-adjustment rows, and the expiry date is
        // recalculated from the copied value date and term.
        this.getModel().deleteEntryData("revenue_entry");
        this.getModel().deleteEntryData("rateadjust_entry");
        calExpireDate();
        FinSubscribeHelper.productChgEvt(this.getModel());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);// 属性变化
        String propName = args.getProperty().getName();
        // Each case runs its steps in order, because later steps read what earlier ones wrote, for
        // example calPlanAmount reads the amount, copies or dates just recalculated above it.
        switch (propName) {
            case "revenuetype":
                setMustInput();
                break;
            case "productfactory":
                calExpireDate();// 计算到期日期
                setRedeemWay();
                setBasisEnable();
                break;
            case "term":
                ChangeData[] changeData = args.getChangeSet();// 变化集合数据
                // The old term is kept so checkTermIsRight can put it back when the new text fails
                // the format check.
                String oldValue = (String) changeData[0].getOldValue();
                checkTermIsRight(oldValue);// 检查期限格式是否正确
                calExpireDate();// 计算到期日
                setPurChaseDateRange();
                break;
            case "valuedate":
            case "workcalendar":
                // A new value date or working calendar moves the expiry date, the
                // purchase/interest date limits and, for redemption by amount, the interest date.
                calExpireDate();// 计算到期日
                setPurChaseDateRange();
                setIntDate();
                break;
            case "expiredate":
                // The check runs first: an expiry not after the value date is cleared, so calTerm
                // then finds an empty expiry and leaves the term alone.
                checkExpireDate("expiredate");
                calTerm();
                setPurChaseDateRange();
                calPlanAmount();
                break;
            case "buycopies":
                calByFinCopies();
                calPlanAmount();
                break;
            case "iopv":
                calByFinIopv();
                calPlanAmount();
                break;
            case "amount":
                calByFinAmount();
                calPlanAmount();
                //申购金额发生变化时，更新
                this.getModel().setValue("surplusamount", this.getModel().getValue("amount"));
                setValuationEntry("amount",null);
                break;
            case "finaccount":
                // A finaccount value typed by hand clears the linked account record, while one
                // picked from the list keeps it (see closedCallBack).
                isClearFinAccountF7();
                break;
            case "redeemway":
                changeRedeemWay();
                resetExpireReDepositEnum();
                break;
            case "investvarieties":
                // Changing the investment variety clears the product factory so that a factory
                // from another variety is not kept.
                isClearProductFactory();
                break;
            case "planrevenue":
            case "basis":
            case "intdate":
                calPlanAmount();// 重新计算预计收益
                break;
            case "tradechannel":
                // The accounts depend on the channel, since an online channel limits both lookups
                // to accounts with a bank interface, so all three are cleared before the required
                // marks are refreshed.
                this.getModel().setValue("finaccount", null);
                this.getModel().setValue("finaccountf7", null);
                this.getModel().setValue("settleaccount", null);
                tradeChannelChgEvt();
                break;
            case "product":
                FinSubscribeHelper.productChgEvt(this.getModel());
                SuperMarketHelper.addAmountTips(this.getView(), this.getModel());
                break;
            case "settleaccount":
                setBalanceAmtChgEvt();
                break;
            case "currency":
                setBalanceAmtChgEvt();
                break;
            //理财账户赋值 理财机构
            case "finaccountf7":
                // Choosing a finance account fills the finance institution from its bank; clearing
                // the account leaves the institution as it was.
                DynamicObject finAcctF7 = (DynamicObject) this.getModel().getValue("finaccountf7");
                if(EmptyUtil.isNoEmpty(finAcctF7)){//金融机构赋值
                    this.getModel().setValue("finorginfo",finAcctF7.getDynamicObject("bank"));
                }
                break;
            case "purchasedate":
                // Only the non-null second argument matters: the first valuation row takes the
                // purchase date.
                setValuationEntry(null,"purchasedate");//改变申购日期，赋值估值分录 上的 估值日期
                break;
            default:
                break;
        }
    }



    /**
     * Shows the running balance of the settlement account in the chosen currency; it needs both
     * fields and otherwise does nothing.
     */
    private void setBalanceAmtChgEvt() {
        DynamicObject settleAcct = (DynamicObject) this.getModel().getValue("settleaccount");
        if (EmptyUtil.isEmpty(settleAcct)) {
            return;
        }
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        if (EmptyUtil.isEmpty(currency)) {
            return;
        }
        // With no org the id falls back to 0, and the org id is used only to read the CIM app
        // parameter "balancevalue", which picks the balance type passed to getRunningBalance.
        Long orgId = Optional.ofNullable((DynamicObject) this.getModel().getValue("org"))
                .map(r -> r.getLong("id")).orElse(0l);
        String balanceType = TmcParameterHelper.getAppStringParameter(
                TmcAppEnum.CIM.getId(),
                orgId,
                "balancevalue");
        BizBalanceModelBean currBalance = BizBalanceModelHelper.getRunningBalance(
                balanceType,
                settleAcct.getLong("id"),
                currency.getLong("id")
        );
        // balanceamt is written only when a balance is found, so with no balance the earlier value
        // stays on the form.
        if (currBalance == null || currBalance.getAmount() == null) {
            return;
        }
        this.getModel().setValue("balanceamt", currBalance.getAmount());
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        Map<String, Object> sourceData = e.getSourceData();
        Boolean isCancel = Boolean.FALSE;
        String redeemWay = (String) sourceData.get("redeemway");
        String bonusWay = (String) sourceData.get("bonusway");
        // && binds tighter than ||, so two pairs are rejected: redemption by amount with bonus by
        // copies, and redemption by copies with bonus by amount. Any other pairing, including a
        // missing redeemway or bonusway, imports.
        if (RedeemWayEnum.amount_redeem.getValue().equals(redeemWay)
                && BonusWayEnum.copies_bonus.getValue().equals(bonusWay)
                || RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)
                && BonusWayEnum.amount_bonus.getValue().equals(bonusWay)) {
            e.addCancelMessage(0, 0, CimFormResourceEnum.FinSubscribeEdit_2.loadKDString());
            isCancel = Boolean.TRUE;
        }
        e.setCancel(isCancel);
    }

    public void afterImportData(ImportDataEventArgs e) {
        // Imported rows get the term derived from value date and expiry date, because import does
        // not go through the term calculation done during manual editing.
        Date expireDate = (Date) this.getModel().getValue("expiredate");
        Date startDate = (Date) this.getModel().getValue("valuedate");
        if (!EmptyUtil.isAnyoneEmpty(startDate, expireDate)) {
            this.getModel().setValue("term", TermHelper.callTermLargeEqualZore(startDate, expireDate));
        }
    }

    // 当存在所属理财品种时，基础利率不可编辑
    private void setBasisEnable() {
        DynamicObject productFactory = (DynamicObject) this.getModel().getValue("productfactory");
        // basis is editable only while no product factory is chosen; with a factory it is taken
        // from the factory in setRedeemWay.
        this.getView().setEnable(EmptyUtil.isEmpty(productFactory), "basis");
    }

    // 到期赎回
    private void setIntDate() {
        String redeemWay = (String) this.getModel().getValue("redeemway");
        // For redemption by amount the interest date follows the value date; for redemption by
        // copies it is left untouched.
        if (RedeemWayEnum.amount_redeem.getValue().equals(redeemWay)) {
            this.getModel().setValue("intdate", this.getModel().getValue("valuedate"));
        }
    }

    private void isClearProductFactory() {
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "productfactory",null);
    }

    /**
     * The purchase date may not be earlier than the value date, and the interest date may not be
     * later than the expiry date. With no expiry the upper limit is a fixed far-future date.
     */
    private void setPurChaseDateRange() {
        DateEdit purchaseCon = this.getControl("purchasedate");
        Date valueDate = (Date) this.getModel().getValue("valuedate");
        if (valueDate != null) {
            purchaseCon.setMinDate(valueDate);
        }
        DateEdit intEdit = this.getControl("intdate");
        Date expireDate = (Date) this.getModel().getValue("expiredate");
        if (expireDate != null) {
            intEdit.setMaxDate(expireDate);
        } else {
            intEdit.setMaxDate(DateUtils.stringToDate("2999-12-31", "yyyy-MM-dd"));
        }

        Date intDate = (Date) this.getModel().getValue("intdate");
        // An interest date already past a newly shortened expiry is cleared, since the new maximum
        // only limits later input.
        if (intDate != null && expireDate != null && expireDate.before(intDate)) {
            this.getModel().setValue("intdate", null);
        }
    }

    /**
     * The expiry must be strictly after the value date, so equal dates are rejected too. propName
     * says which field to clear; the dates compared are always expiredate and valuedate. With
     * either date empty nothing is checked.
     */
    private void checkExpireDate(String propName) {
        Date expireDate = (Date) this.getModel().getValue("expiredate");
        Date valueDate = (Date) this.getModel().getValue("valuedate");
        if (EmptyUtil.isNoEmpty(expireDate) && EmptyUtil.isNoEmpty(valueDate)) {
            if (expireDate.after(valueDate)) {
                return;
            }
            this.getView().showTipNotification(CimFormResourceEnum.FinSubscribeEdit_0.loadKDString());
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), propName,null);
        }
    }

    private void checkTermIsRight(Object oldValue) {
        String term = (String) this.getModel().getValue("term");
        // isRightFormat gets the model and view as well as the term; when it returns false the
        // previous term is written back.
        boolean rightFormat = TermHelper.isRightFormat(this.getModel(), this.getView(), term);
        if (!rightFormat) {
            this.getModel().setValue("term", oldValue);
        }
    }

    // 必录
    private void setMustInput() {
        // 赎回类型为到期赎回时，到期赎回日必录
        String redeemWay = (String) this.getModel().getValue("redeemway");
        // planrevenue and intdate are required only for redemption by amount and become optional
        // for any other redemption way.
        TmcViewInputHelper.registerMustInput(this.getView(), RedeemWayEnum.amount_redeem.getValue().equals(redeemWay), new String[]{"planrevenue","intdate"});
    }

    private void setRedeemWay() {
        DynamicObject productFactory = (DynamicObject) this.getModel().getValue("productfactory");
        if (EmptyUtil.isNoEmpty(productFactory)) {
            // A factory profit type of "cash" means redemption by amount and also copies the
            // factory's rate type and base rate into the bill; any other profit type means
            // redemption by copies. With no factory the redemption way is left as it is.
            String profitType = productFactory.getString("profittype");// 转换为分配方式
            String redeeWay;
            if ("cash".equals(profitType)) {
                redeeWay = RedeemWayEnum.amount_redeem.getValue();
                this.getModel().setValue("revenuetype", productFactory.getString("ratetype"));
                this.getModel().setValue("basis", productFactory.get("basis"));//初始化基础利率
            } else {
                redeeWay = RedeemWayEnum.copies_redeem.getValue();
            }
            this.getModel().setValue("redeemway", redeeWay);
        }
    }

    /**
     * expiredate = valuedate + term, then shifted onto a working day from the selected calendars
     * by the factory's adjustment rule when a factory is chosen. Without a factory no shift is
     * made.
     */
    private void calExpireDate() {
        Date valueDate = (Date) this.getModel().getValue("valuedate");//起息日
        String term = (String) this.getModel().getValue("term");//期限
        DynamicObject productFactory = (DynamicObject) this.getModel().getValue("productfactory");//产品工厂
        if (EmptyUtil.isNoEmpty(valueDate) && !"".equals(term)) {
            Date calDate;
            if (EmptyUtil.isNoEmpty(productFactory)) {
                String adjustRule = productFactory.getString("graceadjustrule");//规则
                // A factory without an adjustment rule is treated as no_adjust, so the calendar
                // call still gets a valid rule.
                if (EmptyUtil.isEmpty(adjustRule)) {
                    adjustRule = AdjustMethodEnum.no_adjust.getValue();
                }
                DynamicObjectCollection workCalendars = (DynamicObjectCollection) this.getModel().getValue("workcalendar");
                calDate = TermHelper.callAdjustSettleDate(workCalendars, TermHelper.getDateByBaseDate4ymd(term, valueDate), AdjustMethodEnum.valueOf(adjustRule));
            } else {
                calDate = TermHelper.getDateByBaseDate4ymd(term, valueDate);
            }
            this.getModel().setValue("expiredate", calDate);
        }
    }

    /**
     * Reverse of calExpireDate: the term is worked out from value date to expiry date after
     * running the expiry through the factory's calendar rule. The adjusted expiry is used only for
     * the term and is not written back.
     */
    private void calTerm() {
        Date valueDate = (Date) this.getModel().getValue("valuedate");//起息日
        Date expireDate = (Date) this.getModel().getValue("expiredate");
        if (EmptyUtil.isNoEmpty(valueDate) && EmptyUtil.isNoEmpty(expireDate)) {
            DynamicObject productFactory = (DynamicObject) this.getModel().getValue("productfactory");//产品工厂
            if (EmptyUtil.isNoEmpty(productFactory)) {
                String adjustRule = productFactory.getString("graceadjustrule");
                // Only these five rule names go on to AdjustMethodEnum.valueOf; an empty or other
                // rule leaves the term unchanged rather than letting valueOf throw
                // IllegalArgumentException.
                List<String> ruleList = Arrays.asList("forward", "ad_forward", "backward", "ad_backward", "no_adjust");
                if (StringUtils.isEmpty(adjustRule) || !ruleList.contains(adjustRule)) {
                    return;
                }
                DynamicObjectCollection workCalendars = (DynamicObjectCollection) this.getModel().getValue("workcalendar");
                expireDate = TermHelper.callAdjustSettleDate(workCalendars, expireDate, AdjustMethodEnum.valueOf(adjustRule));
            }
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "term", TermHelper.callTermLargeEqualZore(valueDate, expireDate));
        }
    }

    // 重新计算预计收益
    private void calPlanAmount() {
        // The expected revenue is worked out by RedeemBillHelper from the whole bill, wrapped in a
        // ModelAgent, so every field it reads must be set before this is called.
        BigDecimal calAmount = RedeemBillHelper.calPlanAmount(new ModelAgent(this.getModel().getDataEntity()));
        this.getModel().setValue("planamount", calAmount);
    }

    private void tradeChannelChgEvt() {
        String tradeChannel = (String) this.getModel().getValue("tradechannel");// 线上本地/柜台
        // settleaccount is required only for the online channel, and buycopies and iopv only for
        // redemption by copies; these marks are rebuilt every time this runs.
        TmcViewInputHelper.registerMustInput(this.getView(), TradeChannelEnum.ONLINE.getValue().equals(tradeChannel), new String[]{"settleaccount"});

        String redeemWay = (String) this.getModel().getValue("redeemway");
        // 按份赎回时，份数和净值必录
        TmcViewInputHelper.registerMustInput(this.getView(), RedeemWayEnum.copies_redeem.getValue().equals(redeemWay), new String[]{"buycopies", "iopv"});
    }

    /**
     * 判断理财账户是否需要清空
     */
    private void isClearFinAccountF7() {
        // The "finclick" flag is present only while closedCallBack is writing a picked account.
        // Consuming it here keeps finaccountf7 for that one change, and any other change to
        // finaccount clears finaccountf7.
        if (!getPageCache().getAll().containsKey("finclick")) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "finaccountf7", null);
        } else {
            getPageCache().remove("finclick");
        }
    }

    @Override
    public void click(EventObject evt) {
        // Only the finaccount button is registered for clicks, so other sources are ignored.
        if (evt.getSource() instanceof Control) {
            String key = ((Control) evt.getSource()).getKey();
            if ("finaccount".equals(key)) {
                showF7AccountBank(key);
            }
        }
    }

    // 显示理财账户F7
    private void showF7AccountBank(String key) {
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("bd_accountbanks", false);
        // The callback id is the control key "finaccount", which closedCallBack matches to handle
        // the pick.
        showParameter.setCloseCallBack(new CloseCallBack(this, key));
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // With no org chosen, the list is not opened and the org field is flagged as required.
        if (EmptyUtil.isEmpty(org)) {
            TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), true, "org");
            return;
        }
        // The list shows the org's bank accounts with normal status, and for the online channel
        // only accounts with a bank interface.
        QFilter qFilter = TmcAccountHelper.getAccountBankFilterByOrg(org.getLong("id"));
        qFilter.and("acctstatus", "=", BankAcctStatusEnum.NORMAL.getValue());
        if (isOnline()) {
            qFilter.and("issetbankinterface", "=", "1");
        }
        showParameter.getListFilterParameter().setFilter(qFilter);
        this.getView().showForm(showParameter);
    }

    private boolean isOnline() {
        String tradeChannel = (String) this.getModel().getValue("tradechannel");
        return TradeChannelEnum.ONLINE.getValue().equals(tradeChannel);
    }

    /**
     * 根据赎回方式携带不同值
     */
    private void changeRedeemWay() {
        // Fills the fields that each redemption way needs and empties those it does not.
        // Redemption by amount has no copies or unit value, and redemption by copies has no
        // interest date or revenue type.
        String redeemWay = (String) this.getModel().getValue("redeemway");// 例如：到期赎回selected
        // 如果赎回方式为到期赎回，份数、和iopv都无值
        if (RedeemWayEnum.amount_redeem.getValue().equals(redeemWay)) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "bonusway", BonusWayEnum.amount_bonus.getValue());// 设置收益支付方式
            TmcViewInputHelper.registerMustInput(this.getView(), true, new String[]{"revenuetype", "revenueproject"});
            // Copies, remaining copies and unit value are reset to zero rather than null.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "buycopies",0);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "surpluscopies",0);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "iopv", BigDecimal.ZERO);
        }
        // 如果赎回方式为按份赎回，收益类型、预计收益无值
        if (RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "bonusway", BonusWayEnum.copies_bonus.getValue());// 设置支付方式为分红再投资
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "intdate", null);// 到期支付日
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "revenuetype", null);// 收益类型
            // Turns off the required marks that the redemption-by-amount branch and setMustInput
            // may have set.
            TmcViewInputHelper.registerMustInput(this.getView(), false, new String[]{"revenueproject", "planrevenue", "revenuetype"});// 预计收益和收益类型不需要输入
        }
        // Runs for any redemption way, so the settlement-account and copies/unit-value required
        // marks always match the current redemption way and channel.
        tradeChannelChgEvt();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // 理财账户
        if (StringUtils.equals("finaccount", e.getActionId())) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
            if (EmptyUtil.isNoEmpty(rows)) {
                // Only the first selected row is used.
                ListSelectedRow selectedRow = rows.get(0);
                String number = selectedRow.getNumber();
                // Set before the finaccount change so its handler keeps finaccountf7; any flag
                // left unconsumed is removed once both fields are set.
                this.getPageCache().put("finclick", "true");
                // finaccount takes the account number and finaccountf7 the account record's key,
                // so the two fields describe the same account.
                this.getModel().setValue(e.getActionId(), number);
                this.getModel().setValue("finaccountf7", selectedRow.getPrimaryKeyValue());
                this.getPageCache().remove("finclick");
                // The currency is filled only when the account has exactly one currency and the
                // bill does not come from a cim_finapply source bill, so a source bill's currency
                // is not overwritten.
                DynamicObject finAccount = TmcDataServiceHelper.loadSingle("bd_accountbanks","id,currency", new QFilter("id","=", selectedRow.getPrimaryKeyValue()).toArray());
                DynamicObjectCollection currencys = finAccount.getDynamicObjectCollection("currency");
                if (currencys.size() == 1 && !"cim_finapply".equals(this.getModel().getValue("sourcebilltype"))) {
                    Object currency = ((DynamicObject)currencys.get(0)).getDynamicObject("fbasedataid").getPkValue();
                    this.getModel().setValue("currency", currency);
                }
                // 如果是线上交易，则带出结算账户
                if (isOnline()) {
                    // Online, the picked finance account is also the settlement account.
                    this.getModel().setValue("settleaccount", selectedRow.getPrimaryKeyValue());
                }
            }
        } else if (StringUtils.equals("productfactory", e.getActionId())) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
            if (EmptyUtil.isNoEmpty(rows)) {
                ListSelectedRow row = rows.get(0);
                // This branch runs only when beforeF7Select set the "productfactory" callback,
                // meaning no investment variety was chosen. It copies the factory's variety onto
                // the bill.
                this.getModel().setValue("productfactory", row.getPrimaryKeyValue());
                DynamicObject productFactory = (DynamicObject) this.getModel().getValue("productfactory");
                DynamicObject investVarieties = (DynamicObject) productFactory.get("investvarieties");
                if (EmptyUtil.isNoEmpty(investVarieties)) {
                    // Written through the helper, the variety is set without clearing the factory
                    // just chosen.
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "investvarieties",investVarieties);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Failed or missing results skip all follow-up actions.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        switch (operateKey) {
            case "updaterevenueplan": // 补充收益计划
                showUpdateRevenuePlan();
                break;
            case "save":// 保存与提交做同样操作--刷新页面
            case "submit":
                // Save and submit reload the bill after success, which runs afterBindData again.
                this.getView().invokeOperation("refresh");
                break;
        }
    }

    private void showUpdateRevenuePlan() {
        // Opens the revenue-plan page for the same bill key in a new main tab, in edit status with
        // a view bill status.
        BillShowParameter param = new BillShowParameter();
        param.setPkId(this.getModel().getDataEntity().getPkValue());
        param.setFormId("cim_finsubscribe_revplan");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setStatus(OperationStatus.EDIT);
        param.setBillStatus(BillOperationStatus.VIEW);
        this.getView().showForm(param);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        if ("productfactory".equals(key)) {
            DynamicObject investVarieties = (DynamicObject) this.getModel().getValue("investvarieties");
            // 若有所属理财品种，则只能选同组
            if (EmptyUtil.isNoEmpty(investVarieties)) {
                QFilter filter = new QFilter("investvarieties", "=", investVarieties.getPkValue());
                qFilters.add(filter);
                return;
            }

            // With no variety chosen only factories under leaf varieties are shown, and on the
            // cim_finsubscribe entity only finance-type ones.
            QFilter filter = new QFilter("investvarieties.isleaf", "=", "1");
            qFilters.add(filter);
            if ("cim_finsubscribe".equals(this.getModel().getDataEntityType().getName())) {// 事项，只能选理财
                filter = new QFilter("investvarieties.investtype", "=", InvestTypeEnum.finance.getValue());
                qFilters.add(filter);
            }

            showParameter.setCloseCallBack(new CloseCallBack(this, "productfactory"));
        } else if ("settleaccount".equals(key) && isOnline()) {// 理财交易账户
            QFilter filter = new QFilter("issetbankinterface", "=", "1");
            qFilters.add(filter);
        } else if ("product".equals(key)) {
            DynamicObject finOrg = (DynamicObject) this.getModel().getValue("finorginfo");
            FinSubscribeHelper.setProductFilter(evt, finOrg);
        } else if ("currency".equals(key)) {
            DynamicObject settleAccount = (DynamicObject) this.getModel().getValue("settleaccount");
            if (EmptyUtil.isEmpty(settleAccount)) {
                return;
            }
            // The currency list is limited to the currencies on the chosen settlement account;
            // with no settlement account it is not filtered.
            DynamicObjectCollection currencyCols = settleAccount.getDynamicObjectCollection("currency");
            List<Long> currencyList = (List<Long>) currencyCols.stream()
                    .map(r -> r.getDynamicObject("fbasedataid"))
                .map(r -> r.getLong("id"))
                .collect(Collectors.toList());
            qFilters.add(new QFilter("id", "in", currencyList));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        DynamicObject finSubBill = this.getModel().getDataEntity();
        switch (operateKey) {
            case "submit":
                Date expireDate = finSubBill.getDate("expiredate");
                //若到期日期为空，进行提示。
                if (EmptyUtil.isEmpty(expireDate) && !getPageCache().getAll().containsKey("passSubmit")) {
                    this.showOperationConfirm(args);
                }
                getPageCache().remove("passSubmit");
                break;
            case "updaterevenueplan"://补充收益计划
                // The revenue plan cannot be supplemented once the subscription has ended, or for
                // redemption by copies.
                if(FinServiceStatusEnum.isSubscribeEnd(finSubBill.getString("finservicestatus"))){
                    this.getView().showTipNotification(CimFormResourceEnum.FinSubscribeList_8.loadKDString());
                    args.setCancel(true);
                    return;
                }
                if(RedeemWayEnum.isCopiesRedeem(finSubBill.getString("redeemway"))){
                    this.getView().showTipNotification(CimFormResourceEnum.FinSubscribeList_10.loadKDString());
                    args.setCancel(true);
                }
                break;
            case "checkinterest":
                int rowIndex = this.getModel().getEntryCurrentRowIndex("revenue_entry");
                // checkinterest is refused only when all four hold: initial data, first revenue
                // row selected, a manual revenue amount entered, and the bill not yet audited.
                boolean isInit = (boolean) this.getModel().getValue("isinit");
                // 初始化数据，当前分录行序号为0，且手工收益金额不为空，且状态未审核，不支持计算详情
                if (isInit && rowIndex == 0 && EmptyUtil.isNoEmpty((BigDecimal) this.getModel().getValue("handrevenueamt"))
                        && !BillStatusEnum.isAudit((String) this.getModel().getValue("billstatus"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("初始化数据，不能查看测算详情。", "DepositInitEdit_1", "tmc-cim-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            default:
                break;

        }
    }

    private void showOperationConfirm(BeforeDoOperationEventArgs args) {
        // The callback id "sumbitConfig" must match the id checked in confirmCallBack.
        this.getView().showConfirm(CimFormResourceEnum.FinSubscribeEdit_1.loadKDString(), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                new ConfirmCallBackListener("sumbitConfig", this));
        // The current submit is always cancelled; the only way to submit after the prompt is the
        // new submit that confirmCallBack starts.
        args.setCancel(true);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // On Yes the flag is set and submit runs again, and beforeDoOperation then lets it
        // through. On No or close nothing happens and the bill stays unsubmitted.
        if (StringUtils.equals("sumbitConfig", evt.getCallBackId()) && evt.getResult() == MessageBoxResult.Yes) {
            getPageCache().put("passSubmit", "true");
            this.getView().invokeOperation("submit");
        }
    }

    /**
     * 设置产品
     */
    private void setProduct() {
        // A "supermarketid" custom parameter from the caller selects the product; without it the
        // product is left empty.
        Map<String, Object> paraMap = this.getView().getFormShowParameter().getCustomParams();
        Object supermarketId = paraMap.get("supermarketid");//超市id
        if (EmptyUtil.isEmpty(supermarketId)) {
            return;
        }
        this.getModel().setValue("product", supermarketId);
    }

    /**
     * 通过金额计算
     */
    private void calByFinAmount() {
        // Only for redemption by copies, where amount = copies × unit value. When the amount
        // changes, known copies are kept and the unit value is recalculated; only without copies
        // is copies = amount ÷ unit value. Example: 1000 with 3 copies gives unit value
        // 333.3333333333 (10 places, HALF_UP).
        String redeemWay = (String) this.getModel().getValue("redeemway");
        if (RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)) {
            BigDecimal amount = (BigDecimal) this.getModel().getValue("amount");
            BigDecimal buyCopies = (BigDecimal) this.getModel().getValue("buycopies");
            BigDecimal iopv = (BigDecimal) this.getModel().getValue("iopv");

            if (!EmptyUtil.isAnyoneEmpty(amount, buyCopies)) {
                iopv = amount.divide(buyCopies, 10, RoundingMode.HALF_UP);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "iopv",iopv);
            } else if (!EmptyUtil.isAnyoneEmpty(amount, iopv)) {
                buyCopies = amount.divide(iopv, 10, RoundingMode.HALF_UP);
                // surpluscopies follows buycopies, so before any redemption the remaining copies
                // equal the copies bought.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "buycopies", buyCopies);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "surpluscopies", buyCopies);
            }
        }
    }

    /**
     * 通过份数计算
     */
    private void calByFinCopies() {
        // Redemption by copies only. A known amount gives unit value = amount ÷ copies; otherwise
        // a known unit value gives amount = unit value × copies without rounding, for example 200
        // × 1.05 = 210.00.
        String redeemWay = (String) this.getModel().getValue("redeemway");
        if (RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)) {
            BigDecimal amount = (BigDecimal) this.getModel().getValue("amount");
            BigDecimal buyCopies = (BigDecimal) this.getModel().getValue("buycopies");
            BigDecimal iopv = (BigDecimal) this.getModel().getValue("iopv");

            if (!EmptyUtil.isAnyoneEmpty(amount, buyCopies)) {
                iopv = amount.divide(buyCopies, 10, RoundingMode.HALF_UP);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "iopv",iopv);
            } else if (!EmptyUtil.isAnyoneEmpty(buyCopies, iopv)) {
                amount = iopv.multiply(buyCopies);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "amount", amount);
            }

            // Runs after either branch, so remaining copies always equal the new copies, even when
            // neither calculation could be made.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "surpluscopies", buyCopies);
        }
    }

    /**
     * 通过净值计算
     */
    private void calByFinIopv() {
        // Redemption by copies only. A known amount gives copies = amount ÷ unit value, for
        // example 1000 ÷ 1.25 = 800.0000000000 (10 places, HALF_UP); otherwise known copies give
        // amount = unit value × copies.
        String redeemWay = (String) this.getModel().getValue("redeemway");
        if (RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)) {
            BigDecimal amount = (BigDecimal) this.getModel().getValue("amount");
            BigDecimal buyCopies = (BigDecimal) this.getModel().getValue("buycopies");
            BigDecimal iopv = (BigDecimal) this.getModel().getValue("iopv");

            if (!EmptyUtil.isAnyoneEmpty(amount, iopv)) {
                buyCopies = amount.divide(iopv, 10, RoundingMode.HALF_UP);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "buycopies", buyCopies);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "surpluscopies", buyCopies);
            } else if (!EmptyUtil.isAnyoneEmpty(buyCopies, iopv)) {
                amount = iopv.multiply(buyCopies);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "amount", amount);
            }
        }
    }

    private void resetExpireReDepositEnum() {
        String redeemWay = (String) this.getModel().getValue("redeemway");
        List<ComboItem> comboList = new ArrayList<>(8);
        // Redemption by copies offers two redeposit options, no redeposit and principal redeposit.
        // Any other way, including none, also offers principal-and-interest redeposit.
        if (StringUtils.equals(RedeemWayEnum.copies_redeem.getValue(), redeemWay)) {
            ComboItem item1 = new ComboItem(new LocaleString(ExpireRedepositTypeEnum.NOREDEPOSIT.getName()), ExpireRedepositTypeEnum.NOREDEPOSIT.getValue());
            comboList.add(item1);
            ComboItem item2 = new ComboItem(new LocaleString(ExpireRedepositTypeEnum.PRINCIPALREDEPOSIT.getName()), ExpireRedepositTypeEnum.PRINCIPALREDEPOSIT.getValue());
            comboList.add(item2);
        } else {
            ComboItem item1 = new ComboItem(new LocaleString(ExpireRedepositTypeEnum.NOREDEPOSIT.getName()), ExpireRedepositTypeEnum.NOREDEPOSIT.getValue());
            comboList.add(item1);
            ComboItem item2 = new ComboItem(new LocaleString(ExpireRedepositTypeEnum.PRINCIPALREDEPOSIT.getName()), ExpireRedepositTypeEnum.PRINCIPALREDEPOSIT.getValue());
            comboList.add(item2);
            ComboItem item3 = new ComboItem(new LocaleString(ExpireRedepositTypeEnum.PRINCIPALINTREDEPOSIT.getName()), ExpireRedepositTypeEnum.PRINCIPALINTREDEPOSIT.getValue());
            comboList.add(item3);
        }
        ComboEdit expireCombo = this.getControl("expireredeposit");
        expireCombo.setComboItems(comboList);
    }
    private void setValuationVisible() {
        // The valuation panel is shown only when the bill has valuation rows.
        DynamicObjectCollection entry = (DynamicObjectCollection) this.getModel().getValue("valuationentry");
        this.getView().setVisible(EmptyUtil.isNoEmpty(entry),
            "valuationflex");
    }

    /**
     * 同步估值分录首行的估值或估值日期
     */
    private void setValuationEntry(String amtProp, String dateProp) {
        // The two arguments act only as flags and are never used as keys: non-null amtProp copies
        // amount into e_valuation and non-null dateProp copies purchasedate into e_valuationdate.
        // Only the first row changes, and with no rows nothing happens.
        DynamicObjectCollection valueEntry = this.getModel().getEntryEntity("valuationentry");
        if (EmptyUtil.isEmpty(valueEntry)) {
            return;
        }
        DynamicObject firstRow = valueEntry.get(0);
        if(null != amtProp){
            firstRow.set("e_valuation", this.getModel().getValue("amount"));
        }
        if(null != dateProp){
            firstRow.set("e_valuationdate", this.getModel().getValue("purchasedate"));
        }
        // The row is changed directly on the entity, so the entry grid is refreshed to show it.
        this.getView().updateView("valuationentry");
    }
}
