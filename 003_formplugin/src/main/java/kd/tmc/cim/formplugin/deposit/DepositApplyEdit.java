/*
 * Drives the deposit application bill form: it filters the deposit, org, reference-rate and
 * investment-variety lookups, fills defaults on a new bill, sets field visibility, enablement and
 * required flags after binding, and recomputes dependent values when fields change. All state
 * lives in the form model, and most handlers branch on the same few values: applytype,
 * tradechannel, the investment type of investvarieties and whether a deposit bill is chosen. Data
 * flows from a chosen deposit bill or deposit product into the application's fields, and date,
 * release and amount fields are then derived from one another. Many model writes fire
 * propertyChanged again, so cascades such as intdate to expiredate to term use
 * setValWithoutPropChgEvt to avoid bouncing back. The order of calls inside each handler matters,
 * because later steps read values written by earlier ones.
 */
package kd.tmc.cim.formplugin.deposit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.DepositApplyTypeEnum;
import kd.tmc.cim.common.enums.DepositTermEnum;
import kd.tmc.cim.common.enums.ExpireRedepositTypeEnum;
import kd.tmc.cim.common.enums.PreNoticeDayEnum;
import kd.tmc.cim.common.enums.RateSignEnum;
import kd.tmc.cim.common.enums.ReleaseTypeEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.helper.SystemStatusCtrolHelper;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 存款申请
 */
public class DepositApplyEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Registers this plug-in as the before-F7 listener on the four basedata controls, so
     * beforeF7Select can narrow their lookup lists. A control left out here opens its lookup
     * unfiltered.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit deposit = this.getControl("deposit");
        deposit.addBeforeF7SelectListener(this);

        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);

        BasedataEdit referenceRate = this.getControl("referencerate");
        referenceRate.addBeforeF7SelectListener(this);

        BasedataEdit investVarieties = this.getControl("investvarieties");
        investVarieties.addBeforeF7SelectListener(this);
    }

    /**
     * Dispatches each lookup to its filter method by property name. Any other field that reaches
     * this point gets no extra filter.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldName = evt.getProperty().getName();
        switch (fieldName){
            case "deposit":
                setDepositFilter(evt);
                break;
            case "org":
                setOrgFilter(evt);
                break;
            case "referencerate":
                setReferenceRateFilter(evt);
                break;
            case "investvarieties":
                setInvestVarietiesFilter(evt);
                break;

            default:
                break;
        }
    }

    /**
     * Release defaults run first, from the initial applytype. Org and currency then come from
     * applyorg. setDefaultValue runs last because, when a depositId is passed in, it switches the
     * bill to a release application and replaces the values set before it.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setReleaseDefaultValues();
        setDefaultValues();
        setDefaultValue();
    }

    /**
     * Runs on every bind, for new and stored bills alike. It mostly sets view state, so a stored
     * bill's values are not reset; tradeChannelChgEvt gets true so it only rewrites values on a
     * new bill.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        showSchemeSelectView();
        setMustInputByApplyType();
        setInterestTypeParameter();
        setEnableValueByDepositF7();
        setReleaseType(false);

        setExpireReDepositComboItem();
        tradeChannelChgEvt(true);
        setViewRule();
        setLastAmountColumnVisible();
        setSumAmountEvt();
        setMustInputSpecialScene();
        setInterestTypeEnum();
        DepositHelper.setInterestRateShowName(getView());
    }

    /**
     * A saved draft switches between inquiry cards and plain application info. Any later status
     * hides the scheme cards and shows either the application page or the advance page, depending
     * on the inquiry flag.
     */
    private void showSchemeSelectView() {
        String billStatus = (String) getModel().getValue("billstatus");
        // 暂存状态按询价标识切换视图
        if (StringUtils.equals(billStatus, BillStatusEnum.SAVE.getValue())){
            inquiryChgEvt();
        } else {
            boolean inQuiry = (boolean) getModel().getValue("inquiry");
            getView().setVisible(false, "ds_schemeinfo");
            getView().setVisible(!inQuiry, "applyinfoap");
            getView().setVisible(inQuiry, "advconap");

            // A submitted bill keeps the scheme entry editable only when the form was opened with
            // a SCENE or fromselect custom parameter. The save-scheme button shows only with
            // fromselect.
            if (StringUtils.equals(billStatus, BillStatusEnum.SUBMIT.getValue())){
                Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
                getView().setEnable(EmptyUtil.isNoEmpty(customParams.get("SCENE")) || EmptyUtil.isNoEmpty(customParams.get("fromselect")), "entry");
                getView().setVisible(EmptyUtil.isNoEmpty(customParams.get("fromselect")), "bar_savescheme");
            }
        }

    }

    /**
     * After a successful audit, the last-amount column is re-evaluated, because it depends on the
     * audited status.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        if (StringUtils.equals("audit", evt.getOperateKey()) && evt.getOperationResult().isSuccess()){
            setLastAmountColumnVisible();
        }

        // 提交、撤销、反审核成功后刷新视图
        if (Arrays.asList(new String[]{"submit", "unsubmit", "unaudit"}).contains(evt.getOperateKey()) && evt.getOperationResult().isSuccess()){
            // Refreshing the view after a status change, then clearing the dirty flag, keeps the
            // reloaded values from being treated as unsaved user edits.
            getView().updateView();
            getModel().setDataChanged(false);
        }
    }

    /**
     * Routes each changed field to the recomputations that depend on it. Handlers that write
     * through getModel().setValue can re-enter this method for the written field.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldName = e.getProperty().getName();
        switch (fieldName){
            // Order matters here. Required flags and release defaults follow the new type, the
            // redeposit combo items are rebuilt before a default is picked from them, and the
            // deposit-derived fields are cleared before applyTypeChgEvt sets the deposit
            // requirement.
            case "applytype":
                setMustInputByApplyType();
                setReleaseDefaultValues();
                setExpireReDepositComboItem();
                setExpireReDepositDefValue();
                cleanPropValues();
                applyTypeChgEvt();
                break;

            case "deposit":
                setValueByDeposit();
                break;

            case "interesttype":
                setInterestTypeParameter();

                interestTypeChgEvt();
                break;
            // A change to intdate, term or deadline recomputes only expiredate. The result is
            // written without a change event, so it does not loop back into calTermOrIntDate.
            case "intdate":
            case "term":
            case "deadline":
                calExpireDate((String) getModel().getValue("tradechannel"));
                break;
            // Editing expiredate derives the term offline, or the interest start date online,
            // again without raising a change event.
            case "expiredate":
                calTermOrIntDate((String) getModel().getValue("tradechannel"));
                break;
            case "tradechannel":
                tradeChannelChgEvt(false);
                break;
            // The interest-type enum is rebuilt before investVarietiesChgEvt, because the product
            // lookup there may write an interesttype that must already be among the allowed items.
            case "investvarieties":
                DepositHelper.initInterestTypeEnum(getView(), getModel(),"investvarieties", "interesttype");
                investVarietiesChgEvt();
                DepositHelper.setInterestRateShowName(getView());
                break;
            case "finorginfo":
                finOrgInfoChgEvt();
                break;
            // A new estimated release date can change the release type or the account date, and it
            // always changes the projected profit.
            case "estimatedate":
                setReleaseTypeForReleaseApply();
                setProfitAmount();
                break;
            case "isrolling":
                isRollingChgEvt();
                break;
            case "inquiry":
                inquiryChgEvt();
                break;
            case "releaseamount":
                setProfitAmount();
                setSumAmountEvt();
                break;
            case "profitamount":
                setSumAmountEvt();
                break;
            case "prenoticeday":
                setAccountDay();
                break;
            case "rangemax":
            case "rangemin":
                setDefaultRate();
                break;
            case "releasetype":
                setProfitAmount();
                setSumAmountEvt();
                break;
            default:
                break;
        }
    }

    /**
     * Copies the deposit's fields first, then sets the release combo and its defaults, locks the
     * copied fields, and finally lets isRollingChgEvt override the copied amount. The
     * special-scene requirements run last because they read the release type written above.
     */
    private void setValueByDeposit(){
        setDepositParameter();
        setReleaseType(true);
        setEnableValueByDepositF7();
        isRollingChgEvt();
        setMustInputSpecialScene();
    }

    /**
     * 合计金额 = 释放金额 + 协议收益金额，任一为空时取另一项
     */
    private void setSumAmountEvt() {
        // 释放金额
        BigDecimal releaseAmount = (BigDecimal)getModel().getValue("releaseamount");
        // 协议收益金额
        BigDecimal profitAmount = (BigDecimal)getModel().getValue("profitamount");

        // Sum equals release amount plus profit amount. With release 1000 and profit 25 the sum is
        // 1025; with no profit the sum is just the release amount, empty or not; with no release
        // amount it is the profit amount.
        if (EmptyUtil.isEmpty(profitAmount)){
            getModel().setValue("sumamount", releaseAmount);
        } else if (EmptyUtil.isEmpty(releaseAmount)){
            getModel().setValue("sumamount", profitAmount);
        } else {
            getModel().setValue("sumamount", profitAmount.add(releaseAmount));
        }
    }

    /**
     * Validation runs before the typed value reaches the model, so a cancelled event leaves the
     * previous value in place.
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control) e.getSource();
        String key = source.getKey();
        Object value = e.getValue();
        verifyInput(key, value, e);

    }

    /**
     * Offline bills never store a deadline: it is cleared just before save or submit, so a
     * deadline left over from an earlier online choice is not persisted.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            String channel = (String) getModel().getValue("tradechannel");
            if (TradeChannelEnum.OFFLINE.getValue().equals(channel)) {
                getModel().setValue("deadline", null);
            }
        }
    }

    /**
     * 切换申请类型,设置存款单必录并更新申请信息页签标题
     */
    private void applyTypeChgEvt() {
        // A plain deposit application does not need a deposit bill, so the link and remark are
        // cleared. Every other type requires one. Both branches set the same localized caption on
        // the application-info panel.
        String applyType = (String) getModel().getValue("applytype");
        Map<String, Object> props = new HashMap<>(1);
        if (DepositApplyTypeEnum.DEPOSIT.getValue().equals(applyType)){
            TmcViewInputHelper.registerMustInput(getView(), false, "deposit");
            getModel().setValue("deposit", null);
            getModel().setValue("remark", null);
            props.put("text", new LocaleString(ResManager.loadKDString("申请信息","DepositApplyEdit_8", "tmc-cim-formplugin", new Object[0])));
        } else {
            // Only plain deposit applications may use inquiry. Writing false here fires the
            // inquiry change, which in turn switches the view back to normal input.
            getModel().setValue("inquiry", false);
            TmcViewInputHelper.registerMustInput(getView(), true, "deposit");
            props.put("text", new LocaleString(ResManager.loadKDString("申请信息","DepositApplyEdit_8", "tmc-cim-formplugin", new Object[0])));
        }
        getView().updateControlMetadata("applyinfoap", props);
    }

    /**
     * Exactly one of two field sets is required at a time: the plain application fields when
     * inquiry is off, or their c_-prefixed counterparts on the scheme cards when it is on. The
     * panel visibility follows the same flag.
     */
    private void inquiryChgEvt(){

        boolean inquiry = (boolean)getModel().getValue("inquiry");

        if (inquiry){
            loadSchemeCardInfo();
        } else {
            // Switching inquiry off drops every scheme card row and resets the rate sign to ADD
            // without marking the bill as changed.
            getModel().deleteEntryData("s_entry");
            TmcViewInputHelper.setValWithoutDataChanged(getModel(), "ratesign", RateSignEnum.ADD.getValue());

        }

        getView().setVisible( false, "advconap");
        getView().setVisible( !inquiry, "applyinfoap");
        getView().setVisible(inquiry, "ds_schemeinfo");

        TmcViewInputHelper.registerMustInput(getView(), !inquiry, new String[] {
                "tradechannel", "org", "finorginfo", "investvarieties", "currency", "amount", "interesttype"
        });
        TmcViewInputHelper.registerMustInput(getView(), inquiry, new String[] {
                "c_tradechannel", "c_org", "c_finorginfo", "c_investvarieties", "c_currency", "c_amount", "c_interesttype", "c_intdate", "c_expiredate"
        });

    }

    /**
     * A brand-new bill has no scheme entry rows to show, so card building is skipped. Otherwise a
     * card is built for each scheme id found in the entry rows, and the first card is selected so
     * that its details are displayed.
     */
    private void loadSchemeCardInfo(){
        // 新增状态下不加载方案卡片
        if (getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW){
            return;
        }
        DynamicObjectCollection entryList = getModel().getEntryEntity("entry");
        List<Long> schemeIds = entryList.stream().map( v -> v.getLong("e_schemeid")).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(schemeIds)){
            return;
        }else {
            // 按方案分录生成卡片分录行
            createSchemeCard(schemeIds);
            if (getModel().getEntryRowCount("s_entry") > 0){
                ((CardEntry)this.getControl("s_entry")).selectCard(0);
            }
        }
    }

    /**
     * First queries which of the given scheme ids exist, then loads those schemes in full and
     * indexes them by primary key. Each entry row whose scheme was found becomes one card row
     * carrying that scheme's headline values and the row's selection tag. Rows with an empty or
     * unknown scheme id produce no card, so there can be fewer cards than entry rows.
     */
    private void createSchemeCard(List<Long> schemeIds){

        // 根据询价子单据体的配置方案id,查询配置方案信息。create card
        DynamicObjectCollection depositSchemeIds = QueryServiceHelper.query("cim_depositscheme", "id", new QFilter[]{
                new QFilter("id", "in", schemeIds),
        });

        DynamicObject[] depositSchemes = TmcDataServiceHelper.load(depositSchemeIds.stream().map( d -> d.get("id")).toArray(), EntityMetadataCache.getDataEntityType("cim_depositscheme"));

        DynamicObjectCollection entry = getModel().getEntryEntity("entry");
        Map<Object, DynamicObject> dataMap = Arrays.stream(depositSchemes).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));

        DynamicObjectCollection cardEntryList = getModel().getEntryEntity("s_entry");
        // The card rows are rebuilt from scratch each time, so calling this method twice does not
        // duplicate cards.
        cardEntryList.clear();
        for (DynamicObject row : entry) {
            Object schemeId = row.get("e_schemeid");
            if (EmptyUtil.isEmpty( schemeId)){
                continue;
            }
            DynamicObject depositScheme = dataMap.get(schemeId);
            if (null == depositScheme){
                continue;
            }
            DynamicObject cardEntry = cardEntryList.addNew();
            cardEntry.set("s_investvarieties", depositScheme.getDynamicObject("investvarieties"));
            cardEntry.set("s_finorginfo", depositScheme.getDynamicObject("finorginfo"));
            cardEntry.set("s_amount", depositScheme.getBigDecimal("amount"));
            cardEntry.set("s_interestrate", depositScheme.getBigDecimal("interestrate"));
            cardEntry.set("s_number", depositScheme.getString("number"));
            cardEntry.set("selecttag", row.getBoolean("e_isselect"));
            cardEntry.set("s_currency", depositScheme.getDynamicObject("currency"));

            // Each card gets exactly one child row. Its c_-prefixed properties are filled from the
            // scheme property of the same name without the prefix; for example, c_amount receives
            // the scheme's amount. The id and scheme-reference properties are set explicitly
            // instead.
            DynamicObjectCollection schemeEntry = cardEntry.getDynamicObjectCollection("c_entry");
            DynamicObject newScheme = schemeEntry.addNew();
            DataEntityPropertyCollection properties = newScheme.getDynamicObjectType().getProperties();
            for (IDataEntityProperty prop : properties) {
                String propName = prop.getName();
                if (propName.startsWith("c_")){
                    if (kd.bos.dataentity.utils.StringUtils.equals("c_schemeid", propName)){
                        newScheme.set(propName, depositScheme.getLong("id"));
                    }else if (kd.bos.dataentity.utils.StringUtils.equals("c_depositscheme", propName)){
                        newScheme.set(propName, depositScheme);
                    }else if (kd.bos.dataentity.utils.StringUtils.equals("c_depositscheme_id", propName)){
                        newScheme.set(propName, depositScheme.getLong("id"));
                    }else {
                        newScheme.set(propName, depositScheme.get(propName.replace("c_", "")));
                    }
                }
            }

        }

        // Building the cards only mirrors stored schemes, so the bill is marked unchanged before
        // the card entry is redrawn.
        getModel().setDataChanged(false);
        getView().updateView("s_entry");
    }


    /**
     * A reference rate is required only for floating-rate interest; any other interest type makes
     * it optional.
     */
    private void setInterestTypeParameter() {
        String interestType = (String) this.getModel().getValue("interesttype");
        TmcViewInputHelper.registerMustInput(getView(), InterestTypeEnum.FLOAT.getValue().equals(interestType),
                "referencerate");
    }




    /**
     * A floating rate clears the fixed interest rate, and a fixed rate clears the reference rate
     * and the float points. Any other interest type leaves all three values untouched.
     */
    private void interestTypeChgEvt() {
        String interestType = (String) this.getModel().getValue("interesttype");
        if (InterestTypeEnum.FLOAT.getValue().equals(interestType)) {
            getModel().setValue("interestrate",null);
        } else if (InterestTypeEnum.FIXED.getValue().equals(interestType)) {
            getModel().setValue("referencerate",null);
            getModel().setValue("ratefloatpoint",null);
        }

    }

    /**
     * 存款单相关参数值设置
     */
    private void setDepositParameter(){
        // No deposit selected means nothing to copy. A plain deposit application never copies
        // anything, even with a deposit set.
        DynamicObject deposit = (DynamicObject) this.getModel().getValue("deposit");
        if (EmptyUtil.isEmpty(deposit)) {
            return;
        }
        String applyType = (String) getModel().getValue("applytype");
        if (!DepositApplyTypeEnum.DEPOSIT.getValue().equals(applyType)) {
            this.getModel().setValue("org",      ((DynamicObject) deposit.get("org")).getPkValue());
            this.getModel().setValue("investvarieties",      ((DynamicObject) deposit.get("investvarieties")).getPkValue());
            // finorginfo is written without a change event, so finOrgInfoChgEvt does not wipe the
            // investment variety that was just copied.
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "finorginfo",  ((DynamicObject) deposit.get("finorginfo")).getPkValue());
            this.getModel().setValue("currency",      ((DynamicObject) deposit.get("currency")).getPkValue());
            this.getModel().setValue("amount",       deposit.get("amount"));
            // The trade channel is copied and then read back so that the online/offline branch
            // below uses the deposit's channel. Its change event may reset deadline and
            // interesttype, which the later lines overwrite with the deposit's own values.
            this.getModel().setValue("tradechannel",       deposit.get("tradechannel"));
            String tradeChannel = (String) this.getModel().getValue("tradechannel");
            this.getModel().setValue("intdate",       deposit.get("intdate"));
            boolean isOnline = StringUtils.equals(tradeChannel, TradeChannelEnum.ONLINE.getValue());
            DynamicObject investVarieties = (DynamicObject) this.getModel().getValue("investvarieties");
            String investType = investVarieties.getString("investtype");
            // 通知存款隐藏 期限、到期日期、存期
            if (InvestTypeEnum.isNotice(investType)){
                getView().setVisible(false,"term","expiredate","deadline");
                getModel().setValue("deadline",null);
                getModel().setValue("prenoticeday",deposit.getString("prenoticeday"));
            } else {
                getView().setVisible(true,"expiredate");
                this.getModel().setValue("expiredate",       deposit.get("expiredate"));
                // Online deposits carry a deadline code, while offline ones carry a free-form term
                // and never keep a deadline.
                if (isOnline){
                    getModel().setValue("deadline",       deposit.get("deadline"));
                } else {
                    this.getModel().setValue("term",        deposit.get("term"));
                    getModel().setValue("deadline",      null);
                }
                // For a release, the estimated date is the later of expiry and apply date. Expiry
                // on day 30 with an application on day 10 gives day 30; an empty apply date falls
                // back to expiry. The release amount starts at the deposit's surplus.
                if (DepositApplyTypeEnum.RELEASE.getValue().equals(applyType)){
                    Date expireDate = deposit.getDate("expiredate");
                    Date applyDate = (Date)getModel().getValue("applydate");
                    applyDate = EmptyUtil.isNoEmpty(applyDate)
                            ? applyDate
                            : expireDate;
                    this.getModel().setValue("estimatedate", expireDate.compareTo(applyDate) >= 0 ? expireDate : applyDate);
                    this.getModel().setValue("releaseamount", deposit.getBigDecimal("surplusamount"));
                }
            }
            String interestType = deposit.getString("interesttype");
            this.getModel().setValue("interesttype",    interestType);
            this.getModel().setValue("interestrate",    deposit.get("interestrate"));
            this.getModel().setValue("referencerate",    deposit.get("referencerate"));
            this.getModel().setValue("ratesign",    deposit.get("ratesign"));
            this.getModel().setValue("ratefloatpoint",    deposit.get("ratefloatpoint"));
            // The projected profit starts from the deposit's planned amount; setProfitAmount may
            // recompute it later.
            this.getModel().setValue("profitamount", deposit.get("planamount"));
            // 利率区间
            if (InterestTypeEnum.isRange(interestType)) {
                this.getModel().setValue("rangemin",    deposit.getBigDecimal("rangemin"));
                this.getModel().setValue("rangesign",    deposit.getString("rangesign"));
                this.getModel().setValue("rangemax",    deposit.getBigDecimal("rangemax"));
            }
            // A release pays out to the deposit's settlement account, so that account becomes the
            // receiving account.
            if (DepositApplyTypeEnum.RELEASE.getValue().equals(applyType)){
                this.getModel().setValue("finaccountf7",    deposit.getDynamicObject("settleaccount").getPkValue());
            }
        }
    }

    /**
     * 清空被带出的字段值
     */
    private void cleanPropValues() {
        // Resets every field that a deposit bill could have filled in: the channel back to
        // offline, the interest start date to today, interest to fixed with an ADD sign, and the
        // deadline to six months. Fields that setEnableValueByDepositF7 may have locked are
        // re-enabled.
        this.getModel().setValue("tradechannel",       TradeChannelEnum.OFFLINE.getValue());
        this.getModel().setValue("deposit",       null);
        this.getModel().setValue("org",           null);
        this.getModel().setValue("investvarieties",     null);
        this.getModel().setValue("finorginfo",     null);
        this.getModel().setValue("currency",      null);
        this.getModel().setValue("amount",        null);
        this.getModel().setValue("intdate",       DateUtils.truncateDate(new Date()));
        this.getModel().setValue("term",          null);
        this.getModel().setValue("expiredate",          null);

        this.getModel().setValue("interesttype",    InterestTypeEnum.FIXED.getValue());
        this.getModel().setValue("interestrate",    null);
        this.getModel().setValue("referencerate",    null);
        this.getModel().setValue("ratesign",    RateSignEnum.ADD.getValue());
        this.getModel().setValue("ratefloatpoint",    null);
        this.getModel().setValue("releasetype",    null);
        this.getModel().setValue("releaseamount",    null);
        this.getModel().setValue("estimatedate",    null);
        this.getModel().setValue("deadline",       DepositTermEnum.SIXMONTH.getValue());

        this.getView().setEnable(true, "org", "investvarieties", "finorginfo", "deadline", "currency", "amount", "intdate", "term", "expiredate", "tradechannel", "interesttype",
                "interestrate", "referencerate", "ratesign", "ratefloatpoint");

    }

    /**
     * 释放申请：通知存款可选约定释放、临时释放，定期存款可选提前释放、到期释放；
     * 属性变更时同时设置释放默认值
     */
    private void setReleaseType(boolean isPropertyChanged){

        // Only release applications have release types. Notice deposits offer agreed or temporary
        // release, and fixed deposits offer in-advance or at-expiry release.
        String applyType = (String)getModel().getValue("applytype");
        if (DepositApplyTypeEnum.RELEASE.getValue().equals(applyType)){
            // Without an investment variety the type is "", which matches neither branch, so the
            // combo keeps its previous items.
            String investType =Optional.ofNullable((DynamicObject)this.getModel().getValue("investvarieties")).map(r->r.getString("investtype")).orElse("");
            if (InvestTypeEnum.isNotice(investType)){
                setReleaseTypeComboItem(true);
            } else if (InvestTypeEnum.isFixed(investType)){
                setReleaseTypeComboItem(false);
            }
            // Defaults are written only on a user-driven change, so binding a stored bill does not
            // overwrite its saved release values.
            if (isPropertyChanged){
                setReleaseDefaultValue(investType);
            }
        }

    }

    // 选择存款单，设置释放类型默认值，释放金额（若存款单=空：释放金额默认为0； 存款单!=空：释放金额默认为存款单的剩余存款金额，可编辑）
    private void setReleaseDefaultValue(String investType){
        // The release amount is 0 without a deposit, otherwise the deposit's surplus. Notice
        // deposits default to an agreed release dated today; fixed deposits default to release at
        // expiry.
        DynamicObject depositBill = (DynamicObject)this.getModel().getValue("deposit");
        getModel().setValue("releaseamount",
                EmptyUtil.isEmpty(depositBill) ? 0 : depositBill.getBigDecimal("surplusamount"));
        if (InvestTypeEnum.isNotice(investType)){
            getModel().setValue("estimatedate", DateUtils.truncateDate(new Date()));
            getModel().setValue("releasetype", ReleaseTypeEnum.agreeon.getValue());

        } else if (InvestTypeEnum.isFixed(investType)){
            getModel().setValue("releasetype", ReleaseTypeEnum.expire.getValue());
        }
    }

    /**
     * Always builds exactly two items. Notice mode gives agreed and temporary release; otherwise
     * in-advance and at-expiry release.
     */
    private void setReleaseTypeComboItem(boolean isNotice){
        List<ComboItem> releaseTypeList = new ArrayList<>(2);
        ComboItem comboItem1 = new ComboItem();
        comboItem1.setCaption(new LocaleString(isNotice ? ReleaseTypeEnum.agreeon.getName() : ReleaseTypeEnum.inadvance.getName()));
        comboItem1.setValue(isNotice ? ReleaseTypeEnum.agreeon.getValue() : ReleaseTypeEnum.inadvance.getValue());
        releaseTypeList.add(comboItem1);
        ComboItem comboItem2 = new ComboItem();
        comboItem2.setCaption(new LocaleString(isNotice ? ReleaseTypeEnum.temporary.getName() : ReleaseTypeEnum.expire.getName()));
        comboItem2.setValue(isNotice ? ReleaseTypeEnum.temporary.getValue() : ReleaseTypeEnum.expire.getValue());
        releaseTypeList.add(comboItem2);
        ComboEdit releaseControl = this.getControl("releasetype");
        releaseControl.setComboItems(releaseTypeList);
    }

    /**
     * Builds three redeposit options, or two for an extension (SUBSIST) application, where the
     * no-redeposit choice is left out.
     */
    private void setExpireReDepositComboItem() {

        List<ComboItem> expireReDepositList = new ArrayList<>(3);

        String applyType = (String)getModel().getValue("applytype");
        boolean isSubsist = DepositApplyTypeEnum.SUBSIST.getValue().equals(applyType);
        // 展期申请没有不续存这个方式
        if (!isSubsist) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(ExpireRedepositTypeEnum.NOREDEPOSIT.getName()));
            comboItem.setValue(ExpireRedepositTypeEnum.NOREDEPOSIT.getValue());
            expireReDepositList.add(comboItem);
        }

        ComboItem comboItem1 = new ComboItem();
        comboItem1.setCaption(new LocaleString(ExpireRedepositTypeEnum.HANDPRINCIPAL.getName()));
        comboItem1.setValue(ExpireRedepositTypeEnum.PRINCIPALREDEPOSIT.getValue());
        expireReDepositList.add(comboItem1);

        ComboItem comboItem2 = new ComboItem();
        comboItem2.setCaption(new LocaleString(ExpireRedepositTypeEnum.HANDPRINCIPALINT.getName()));
        comboItem2.setValue(ExpireRedepositTypeEnum.PRINCIPALINTREDEPOSIT.getValue());
        expireReDepositList.add(comboItem2);
        ComboEdit reDepositControl = this.getControl("expireredeposit");
        reDepositControl.setComboItems(expireReDepositList);
    }

    /**
     * The default must be one of the items offered, so an extension defaults to principal
     * redeposit, because no-redeposit is not available there.
     */
    private void setExpireReDepositDefValue(){
        String applyType = (String)getModel().getValue("applytype");
        boolean isSubsist = DepositApplyTypeEnum.SUBSIST.getValue().equals(applyType);
        if (isSubsist){
            getModel().setValue("expireredeposit", ExpireRedepositTypeEnum.PRINCIPALREDEPOSIT.getValue());
        } else {
            getModel().setValue("expireredeposit", ExpireRedepositTypeEnum.NOREDEPOSIT.getValue());
        }
    }

    /**
     * Every type except a plain deposit requires a deposit bill. Only a release additionally
     * requires the release type and the receiving account.
     */
    private void setMustInputByApplyType() {
        String applyType = (String)getModel().getValue("applytype");
        TmcViewInputHelper.registerMustInput(getView(), !DepositApplyTypeEnum.DEPOSIT.getValue().equals(applyType),
                "deposit");
        // 申请类型为释放时,释放类型、收息账户必录
        TmcViewInputHelper.registerMustInput(getView(), DepositApplyTypeEnum.RELEASE.getValue().equals(applyType),
                "releasetype", "finaccountf7");

    }

    /**
     * 设置释放相关默认值
     */
    private void setReleaseDefaultValues(){
        // Clearing the release fields outside a release application keeps stale release data off
        // other application types. Inside a release, the date defaults to today and the amount to
        // the deposit's surplus, or 0 without one.
        String applyType = (String)getModel().getValue("applytype");
        // 申请类型非释放,释放类型、释放金额、释放日期为空
        if (!DepositApplyTypeEnum.RELEASE.getValue().equals(applyType)){
            getModel().setValue("releasetype",    null);
            getModel().setValue("estimatedate",    null);
            getModel().setValue("releaseamount",    null);
        } else {
            getModel().setValue("estimatedate", DateUtils.truncateDate(new Date()));
            DynamicObject depositBill = (DynamicObject)this.getModel().getValue("deposit");
            getModel().setValue("releaseamount", EmptyUtil.isEmpty(depositBill) ? 0 : depositBill.getBigDecimal("surplusamount"));
        }
    }


    /**
     * 申请机构不为空时,默认带出组织及其本位币
     */
    private void setDefaultValues(){
        // The org defaults to the applying org, and the currency to that org's standard currency.
        // With no applying org, both are left as they are.
        DynamicObject org = (DynamicObject)getModel().getValue("applyorg");
        if (EmptyUtil.isNoEmpty(org)) {
            getModel().setValue("org", org);
            getModel().setValue("currency", SystemStatusCtrolHelper.getStandardCurrency(org.getLong("id")));
        }
    }

    /**
     * A chosen deposit locks every field copied from it. The interest rate stays editable only for
     * range interest, where setDefaultRate proposes a value the user may change. This method only
     * disables; re-enabling happens in cleanPropValues.
     */
    private void setEnableValueByDepositF7() {
        DynamicObject depositBill = (DynamicObject)this.getModel().getValue("deposit");
        if (EmptyUtil.isNoEmpty(depositBill)) {
            this.getView().setEnable(Boolean.FALSE, "org", "investvarieties", "finorginfo", "currency", "amount", "intdate",
                    "term", "expiredate", "interesttype", "referencerate", "ratesign", "ratefloatpoint",
                    "tradechannel", "deadline", "rangemin", "rangemax");
            String intType = (String)getModel().getValue("interesttype");
            this.getView().setEnable(InterestTypeEnum.isRange(intType), "interestrate");
        }
    }

    /**
     * Cancelling the event and redrawing the field puts the previous value back on screen, so a
     * rejected entry never reaches the model.
     */
    protected void verifyInput(String key, Object value, BeforeFieldPostBackEvent e) {
        switch (key) {
            case "term":
                // The term text must pass TermHelper's format check before it is accepted.
                if(!TermHelper.isRightFormat(getModel(), getView(), value.toString())){
                    e.setCancel(true);
                    getView().updateView(key);
                    return;
                }
                break;
            // A release type cannot be chosen before a deposit, because its items and defaults
            // depend on the deposit's investment type.
            case "releasetype":
                // 未选择存款单时提示先选择存款单
                DynamicObject depositBill = (DynamicObject) getModel().getValue("deposit");
                if (EmptyUtil.isEmpty(depositBill)){
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("请先选择存款单。", "DepositApplyEdit_0", "tmc-cim-formplugin", new Object[0]));
                    e.setCancel(true);
                    this.getView().updateView(key);
                    return;
                }
                break;
            case "expiredate":
                if (EmptyUtil.isNoEmpty(value)){
                    validateExpireDate(e, value, key);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Offline, the term is derived from the interest start date and the expiry. Online, the
     * interest start date is worked back from the expiry and the deadline code. Either way the
     * result is written without a change event, and missing inputs leave everything unchanged.
     */
    private void calTermOrIntDate(String tradeChannel) {
        Date expireDate = (Date)this.getModel().getValue("expiredate");
        if (!StringUtils.equals(TradeChannelEnum.ONLINE.getValue(), tradeChannel)){
            Date intDate = (Date) this.getModel().getValue("intdate");
            if (EmptyUtil.isAnyoneEmpty(intDate, expireDate)) {
                return;
            }
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "term", TermHelper.callTermLargeEqualZore(intDate, expireDate));
        } else {
            // 网银情况下,回填起息日
            String deadLine = (String) this.getModel().getValue("deadline");
            if (EmptyUtil.isAnyoneEmpty(deadLine, expireDate)) {
                return;
            }
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "intdate", DepositHelper.calStartDate(expireDate, deadLine));
        }

    }

    /**
     * The counterpart of calTermOrIntDate: offline it adds the term to the interest start date,
     * online it adds the deadline code. It returns early when either input is empty.
     */
    private void calExpireDate(String tradeChannel) {
        // 起息日或存期变更 重算到期日期
        Date intDate = (Date) this.getModel().getValue("intdate");
        Date expireDate;
        if (!StringUtils.equals(TradeChannelEnum.ONLINE.getValue(), tradeChannel)){
            String term = (String) this.getModel().getValue("term");
            if (EmptyUtil.isAnyoneEmpty(intDate, term)) {
                return;
            }
            expireDate = TermHelper.getDateByBaseDate4ymd(term, intDate);
        } else {
            String deadLine = (String) this.getModel().getValue("deadline");
            if (EmptyUtil.isAnyoneEmpty(intDate, deadLine)) {
                return;
            }
            expireDate = DepositHelper.calEndDate(intDate, deadLine);
        }
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "expiredate", expireDate);
    }

    /**
     * The lookup is limited to deposits of orgs that the current user is authorized for in this
     * app and entity. Extensions additionally need a fixed-type investment and pass through
     * addDepositF7Filter.
     */
    private void setDepositFilter(BeforeF7SelectEvent e) {
        ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
        String appId = getView().getFormShowParameter().getAppId();
        List<Long> orgIdCollection = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, this.getModel().getDataEntityType().getName(), "47150e89000000ac");
        QFilter qFilter = new QFilter("org.id", "in", orgIdCollection);
        String applyType = (String)getModel().getValue("applytype");
        // 展期申请只筛选投资品种类型为定期的存款
        if (DepositApplyTypeEnum.SUBSIST.getValue().equals(applyType)){
            QFilter investQFilter = new QFilter("investvarieties.investtype", "in", InvestTypeEnum.getFixedGroup());
            qFilter.and(investQFilter);
            addDepositF7Filter(qFilter);
        }
        listShowParameter.getListFilterParameter().getQFilters().add(qFilter);

    }

    /**
     * The org lookup lists only orgs the current user is authorized for, using the same
     * authorization query as the deposit lookup.
     */
    private void setOrgFilter(BeforeF7SelectEvent e) {
        String appId = getView().getFormShowParameter().getAppId();
        // 获取有权限的组织
        List<Long> orgIdCollection = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, this.getModel().getDataEntityType().getName(), "47150e89000000ac");
        QFilter qFilter = new QFilter("id", "in", orgIdCollection.toArray());
        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().getQFilters().add(qFilter);
    }

    /**
     * With a currency chosen, only reference rates in that currency are offered; without one, the
     * list is unfiltered.
     */
    private void setReferenceRateFilter(BeforeF7SelectEvent e) {
        DynamicObject currency = (DynamicObject) getModel().getValue("currency");
        if (EmptyUtil.isNoEmpty(currency)){
            QFilter qFilter = new QFilter("currency", "=", currency.getPkValue());
            ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().getQFilters().add(qFilter);
        }
    }

    /**
     * Switching to online on a new bill, or by user change, clears the term and defaults to a
     * six-month deadline with fixed interest. Binding a stored bill (isInit true and not ADDNEW)
     * keeps its values.
     */
    private void tradeChannelChgEvt(boolean isInit){
        String tradeChannel = (String) this.getModel().getValue("tradechannel");
        boolean isOnline = StringUtils.equals(tradeChannel, TradeChannelEnum.ONLINE.getValue());
        BillShowParameter billShowParameter = (BillShowParameter)this.getView().getFormShowParameter();
        OperationStatus opStatus = billShowParameter.getStatus();
        boolean isAddNew = opStatus == OperationStatus.ADDNEW;

        // 新增或非初始化触发时,切换为网银清空期限并设置默认存期和固定利率
        if((isAddNew || !isInit) && isOnline){
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "term", null);
            getModel().setValue("deadline", DepositTermEnum.SIXMONTH.getValue());
            getModel().setValue("interesttype", InterestTypeEnum.FIXED.getValue());
        }
        // The interest start date and expiry are required in every channel. The deadline is
        // additionally required only for online fixed deposits.
        TmcViewInputHelper.registerMustInput(getView(), true, "intdate", "expiredate");

        String investType =Optional.ofNullable((DynamicObject)this.getModel().getValue("investvarieties")).map(r->r.getString("investtype")).orElse("");
        // 网银且定期存款时存期必填
        TmcViewInputHelper.registerMustInput(getView(), isOnline && InvestTypeEnum.isFixed(investType), "deadline");
    }

    /**
     * Online expiries are not checked here. Offline, the posted text is parsed as yyyy-MM-dd and
     * must fall strictly after the interest start date, so an expiry equal to the start date is
     * rejected as well.
     */
    private void validateExpireDate(BeforeFieldPostBackEvent e, Object value, String fieldName) {
        if (StringUtils.equals(TradeChannelEnum.ONLINE.getValue(), (String) this.getModel().getValue("tradechannel"))){
            // 网银渠道不做校验
        } else {
            Date expireDate = DateUtils.stringToDate(value.toString(), "yyyy-MM-dd");
            Date intDate = (Date)getModel().getValue("intdate");
            if (EmptyUtil.isAnyoneEmpty(intDate, expireDate)){
                return;
            }
            // 到期日期必须大于存款起息日。
            if (expireDate.compareTo(intDate) <= 0) {
                e.setCancel(true);

                String tips;
                // Agreement-type applications show the agreement start/end wording; all other
                // types show the deposit expiry wording.
                if(DepositApplyTypeEnum.isAgree((String)getModel().getValue("applytype"))){
                    tips = ResManager.loadKDString("协议结束日期必须大于协议开始日期。","DepositDealEdit_6", "tmc-cim-formplugin", new Object[0]);
                }else{
                    tips = ResManager.loadKDString("到期日期必须大于存款起息日。","DepositDealEdit_4", "tmc-cim-formplugin", new Object[0]);
                }

                this.getView().showTipNotification(tips);
                this.getView().updateView(fieldName);
            }

        }
    }

    /**
     * 当投资品种变化,如果投资品种是一个存款产品
     *  带出结算财务机构、币别、利率类型、参考利率、利差正负号、利差、交易渠道 等人为不可修改值
     *  找到存款产品时锁定交易渠道只允许场外
     */
    private void investVarietiesChgEvt() {
        // A product-type investment variety pulls its financial org, currency, rate type, rates
        // and sign from the deposit product with the same number. A product found this way also
        // forces the offline channel and locks it.
        IDataModel model = this.getModel();
        DynamicObject investVarieties = (DynamicObject) model.getValue("investvarieties");
        boolean flag = EmptyUtil.isNoEmpty(investVarieties) && investVarieties.getBoolean("isproduct");
        if (flag){
            String number = investVarieties.getString("number");
            DynamicObject product = TmcDataServiceHelper.loadSingleFromCache(
                    "ifm_ldproduct",
                    "center,currency,ratetype,productprice,referrate,ratesignbp,ratefloatpoints",
                    new QFilter[]{new QFilter("number", "=", number)});
            // When the variety is a product but no matching product exists, the channel stays
            // editable, while the fields below are still locked.
            boolean enable = true;
            if (EmptyUtil.isNoEmpty(product)){
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"finorginfo", product.getDynamicObject("center"));
                model.setValue("currency", product.getDynamicObject("currency"));
                model.setValue("interesttype", product.getString("ratetype"));
                model.setValue("interestrate", product.getBigDecimal("productprice"));
                model.setValue("referencerate", product.getDynamicObject("referrate"));
                model.setValue("ratesign", product.getString("ratesignbp"));
                model.setValue("ratefloatpoint", product.getBigDecimal("ratefloatpoints"));
                enable = false;
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"tradechannel", "offline");
            }
            getView().setEnable(enable, "tradechannel");
        }
        // The four product-driven fields are locked whenever the variety is a product, whether or
        // not the product was found, and unlocked otherwise.
        this.getView().setEnable(!flag, "finorginfo", "currency", "interesttype", "referencerate");
    }

    /**
     * 续存方式、提前支取通知天数必填
     */
    private void setViewRule() {
        TmcViewInputHelper.registerMustInput(getView(), true, "expireredeposit");
        TmcViewInputHelper.registerMustInput(getView(), true, "prenoticeday");
    }

    /**
     * In the settlement-centre scenario, any chosen investment variety is cleared and the channel
     * is fixed to offline and locked. Both writes skip change events. Outside that scenario the
     * channel is unlocked.
     */
    private void finOrgInfoChgEvt(){
        boolean settleCenterBill = DepositHelper.isSettleCenterBill(this.getModel().getDataEntity());
        // 如果结算中心直联场景,投资品种改为卡控 并且 交易渠道不可编辑为只能场外
        if (settleCenterBill){
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "investvarieties", null);
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "tradechannel", "offline");

        }
        this.getView().setEnable(!settleCenterBill,      "tradechannel");
    }

    /**
     * 存款单不为空时：
     *  1、滚存且存款单续存方式为本息续存时，申请存款金额 = 剩余金额 + 计划收益金额
     *  2、非滚存时，申请存款金额 = 剩余金额
     */
    private void isRollingChgEvt(){
        // With rolling on and principal-plus-interest redeposit, the amount is the deposit's
        // surplus plus its planned amount: a surplus of 10000 with a plan of 150 gives 10150.
        // Rolling with any other redeposit type, or with no plan amount, leaves the amount
        // unchanged. Without rolling, the amount is the surplus.
        boolean isRolling = (boolean)getModel().getValue("isrolling");
        DynamicObject depositF7 = (DynamicObject)this.getModel().getValue("deposit");
        if (EmptyUtil.isNoEmpty(depositF7)) {
            if (isRolling){
                DynamicObject depositBill = TmcDataServiceHelper.loadSingle(depositF7.getPkValue(), "cim_deposit", "expireredeposit,surplusamount,planamount");
                // 本息续存
                if (ExpireRedepositTypeEnum.PRINCIPALINTREDEPOSIT.getValue().equals(depositBill.getString("expireredeposit"))){
                    BigDecimal planAmount = depositBill.getBigDecimal("planamount");
                    if (EmptyUtil.isNoEmpty(planAmount)){
                        BigDecimal amount = depositBill.getBigDecimal("surplusamount").add(planAmount);
                        getModel().setValue("amount", amount);
                    }
                }
            } else {
                this.getModel().setValue("amount",    depositF7.getBigDecimal("surplusamount"));
            }
        }
    }

    /**
     * The last-amount column shows only on an audited plain deposit application whose financial
     * org type resolves to something other than a clearing house. Every other case hides it.
     */
    private void setLastAmountColumnVisible(){
        boolean isShowLastAmt = false;
        String applyType = (String)getModel().getValue("applytype");
        String status = (String)getModel().getValue("billstatus");
        if (StringUtils.equals(DepositApplyTypeEnum.DEPOSIT.getValue(), applyType)
                && StringUtils.equals(BillStatusEnum.AUDIT.getValue(), status)){
            // 只有非结算中心机构才显示金额信息
            DynamicObject finorgtype = Optional.ofNullable((DynamicObject) getModel().getValue("finorginfo")).map(r->r.getDynamicObject("finorgtype")).orElse(null);
            if (EmptyUtil.isNoEmpty(finorgtype)) {
                DynamicObject finorg = QueryServiceHelper.queryOne("bd_finorgtype", "type", new QFilter[]{new QFilter("id", "=", finorgtype.getPkValue())});
                if (EmptyUtil.isNoEmpty(finorg) && !StringUtils.equals(FinOrgTypeEnum.CLEARINGHOUSE.getValue(), finorg.getString("type"))) {
                    isShowLastAmt = true;
                }
            }
        }
        if (isShowLastAmt){
            getView().setVisible(Boolean.TRUE, "lastamount");
        }else {
            getView().setVisible(Boolean.FALSE, "lastamount");
        }
    }

    /**
     * A financial org is required first; without one the lookup is cancelled with an error. A
     * settlement-centre bill limits the list to varieties whose numbers match that centre's
     * deposit products, and any other bill excludes varieties sourced from a settlement centre.
     */
    private void setInvestVarietiesFilter(BeforeF7SelectEvent e){
        DynamicObject finOrg = (DynamicObject) getModel().getValue("finorginfo");
        if (EmptyUtil.isEmpty(finOrg)){
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请先选择“存款机构”。", "DepositApplyEdit_6", "tmc-cim-formplugin", new Object[0]));
            e.setCancel(true);
            return ;
        }
        ListShowParameter f7showparam = (ListShowParameter)e.getFormShowParameter();
        List<QFilter> qFilters = f7showparam.getListFilterParameter().getQFilters();

        boolean settleCenterBill = DepositHelper.isSettleCenterBill(this.getModel().getDataEntity());
        // 如果结算中心直联场景,投资品种只能选择该机构的存款产品
        if (settleCenterBill){
            f7showparam.setCaption(
                    ResManager.loadKDString("结算中心存款产品", "DepositApplyEdit_7", "tmc-cim-formplugin", new Object[0]));
            // 获取存款机构对应的存款产品.
            Map<Object, DynamicObject> productMap = TmcDataServiceHelper.loadFromCache("ifm_ldproduct", "number",
                    new QFilter[]{new QFilter("center", "=", finOrg.getPkValue())});
            // With no products for the centre, an id = 0 condition is added so the list matches no
            // row.
            if (EmptyUtil.isEmpty(productMap) || productMap.size() == 0){
                qFilters.add(new QFilter("id", "=", 0L));
            }
            List<String> numberList = productMap.values().stream().map( r -> r.getString("number")).collect(Collectors.toList());
            List<Object> investIds = QueryServiceHelper.queryPrimaryKeys("cim_investvarieties", new QFilter[]{
                    new QFilter("number", "in", numberList)
            },null,-1);

            qFilters.add(new QFilter("id", "in", investIds));
        } else {
            qFilters.add(new QFilter("investsource", "!=", "settlecenter"));
        }

    }

    /**
     * Applies only to release applications. Fixed deposits derive the release type from the
     * estimated date, and every other investment type recomputes the account date instead.
     */
    private void setReleaseTypeForReleaseApply(){
        String applyType = (String)getModel().getValue("applytype");
        String investType =Optional.ofNullable((DynamicObject)this.getModel().getValue("investvarieties")).map(r -> r.getString("investtype")).orElse("");
        // 释放申请：定期存款按预计释放日期设置释放类型，其他计算到账日期
        if (StringUtils.equals(DepositApplyTypeEnum.RELEASE.getValue(), applyType) ){

            if (InvestTypeEnum.isFixed(investType)){
                setReleaseType();
            } else {
                setAccountDay();
            }
        }
    }

    /**
     * 1. 申请单状态不为 已审核 && 申请类型“展期” 过滤 存款单
     * 2. 存款金融机构为 结算中心机构 过滤
     * @param qFilter
     */
    private void addDepositF7Filter(QFilter qFilter){
        // 1. 申请单状态不为 已审核 && 申请类型“展期” 过滤 使用中 存款单
        QFilter baseQfilter = new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
        baseQfilter.and("applytype", "=", DepositApplyTypeEnum.SUBSIST.getValue());
        DynamicObjectCollection applyDoing = QueryServiceHelper.query("cim_deposit_apply", "id,deposit", new QFilter[]{
                baseQfilter,
        });
        if (EmptyUtil.isNoEmpty(applyDoing)){
            List<Long> useingDepositIds = applyDoing.stream()
                    .filter( r -> r.getLong("id") != (long)getModel().getValue("id"))
                    .map( r -> r.getLong("deposit")).collect(Collectors.toList());
            qFilter.and(new QFilter("id", "not in", useingDepositIds));
        }
        // 2. 存款金融机构 过滤结算中心
        QFilter finOrgFilter = new QFilter("finorgtype.type", "=", FinOrgTypeEnum.CLEARINGHOUSE.getValue());
        finOrgFilter.and("enable", "=", "1");
        List<Object> finOrgTypeIds = QueryServiceHelper.queryPrimaryKeys("bd_finorginfo",finOrgFilter.toArray(),"",-1);
        qFilter.and(new QFilter("finorginfo", "not in", finOrgTypeIds));
    }

    private void setDefaultValue(){
        // Opened with a depositId, the form becomes a release application for that deposit. The
        // type and deposit are locked, and online deposits also lock the release type. The
        // pre-notice days and the profit are then filled from the deposit.
        Map<String, Object> paraMap = this.getView().getFormShowParameter().getCustomParams();
        Object depositId = paraMap.get("depositId");
        // 修改申请单据类型  设置默认值 & 禁用字段
        if (EmptyUtil.isNoEmpty(depositId)){
            getModel().setValue("applytype", DepositApplyTypeEnum.RELEASE.getValue());
            getModel().setValue("deposit", depositId);
            setValueByDeposit();
            TmcViewInputHelper.registerDisableStatus(getView(),new String[] {"applytype", "deposit"});
            // 当为网银渠道时，释放类型不可编辑
            String tradeChannel = (String)getModel().getValue("tradechannel");
            if (TradeChannelEnum.ONLINE.getValue().equals(tradeChannel)){
                TmcViewInputHelper.registerDisableStatus(getView(),new String[] {"releasetype"});
            }
            // 提前支取通知天数
            DynamicObject depositBill = (DynamicObject)this.getModel().getValue("deposit");
            this.getModel().setValue("prenoticeday", depositBill.getString("prenoticeday"));
            setProfitAmount();
        }

    }

    // 定期
    private void setReleaseType(){
        // An estimated date on or after expiry means release at expiry, with the redeposit method
        // required. An earlier date means in-advance release, with redeposit optional. For
        // example, an estimated date equal to the expiry counts as release at expiry.
        Date estimateDate = (Date) this.getModel().getValue("estimatedate");
        Date expireDate =(Date) this.getModel().getValue("expiredate");
        if (EmptyUtil.isAnyoneEmpty(estimateDate, expireDate)) {
            return;
        }
        // 预计释放日期大于等于到期日期，释放类型 为 到期释放 且续存方式必填，否则为 提前释放 且续存方式非必填
        if (estimateDate.compareTo(expireDate) >= 0){
            getModel().setValue("releasetype", ReleaseTypeEnum.expire.getValue());
            TmcViewInputHelper.registerMustInput(getView(), true,"expireredeposit");
        } else {
            getModel().setValue("releasetype", ReleaseTypeEnum.inadvance.getValue());
            TmcViewInputHelper.registerMustInput(getView(), false,"expireredeposit");
        }
    }

    // 通知
    private void setAccountDay(){
        // The account date is the estimated release date plus the number of days mapped from the
        // pre-notice option. The "other" option has no fixed day count, so nothing is computed for
        // it.
        String preNoticeDay = (String)this.getModel().getValue("prenoticeday");
        Date estimateDate = (Date)getModel().getValue("estimatedate");
        if (EmptyUtil.isAnyoneEmpty(preNoticeDay, estimateDate)
                || PreNoticeDayEnum.isOther(preNoticeDay)){
            return;
        }
        getModel().setValue("accountdate", DateUtils.getNextDay(estimateDate, PreNoticeDayEnum.getDays(preNoticeDay)));

    }

    // 处理 网银释放类型约定释放下 协议收益金额 释放金额 预计释放日期 到账日期 的必填 及 释放类型 的可编辑.

    private void setMustInputSpecialScene(){

        // An online release with an agreed release type requires the profit, release amount,
        // estimated date and account date, and locks the release type so the scenario cannot be
        // switched away.
        String releaseType = (String)getModel().getValue("releasetype");
        String applyType = (String)getModel().getValue("applytype");
        String tradeChannel = (String)getModel().getValue("tradechannel");

        boolean isMustInput = DepositApplyTypeEnum.RELEASE.getValue().equals(applyType)
                && TradeChannelEnum.ONLINE.getValue().equals(tradeChannel)
                && ReleaseTypeEnum.isAgreeon(releaseType);

        TmcViewInputHelper.registerMustInput(this.getView(), isMustInput,
                new String[]{"profitamount", "releaseamount", "estimatedate", "accountdate"});

        getView().setEnable(!isMustInput, "releasetype");

        // 申请类型为释放 且 接收转存 被勾选时 : 预计释放日期必填
        boolean isTransfer = DepositApplyTypeEnum.RELEASE.getValue().equals(applyType)
                && (boolean)getModel().getValue("accepttransfer");
        TmcViewInputHelper.registerMustInput(this.getView(), isTransfer, new String[]{"estimatedate"});
    }

    // 如利率类型为利率区间,对利率默认带出最小和最大值的一半。用户可修改
    private void setDefaultRate() {
        // Proposes the midpoint of the range as the rate. For a minimum of 2.10 and a maximum of
        // 2.50 the sum 4.60 divided by 2 gives 2.30. Division by 2 always terminates, so the exact
        // divide cannot fail.
        BigDecimal rangeMin = (BigDecimal)getModel().getValue("rangemin");
        BigDecimal rangeMax = (BigDecimal)getModel().getValue("rangemax");
        if (EmptyUtil.isAnyoneEmpty(rangeMin, rangeMax)){
            return;
        }
        BigDecimal halfValue = rangeMin.add(rangeMax).divide(new BigDecimal("2"));
        getModel().setValue("interestrate", halfValue);

    }

    // 利率类型下拉枚举值过滤
    private void setInterestTypeEnum() {
        // In inquiry mode the plain interest-type field is not in use, so its enum is left
        // unfiltered.
        boolean inquiry = (boolean)getModel().getValue("inquiry");
        if (!inquiry){
            DepositHelper.initInterestTypeEnum(getView(), getModel(),"investvarieties", "interesttype");
        }
    }

    /**
     * Profit is projected only for release applications that have a deposit, a release amount and
     * an estimated date. The interest is computed from the whole bill, honouring accepttransfer,
     * and an empty result keeps the previous profit amount.
     */
    private void setProfitAmount(){
        if (!DepositApplyTypeEnum.RELEASE.getValue().equals(this.getModel().getValue("applytype"))){
            return;
        }
        DynamicObject deposit = (DynamicObject)getModel().getValue("deposit");
        BigDecimal releaseAmt = (BigDecimal) getModel().getValue("releaseamount");
        Date redeemDate = (Date)getModel().getValue("estimatedate");
        if (EmptyUtil.isAnyoneEmpty(deposit, releaseAmt, redeemDate)){
            return;
        }
        boolean isAcceptTransfer = (boolean)getModel().getValue("accepttransfer");
        IntBillInfo intBillInfo = DepositHelper.calcDepositBillInt(this.getModel().getDataEntity(), isAcceptTransfer);
        if (EmptyUtil.isNoEmpty(intBillInfo)) {
            getModel().setValue("profitamount", intBillInfo.getAmount());
        }

    }

}
