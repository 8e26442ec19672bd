/*
 * Drives the deposit scheme edit form. It narrows the F7 lookups for organization, deposit
 * application, reference rate and investment variety, and it keeps dependent fields consistent as
 * the user edits. Each edit reaches propertyChanged, which sends it to a handler for that field;
 * the handlers fill defaults, switch editability and register required fields. The value date,
 * term, deadline and expiry date are recomputed from one another, and the rule used depends on
 * whether the trade channel is online. When the form loads, beforeBindData copies the stored
 * status first, then afterBindData applies defaults and clears the dirty flag.
 */
package kd.tmc.cim.formplugin.scheme;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.DepositTermEnum;
import kd.tmc.cim.common.enums.InterestTypeEnum;
import kd.tmc.cim.common.enums.RateSignEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.helper.SystemStatusCtrolHelper;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * class: 存款方案
 */
public class DepositSchemeInfoEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Registers this plugin as the F7 listener on the four basedata fields handled in
     * beforeF7Select; a field that is not registered here never reaches that switch.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit org = (BasedataEdit)this.getControl("org");
        org.addBeforeF7SelectListener(this);
        BasedataEdit depositApply = (BasedataEdit)this.getControl("depositapply");
        depositApply.addBeforeF7SelectListener(this);

        BasedataEdit referenceRate = (BasedataEdit)this.getControl("referencerate");
        referenceRate.addBeforeF7SelectListener(this);
        BasedataEdit investVarieties = (BasedataEdit)this.getControl("investvarieties");
        investVarieties.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldName = evt.getProperty().getName();
        // A field with no case adds no filter, and its lookup opens unfiltered.
        switch (fieldName){
            case "org":
                setOrgFilter(evt);
                break;
            case "depositapply":
                setApplyOrgFilter(evt);
                break;
            case "referencerate":
                setReferenceRateFilter(evt);
                break;

            case "investvarieties":
                setInvestVarietiesFilter(evt);
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Runs before binding, so the stored status is already in the model when afterBindData
        // applies its defaults.
        setDepositNumber();
    }

    /**
     * 界面绑定后
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 存款产品投资品种赋默认值投资分类
        DepositHelper.initInterestTypeEnum(this.getView(),this.getModel(),
                "investvarieties", "interesttype");
        this.setInterestTypeParameter();
        // 根据交易通道设置默认值、可编辑性及必录项
        tradeChannelChgEvt(true);
        // Clears the dirty flag so that defaults set while loading do not make a freshly opened
        // bill look modified.
        getModel().setDataChanged(false);
    }


    /**
     * 给存款方案编号赋值 变更状态字段值
     */
    private void setDepositNumber() {
        // Copies status from the saved cim_depositscheme that has the same number; when number is
        // empty nothing is looked up and status stays as bound.
        String number = (String) this.getModel().getValue("number");
        if (StringUtils.isEmpty(number)) {
            return;
        }
        QFilter qFilter = new QFilter("number", "=", number);
        DynamicObject dynamicObject = TmcDataServiceHelper.loadSingleFromCache("cim_depositscheme", qFilter.toArray());
        if (dynamicObject != null) {
            this.getModel().setValue("status", dynamicObject.get("status"));
            // The copied status is not a user edit, so the bill is marked unchanged again.
            this.getModel().setDataChanged(false);
        }
    }


    /**
     * 属性改变 事件处理
     * @param e
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldName = e.getProperty().getName();

        // intdate, term and deadline recompute expiredate, while expiredate recomputes term or
        // intdate, so the date pair can be edited from either side.
        switch (fieldName){
            case "interesttype":
                setInterestTypeParameter();
                interestTypeChgEvt();
                break;
            case "intdate":
            case "term":
            case "deadline":
                calExpireDate((String)this.getModel().getValue("tradechannel"));
                break;
            case "expiredate":
                calTermOrIntDate((String)this.getModel().getValue("tradechannel"));
                break;
            case "tradechannel":
                tradeChannelChgEvt(false);
                break;
            case "investvarieties":
                // 存款产品投资品种赋默认值投资分类
                DepositHelper.initInterestTypeEnum(this.getView(),this.getModel(),
                        "investvarieties", "interesttype");
                this.investVarietiesChgEvt();
                break;
            case "finorginfo":
                finOrgInfoChgEvt();
                break;

            case "depositapply":
                depositApplyChgEvt();
                break;
            case "org":
                orgChgEvt();
                break;
            case "rangemax":
            // Either bound of the rate range changing re-derives the default interest rate, once
            // both bounds are present.
            case "rangemin":
                // 为利率赋默认值
                setDefaultRate();
                break;
        }
    }

    /**
     * 银行方组织，币种赋默认值
     */
    private void orgChgEvt() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // Clearing org leaves the current currency in place.
        if(EmptyUtil.isNoEmpty(org)){
            // 币种赋默认值系统默认币种
            Object currencyId = SystemStatusCtrolHelper.getStandardCurrency(org.getLong("id"));
            this.getModel().setValue("currency",currencyId);
        }
    }

    /**
     * Runs before the client value is posted into the model, so cancelling the event in
     * verifyInput keeps the old model value.
     */
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control)e.getSource();
        String key = source.getKey();
        Object value = e.getValue();
        this.verifyInput(key, value, e);
    }

    /**
     * 当 协定利率为“浮动”时，设置“参考利率”为必录
     */
    private void setInterestTypeParameter() {
        String interestType = (String) this.getModel().getValue("interesttype");
        // referencerate is registered as required exactly when the interest type is FLOAT.
        TmcViewInputHelper.registerMustInput(this.getView(), InterestTypeEnum.FLOAT.getValue().equals(interestType),
                new String[]{"referencerate"});

        // 设置“通知天数”“通知存款到期日”为必录
        DynamicObject investVarieties = (DynamicObject) this.getModel().getValue("investvarieties");
        // With no investment variety selected, the required state of prenoticeday and
        // expireredeposit is not touched here.
        if (EmptyUtil.isNoEmpty(investVarieties)) {
            String investType = (String) investVarieties.getString("investtype");
            TmcViewInputHelper.registerMustInput(this.getView(), InvestTypeEnum.isNotice(investType),
                    new String[]{"prenoticeday"});
            TmcViewInputHelper.registerMustInput(this.getView(), InvestTypeEnum.isFixed(investType),
                    new String[]{"expireredeposit"});
        }
    }
    /**
     * 协定利类型值改变事件
     */
    private void interestTypeChgEvt() {
        String interestType = (String) this.getModel().getValue("interesttype");
        // 当协定利类型为“浮动”时，清空“协定利率”
        if (InterestTypeEnum.FLOAT.getValue().equals(interestType)) {
            this.getModel().setValue("interestrate",null);
            this.getModel().setValue("ratesign", RateSignEnum.ADD.getValue());
            // 当协定利类型为“固息”时，“参考利率”“利率标识”“上浮点数”清空
        } else if (InterestTypeEnum.FIXED.getValue().equals(interestType)) {
            this.getModel().setValue("referencerate",null);
            this.getModel().setValue("ratesign",null);
            this.getModel().setValue("ratefloatpoint",null);
        }
    }

    protected void verifyInput(String key, Object value, BeforeFieldPostBackEvent e) {
        switch (key){
            case "term":
                // TermHelper checks the typed term text; on a bad format the postback is cancelled
                // and updateView redraws the field from the model's previous value.
                if (!TermHelper.isRightFormat(this.getModel(), this.getView(), value.toString())) {
                    e.setCancel(true);
                    this.getView().updateView(key);
                }
                break;
            case "expiredate":
                // An empty expiry date is accepted without any date comparison.
                if (EmptyUtil.isNoEmpty(value)) {
                    validateExpireDate(e, value, key);
                }
                break;
        }
    }

    /**
     * 到期日变更时：线下交易根据起息日计算期限，线上交易根据截止期限计算起息日。
     * @param tradeChannel
     */
    private void calTermOrIntDate(String tradeChannel) {
        Date expireDate = (Date)this.getModel().getValue("expiredate");
        // Any channel other than ONLINE, including an empty one, is treated as offline: the term
        // is derived from intdate to expiredate. For online, intdate is worked backwards from
        // expiredate and the deadline code. Each branch returns without writing anything if one of
        // its inputs is missing.
        if(!StringUtils.equals(TradeChannelEnum.ONLINE.getValue(), tradeChannel)){
            Date intDate = (Date)this.getModel().getValue("intdate");
            if(EmptyUtil.isAnyoneEmpty(intDate,expireDate)){return;};
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "term",
                    TermHelper.callTermLargeEqualZore(intDate,expireDate));
        }else{
            String deadLine = (String)this.getModel().getValue("deadline");
            if(EmptyUtil.isAnyoneEmpty(deadLine,expireDate)){return;};
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "intdate",
                    DepositHelper.calStartDate(expireDate, deadLine));
        }
    }

    /**
     * 起息日有值时计算 到期日。
     * 线下交易根据期限计算，线上交易根据截止期限计算
     * @param tradeChannel
     */
    private void calExpireDate(String tradeChannel) {
        Date expireDate;
        Date intDate = (Date)this.getModel().getValue("intdate");
        // Mirrors calTermOrIntDate: offline adds the term to intdate, online adds the deadline
        // code to intdate, and a missing input leaves expiredate unchanged.
        if(!StringUtils.equals(TradeChannelEnum.ONLINE.getValue(),tradeChannel)){
            String term = (String)this.getModel().getValue("term");
            if(EmptyUtil.isAnyoneEmpty(intDate, term)) { return;};
            expireDate = TermHelper.getDateByBaseDate4ymd(term, intDate);
        }else {
            String deadLine =(String)this.getModel().getValue("deadline");
            if(EmptyUtil.isAnyoneEmpty(intDate,deadLine)){return;};
            expireDate = DepositHelper.calEndDate(intDate, deadLine);
        }
        // expiredate is written through setValWithoutPropChgEvt, the same way calTermOrIntDate
        // writes term and intdate.
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "expiredate", expireDate);
    }

    private void setApplyOrgFilter(BeforeF7SelectEvent e) {
        String appId = this.getView().getFormShowParameter().getAppId();
        // Both lookups use the same list of authorized bank organization ids for the current user,
        // app and this entity; applications are matched on applyorg, organizations on their own
        // id.
        List<Long> orgIdCollection = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, this.getModel().getDataEntityType().getName(), "47150e89000000ac");
        QFilter qFilter = new QFilter("applyorg", "in", orgIdCollection.toArray());
        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().getQFilters().add(qFilter);
    }
    private void setOrgFilter(BeforeF7SelectEvent e) {
        String appId = this.getView().getFormShowParameter().getAppId();
        List<Long> orgIdCollection = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, this.getModel().getDataEntityType().getName(), "47150e89000000ac");
        QFilter qFilter = new QFilter("id", "in", orgIdCollection.toArray());
        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().getQFilters().add(qFilter);
    }

    private void setReferenceRateFilter(BeforeF7SelectEvent e) {
        // With no currency selected, rates of every currency are listed.
        DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
        if(EmptyUtil.isNoEmpty(currency)){
            QFilter qFilter = new QFilter("currency", "=", currency.getPkValue());
            ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().getQFilters().add(qFilter);
        }
    }

    /**
     * 交易通道变更，事件处理
     * 线上交易（新增或手工变更时）：清空期限，截止期限、协定利率类型赋默认值；
     * 线上交易时协定利率类型不可编辑，截止期限必录；起息日、到期日始终必录
     * @param isInit
     */
    private void tradeChannelChgEvt(boolean isInit) {
        String tradeChannel = (String)this.getModel().getValue("tradechannel");
        boolean isOnline = StringUtils.equals(tradeChannel,TradeChannelEnum.ONLINE.getValue());
        BillShowParameter billShowParameter = (BillShowParameter)this.getView().getFormShowParameter();
        OperationStatus opStatus = billShowParameter.getStatus();
        // isInit true with ADDNEW means a new bill; isInit false means the user changed the
        // channel by hand, and both cases apply the online defaults.
        boolean isAddNew = opStatus == OperationStatus.ADDNEW;
        if(isAddNew || !isInit){
            // 线上交易--》为期限赋空值
            if(isOnline){
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "term",null);
                // 为线上交易-截止期限赋默认值
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "deadline",
                        DepositTermEnum.SIXMONTH.getValue());
                // 为线上类型赋默认值
                this.getModel().setValue("interesttype", InterestTypeEnum.FIXED.getValue());
            }
        }
        // Online bills always use the interest type set above, so the field is locked; offline
        // unlocks it.
        this.getView().setEnable(!isOnline, "interesttype");
        // intdate and expiredate are required on both channels, while deadline is required only
        // online.
        TmcViewInputHelper.registerMustInput(this.getView(), true, "intdate","expiredate");

        TmcViewInputHelper.registerMustInput(this.getView(), isOnline, "deadline");
    }



    /**
     * 校验到期日必须大于起息日
     * @param e
     * @param value 到期日
     * @param fieldName
     */
    private void validateExpireDate(BeforeFieldPostBackEvent e, Object value, String fieldName) {
        // Online bills derive intdate from expiredate, so no ordering check is made here.
        if(StringUtils.equals(TradeChannelEnum.ONLINE.getValue(), (String)this.getModel().getValue("tradechannel"))){
            // 线上交易不校验到期日
            return;
        }
        // The posted value arrives as text and is parsed as yyyy-MM-dd before it is compared.
        Date expireDate = DateUtils.stringToDate(value.toString(), "yyyy-MM-dd");
        Date intDate = (Date)this.getModel().getValue("intdate");
        if(EmptyUtil.isAnyoneEmpty(intDate,expireDate)){return;};
        // Equal dates are rejected as well, since compareTo returns 0; the postback is cancelled
        // and the field is redrawn with its old value.
        if (expireDate.compareTo(intDate) <= 0) {
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("到期日期必须大于存款起息日。", "DepositDealEdit_4", "tmc-cim-formplugin", new Object[0]));
            this.getView().updateView(fieldName);
        }
    }

    /**
     * 投资品种变更，事件处理
     * 如果是投资产品存款，存款机构，币种，协定利率类型，协定利率，参考利率，
     * 利率标识，上浮点数，根据《存款产品》赋值
     * 如果是投资产品存款，存款渠道显示为“线下交易”，且不可编辑。
     */
    private void investVarietiesChgEvt() {

        IDataModel model = this.getModel();
        DynamicObject investVarieties = (DynamicObject) model.getValue("investvarieties");
        // flag is true only for a selected variety marked isproduct; the matching product in
        // ifm_ldproduct is found by the variety's number.
        boolean flag = EmptyUtil.isNoEmpty(investVarieties) && investVarieties.getBoolean("isproduct");
        if (flag) {
            //选择存款产品投资品种后,根据产品投资品种编码带出相应的存款产品。
            String number = investVarieties.getString("number");
            String  selectProperties = "center,currency,ratetype,productprice,referrate,ratesignbp,ratefloatpoints";
            DynamicObject product = TmcDataServiceHelper.loadSingleFromCache("ifm_ldproduct", selectProperties, new QFilter[]{new QFilter("number", "=", number)});
            boolean enable = true;
            if(EmptyUtil.isNoEmpty(product)){
                // interesttype is set before the rate fields, so that the clearing done by
                // interestTypeChgEvt on its change happens first and the product's rates copied
                // next are kept.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "finorginfo", product.getDynamicObject("center"));
                model.setValue("currency", product.getDynamicObject("currency"));
                model.setValue("interesttype", product.getString("ratetype"));
                model.setValue("interestrate", product.getBigDecimal("productprice"));
                model.setValue("referencerate", product.getDynamicObject("referrate"));
                model.setValue("ratesign", product.getString("ratesignbp"));
                model.setValue("ratefloatpoint", product.getBigDecimal("ratefloatpoints"));
                enable = false;
                // A found product forces the offline channel and locks it; if no product matches,
                // the channel stays editable and no fields are copied.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "tradechannel", TradeChannelEnum.OFFLINE.getValue());
            }
            this.getView().setEnable(enable, "tradechannel");
        }
        // The product-driven fields are disabled for product varieties and re-enabled for any
        // other variety or an empty one.
        this.getView().setEnable(!flag, "finorginfo","currency", "interesttype", "referencerate");

        // 设置“通知天数”“通知存款到期日”为必录
        if (EmptyUtil.isNoEmpty(investVarieties)) {
            String investType = (String) investVarieties.getString("investtype");
            TmcViewInputHelper.registerMustInput(this.getView(),
                    InvestTypeEnum.isNotice(investType), new String[]{"prenoticeday"});
            TmcViewInputHelper.registerMustInput(this.getView(),
                    InvestTypeEnum.isFixed(investType), new String[]{"expireredeposit"});
        }
    }

    /**
     * 当存入机构为结算中心时，存款渠道不可编辑，且赋默认值“线下交易”。
     */
    private void finOrgInfoChgEvt() {
        // For a settlement-center bill the variety is cleared and the channel is forced to offline
        // and locked; other bills get the channel unlocked without a value change.
        boolean settleCenterBill = DepositHelper.isSettleCenterBill(this.getModel().getDataEntity());
        if(settleCenterBill){
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "investvarieties", null);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "tradechannel", TradeChannelEnum.OFFLINE.getValue());
        }
        this.getView().setEnable(!settleCenterBill, "tradechannel");
    }


    /**
     * 1、选择存款申请后，币种根据存款申请自动带出，申请机构带出存款方案机构,申请日期带出。
     */
    private void depositApplyChgEvt() {
        DynamicObject depositApply = (DynamicObject) this.getModel().getValue("depositapply");
        // Clearing the application resets currency to 0 but leaves org and applydate as they were.
        if(EmptyUtil.isEmpty(depositApply)){
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "currency", 0);
        }else{
            // Assumes the application has an applyorg, because its primary key is read directly.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "org", depositApply.getDynamicObject("applyorg").getPkValue());
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "applydate", depositApply.get("applydate"));
            // 存款申请币种为空时，取申请组织的本位币
            if (depositApply.getDynamicObject("currency") != null) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "currency", depositApply.getDynamicObject("currency").getPkValue());
            } else {
                // Falls back to the standard currency of the applying organization when the
                // application has no currency.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "currency", SystemStatusCtrolHelper.getStandardCurrency(((Long) depositApply.getDynamicObject("applyorg").getPkValue())));
            }

        }
    }

    /**
     * 投资品种过滤 如果存入机构为结算中心，仅显示该结算中心存款产品对应的投资品种
     * @param e
     */
    private void setInvestVarietiesFilter(BeforeF7SelectEvent e) {
        DynamicObject depositOrg = (DynamicObject)this.getModel().getValue("finorginfo");
        // A deposit organization must be chosen first; otherwise the lookup is cancelled with an
        // error.
        if (EmptyUtil.isEmpty(depositOrg)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择“存款机构”。", "DepositApplyEdit_6", "tmc-cim-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        // Only settlement-center bills are narrowed; for other organizations every variety is
        // listed.
        if(DepositHelper.isSettleCenterBill(this.getModel().getDataEntity())){
            ListShowParameter f7ShowParam = (ListShowParameter)e.getFormShowParameter();
            f7ShowParam.setCaption(ResManager.loadKDString("结算中心存款产品","DepositApplyEdit_7", "tmc-cim-formplugin", new Object[0]));
            Map<Object, DynamicObject> productMap = TmcDataServiceHelper.loadFromCache("ifm_ldproduct", "number",
                    new QFilter[]{new QFilter("center", "=", depositOrg.getPkValue())});
            // A center with no products gets an id = 0 filter, so the list shows nothing.
            if(EmptyUtil.isEmpty(productMap) || productMap.size() == 0){
                f7ShowParam.getListFilterParameter().getQFilters().add(new QFilter("id", "=", 0L));
                return;
            }
            // Varieties are linked to products by number: each product number of the center is
            // looked up among cim_investvarieties numbers, with -1 as the limit argument of
            // queryPrimaryKeys.
            List<String> numberList = productMap.values().stream()
                    .map(r -> r.getString("number")).collect(Collectors.toList());
            List<Object> investIds = QueryServiceHelper.queryPrimaryKeys("cim_investvarieties",
                    new QFilter[]{new QFilter("number", "in", numberList)}, null, -1);

            // If no variety numbers match the product numbers, filtering on id 0 leaves no
            // variety selectable.
            if(EmptyUtil.isNoEmpty(investIds)){
                f7ShowParam.getListFilterParameter().getQFilters().add(new QFilter("id", "in", investIds));
            } else {
                f7ShowParam.getListFilterParameter().getQFilters().add(new QFilter("id", "=", 0L));
            }
        }
    }

    /**
     * 协定利率 赋默认值 利率区间上限与利率区间下限的平均值
     */
    private void setDefaultRate() {
        BigDecimal rangeMin = (BigDecimal) this.getModel().getValue("rangemin");
        BigDecimal rangeMax = (BigDecimal) this.getModel().getValue("rangemax");
        if (EmptyUtil.isAnyoneEmpty(rangeMin, rangeMax)) {
            return;
        }
        // Averages the two bounds; for example rangemin 1.50 and rangemax 2.30 give 3.80 / 2 =
        // 1.90. Dividing by 2 always yields a finite decimal, so the unscaled divide gives an
        // exact result.
        BigDecimal halfValue = rangeMin.add(rangeMax).divide(new BigDecimal("2"));
        this.getModel().setValue("interestrate", halfValue);
    }
}
