/*
 * Drives card-style editing of a deposit application bill, where each card row of s_entry owns a
 * single-row sub-entry c_entry that holds the c_ fields. propertyChanged sends edits of those
 * fields to handlers that recompute dates and terms, apply interest-type and trade-channel
 * defaults, copy a chosen scheme or product into the card, and mirror chosen c_ values onto the
 * card's s_ fields through syncCardInfo. Every read and write goes through the current card row
 * index, so the right card must be selected before a handler runs. Writes made with
 * setCardEntryValue raise no property-change event, which keeps handlers from re-entering
 * propertyChanged. beforeF7Select narrows the lookup lists for scheme, organization and investment
 * variety.
 */
package kd.tmc.cim.formplugin.apply;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.DepositTermEnum;
import kd.tmc.cim.common.enums.RateSignEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.helper.SystemStatusCtrolHelper;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DepositApplySchemeBillEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each of these three lookups must be registered here, or beforeF7Select below never
        // receives its selection events.
        BasedataEdit depositScheme=(BasedataEdit)this.getControl("c_depositscheme");
        depositScheme.addBeforeF7SelectListener(this);
        BasedataEdit org=(BasedataEdit)this.getControl("c_org");
        org.addBeforeF7SelectListener(this);

        BasedataEdit investVarieties=(BasedataEdit)this.getControl("c_investvarieties");
        investVarieties.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        switch (propName){
            case "c_expiredate":
                expireDateChgEvt();
                break;
            case "c_term":
                // The previous term is passed along so that a badly formatted new term can be put
                // back.
                termChgEvt((String) args.getChangeSet()[0].getOldValue());
                break;
            case "c_intdate":
                // The previous start date is passed along so it can be restored if the new one
                // falls after the expiry date.
                intDateChgEvt((Date) args.getChangeSet()[0].getOldValue());
                break;
            case "c_amount":
            case "c_interestrate":
                // Copies the card value onto the matching s_ field of the current row, for example
                // c_amount onto s_amount.
                syncCardInfo(propName);
                break;
            case "c_finorginfo":
                syncCardInfo(propName);
                updateCardEntryView(propName);
                break;
            case "c_investvarieties":
                syncCardInfo(propName);
                updateCardEntryView(propName);
                investVarietiesChgEvt();
                setViewRule();
                break;
            case "c_org":
                updateCardEntryView(propName);
                break;
            case "c_currency":
                updateCardEntryView(propName);
                // s_currency is written straight from the new value instead of through
                // syncCardInfo.
                int rowIndex = this.getModel().getEntryCurrentRowIndex("s_entry");
                this.getModel().setValue("s_currency",args.getChangeSet()[0].getNewValue(),rowIndex);
                break;
            case "c_tradechannel":
                // With false, the online defaults in tradeChannelChgEvt are applied whatever the
                // bill status is.
                tradeChannelChgEvt(false);
                break;
            case "c_deadline":
                // The expiry date is recomputed from the deadline only when the channel is not
                // offline; offline cards use c_term.
                calExpireDate((String) this.getCardEntryValue("c_tradechannel"));
                break;
            case "c_interesttype":
                interestTypeChgEvt();
                break;
            case "c_depositscheme":
                depositSchemeNoChgEvt();
                break;
            case "c_rangemin":
            case "c_rangemax":
                // Either bound changing resets the interest rate to the midpoint once both bounds
                // are filled.
                setDefaultRate();
                break;
            default:
                break;
        }
    }

    private void investVarietiesChgEvt() {
        DynamicObject investVarieties = (DynamicObject) this.getCardEntryValue("c_investvarieties");
        // Only varieties flagged isproduct have a trading product to copy from; any other variety
        // leaves the card as it is.
        boolean flag = EmptyUtil.isNoEmpty(investVarieties) && investVarieties.getBoolean("isproduct");
        if(flag){
            //查询交易产品
            String number = investVarieties.getString("number");
            DynamicObject product = TmcDataServiceHelper.loadSingleFromCache("ifm_ldproduct", "center,currency,ratetype,productprice,referrate,ratesignbp,ratefloatpoints",
                    new QFilter[]{new QFilter("number", "=", number)});
            if(EmptyUtil.isNoEmpty(product)) {
                //存款机构
                this.setCardEntryValue("c_finorginfo", product.getDynamicObject("center"));
                //币种
                this.setCardEntryValue("c_currency", product.getDynamicObject("currency"));
                //利率类型
                Integer parentRowIndex = this.getModel().getEntryCurrentRowIndex("s_entry");
                // Set through the model so that the change event runs interestTypeChgEvt, which
                // clears c_interestrate for a floating type; this is why the product price is
                // written after this line.
                this.getModel().setValue("c_interesttype", product.getString("ratetype"), 0, parentRowIndex);
                //参考价格
                this.setCardEntryValue("c_interestrate", product.getBigDecimal("productprice"));
                //参考利率
                this.setCardEntryValue("c_referencerate", product.getDynamicObject("referrate"));
                //利率标志
                this.setCardEntryValue("c_ratesign", product.getString("ratesignbp"));
                //利率浮动点数
                this.setCardEntryValue("c_ratefloatpoint", product.getBigDecimal("ratefloatpoints"));
                // 交易渠道 线下
                this.getModel().setValue("c_tradechannel", TradeChannelEnum.OFFLINE.getValue(), 0, parentRowIndex);

                // setCardEntryValue fired no event for the rate, so it is mirrored to
                // s_interestrate by hand.
                syncCardInfo("c_interestrate");
            }
        }
    }

    private void depositSchemeNoChgEvt() {
        Integer rowIndex = this.getModel().getEntryCurrentRowIndex("s_entry");
        DynamicObject depositScheme=(DynamicObject)this.getModel().getValue("c_depositscheme",0,rowIndex);
        if(EmptyUtil.isEmpty(depositScheme)){
            // A cleared scheme gives the card a newly generated c_schemeid.
            this.setCardEntryValue("c_schemeid", DB.genLongId("cim_depositscheme"));
            this.getView().updateView("c_depositscheme",0, rowIndex);
            return;
        }

        //根据存款卡片中存款方案带出数据
        final DynamicObject schemeEntry = this.getModel().getEntryRowEntity("s_entry", rowIndex);
        // Only row 0 of the sub-entry is used; it is expected to exist once a card has been added.
        DynamicObject currentScheme =  (DynamicObject)schemeEntry.getDynamicObjectCollection("c_entry").get(0);
        DataEntityPropertyCollection properties = currentScheme.getDynamicObjectType().getProperties();
        for (IDataEntityProperty prop : properties) {
            String propName = prop.getName();
            if (propName.startsWith("c_")) {
                if (StringUtils.equals("c_schemeid", propName)) {
                    currentScheme.set(propName, depositScheme.getLong("id"));
                    continue;
                } else if (propName.startsWith("c_depositscheme")) {
                    continue;
                }
                // Every other c_ field is filled from the scheme field named without "c_", for
                // example c_interestrate from interestrate. These are direct entity writes, so no
                // change events fire.
                currentScheme.set(propName, depositScheme.get(propName.replace("c_", "")));
            }
        }
        //按 bd_currency 重新加载币种
        DynamicObject currencyDo = currentScheme.getDynamicObject("c_currency");
        if (EmptyUtil.isNoEmpty(currencyDo)) {
            // The currency is reloaded by primary key as a bd_currency object, so the field holds
            // data of that entity type.
            currencyDo = TmcDataServiceHelper.loadSingle(currencyDo.getPkValue(), MetadataServiceHelper.getDataEntityType("bd_currency"));
            currentScheme.set("c_currency", currencyDo);
        }

        // Because the direct writes raised no events, the changed flag is reset, four fields are
        // mirrored to s_, and each copied field is refreshed on screen by hand.
        this.getModel().setDataChanged(false);
        this.syncCardInfo("c_finorginfo");
        this.syncCardInfo("c_investvarieties");
        this.syncCardInfo("c_amount");
        this.syncCardInfo("c_interestrate");

        for (IDataEntityProperty prop : properties) {
            String propName = prop.getName();
            if (propName.startsWith("c_") && !"c_schemeid".equals(propName) && !propName.startsWith("c_depositscheme")) {
                this.getView().updateView(propName, 0, rowIndex);
            }
        }
        ((CardEntry)this.getControl("s_entry")).selectCard(rowIndex);
    }

    private void interestTypeChgEvt() {
        String interestType = (String) this.getCardEntryValue("c_interesttype");
        if(InterestTypeEnum.FLOAT.getValue().equals(interestType)) {
            this.setCardEntryValue("c_interestrate", null);
            // A floating rate starts empty with the add sign; a fixed rate drops the floating-only
            // fields.
            this.setCardEntryValue("c_ratesign", RateSignEnum.ADD.getValue());
        } else if(InterestTypeEnum.FIXED.getValue().equals(interestType)){
            this.setCardEntryValue("c_ratesign", null);
            this.setCardEntryValue("c_referencerate", null);
            this.setCardEntryValue("c_ratefloatpoint", null);
        }
        // A reference rate is required only for floating interest, and the requirement is lifted
        // for any other type.
        TmcViewInputHelper.registerMustInput(this.getView(), InterestTypeEnum.FLOAT.getValue().equals(interestType), "c_referencerate");
    }

    private void setViewRule(){
        DynamicObject investVarieties = (DynamicObject) this.getCardEntryValue("c_investvarieties");
        if(EmptyUtil.isEmpty(investVarieties)){
            return;
        }

        String investType = investVarieties.getString("investtype");
        // Expiry redeposit is shown and required only for fixed varieties, and the pre-notice days
        // only for notice varieties; each is hidden otherwise.
        boolean isShow = InvestTypeEnum.isFixed(investType);
        this.getView().setVisible(isShow, "c_expireredeposit");
        TmcViewInputHelper.registerMustInput(this.getView(), isShow, "c_expireredeposit");

        isShow = InvestTypeEnum.isNotice(investType);
        this.getView().setVisible(isShow, "c_prenoticeday");
        TmcViewInputHelper.registerMustInput(this.getView(), isShow, "c_prenoticeday");
    }

    private void tradeChannelChgEvt(boolean isInit) {
        String tradeChannel = (String) this.getCardEntryValue("c_tradechannel");
        boolean isOnline = StringUtils.equals(tradeChannel , TradeChannelEnum.ONLINE.getValue());
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        OperationStatus opStatus = billShowParameter.getStatus();
        boolean isAddNew = opStatus == OperationStatus.ADDNEW;
        // An online channel resets the term, defaults the deadline to six months and forces fixed
        // interest. When isInit is true, this happens only for a new bill.
        if((isAddNew || !isInit) && isOnline) {
            this.setCardEntryValue("c_term", null);
            this.setCardEntryValue("c_deadline", DepositTermEnum.SIXMONTH.getValue());
            //利率类型设为固定利率
            Integer parentRowIndex = this.getModel().getEntryCurrentRowIndex("s_entry");
            this.getModel().setValue("c_interesttype", InterestTypeEnum.FIXED.getValue(), 0, parentRowIndex);
        }
        // 设置必填
        TmcViewInputHelper.registerMustInput(this.getView(), true, "c_intdate", "c_expiredate");
        // Start and expiry dates are always required; the deadline is required only for online.
        TmcViewInputHelper.registerMustInput(this.getView(), isOnline, "c_deadline");
    }

    private void calExpireDate(String tradeChannel) {
        Date intDate = (Date) this.getCardEntryValue("c_intdate");
        Date expireDate;
        if (StringUtils.equals(TradeChannelEnum.OFFLINE.getValue(), tradeChannel)) {
            String term = (String) this.getCardEntryValue("c_term");
            if (EmptyUtil.isAnyoneEmpty(intDate, term)) {
                return;
            }
            // Offline expiry is the start date plus the free-form term. Missing inputs return
            // early and leave the stored expiry unchanged.
            expireDate = TermHelper.getDateByBaseDate4ymd(term, intDate);
        } else {
            String deadLine = (String) this.getCardEntryValue("c_deadline");
            if (EmptyUtil.isAnyoneEmpty(intDate, deadLine)) {
                return;
            }
            // Every non-offline channel, an empty channel included, derives expiry from the
            // deadline code instead.
            expireDate = DepositHelper.calEndDate(intDate, deadLine);
        }
        this.setCardEntryValue("c_expiredate", expireDate);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        int currRowIndex = e.getRowDataEntities()[0].getRowIndex();
        // A negative index means no usable row was added, so nothing is initialised.
        if (currRowIndex < 0) return;

        CardEntry cardEntry = this.getControl("s_entry");
        // Selecting the new card first makes getEntryCurrentRowIndex point at it, and every later
        // helper call writes into this row.
        cardEntry.selectCard(currRowIndex);
        DynamicObjectCollection itemEntityDos = this.getModel().getDataEntity(true).getDynamicObjectCollection("s_entry");
        if (!CollectionUtils.isEmpty(itemEntityDos)) {
            // Each new card gets its own generated scheme id.
            this.setCardEntryValue("c_schemeid", DB.genLongId("cim_depositscheme"));

            //申请组织、业务组织、币种联动
            DynamicObject applyOrg = (DynamicObject) this.getModel().getValue("applyorg");
            DynamicObject org = (DynamicObject) this.getCardEntryValue("c_org");
            // The organization and its standard currency are taken from the apply organization
            // only when the card has no organization yet, so an existing value is kept.
            if(EmptyUtil.isNoEmpty(applyOrg) && EmptyUtil.isEmpty(org)){
                this.setCardEntryValue("c_org",  applyOrg);
                this.setCardEntryValue("c_currency", SystemStatusCtrolHelper.getStandardCurrency(applyOrg.getLong("id")));
            }

            this.setViewRule();
        }

    }

    /**
     * Copies the value of c_X in the current card's sub-entry to s_X on the same s_entry row,
     * through the model. It does nothing when the card or its sub-entry is empty.
     */
    public void syncCardInfo(String propName){
        int rowIndex = this.getModel().getEntryCurrentRowIndex("s_entry");
        DynamicObject cardEntry = this.getModel().getEntryRowEntity("s_entry", rowIndex);
        if(EmptyUtil.isEmpty(cardEntry) || CollectionUtils.isEmpty(cardEntry.getDynamicObjectCollection("c_entry"))){
            return;
        }
        Object value = cardEntry.getDynamicObjectCollection("c_entry").get(0).get(propName);
        // Only the first "c_" is replaced in a name such as c_amount, so it becomes s_amount.
        this.getModel().setValue(propName.replace("c_", "s_"), value, rowIndex);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propName = event.getProperty().getName();
        switch (propName){
            case "c_depositscheme":
                //按存款单位过滤方案
                this.setDepositSchemeOrgFilter(event);
                this.setDepositSchemeFilter(event);
                break;
            case "c_org":
                this.setOrgFilter(event);
                break;
            case "c_investvarieties":
                this.setInvestVarietiesFilter(event);
                break;
            default:
                break;
        }
    }

    private void setDepositSchemeFilter(BeforeF7SelectEvent event) {
        DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection("s_entry");
        if (CollectionUtils.isEmpty(collection)) return;

        List<String> numberList = new ArrayList<>();
        for (DynamicObject cardEntry : collection) {
            // Each card's first sub-entry row is read, and cards with no scheme chosen are
            // skipped.
            Object value = cardEntry.getDynamicObjectCollection("c_entry").get(0).get("c_depositscheme");
            if(value != null){
                numberList.add(((DynamicObject) value).getString("number"));
            }
        }

        if (CollectionUtils.isEmpty(numberList)) return;

        // For example, if two cards already use schemes A and B, the lookup lists only schemes
        // numbered neither A nor B, so one bill cannot pick a scheme twice.
        QFilter qFilter = new QFilter("number", "not in", numberList);
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(qFilter);
    }

    /**
     * 设置方案的业务组织
     */
    private void setDepositSchemeOrgFilter(BeforeF7SelectEvent event){
        String appId = this.getView().getFormShowParameter().getAppId();
        List<Long> orgIdCollection = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, this.getModel()
                .getDataEntityType().getName(), "47150e89000000ac");
        // Only schemes whose organization is among the user's authorized organizations are listed.
        QFilter qFilter = new QFilter("org.id", "in", orgIdCollection);
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(qFilter);
    }

    /**
     * 设置业务组织过滤，按当前用户有权限的组织过滤
     */
    private void setOrgFilter(BeforeF7SelectEvent e){
        String appId = this.getView().getFormShowParameter().getAppId();
        List<Long> orgIdCollection = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId,
                this.getModel().getDataEntityType().getName(), "47150e89000000ac");
        QFilter qFilter = new QFilter("id", "in", orgIdCollection.toArray());
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        // Only one organization can be picked, and only from those the user is authorized for.
        showParameter.setMultiSelect(false);
        showParameter.getListFilterParameter().getQFilters().add(qFilter);
    }

    /**
     * 设置具体存款产品过滤
     */
    private void setInvestVarietiesFilter(BeforeF7SelectEvent e) {
        final DynamicObject finOrg = (DynamicObject)this.getCardEntryValue("c_finorginfo");
        // 检查结算中心类型的存款机构下，是否有结算中心交易产品
        if(EmptyUtil.isEmpty(finOrg)){
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择“存款机构”。", "DepositApplyEdit_6",
                    "tmc-cim-formplugin", new Object[0]));
            // The lookup is cancelled until a deposit institution has been chosen.
            e.setCancel(true);
            return;
        }

        boolean settleCenterBill = this.isSettleCenterBill();
        // For an institution that is not a clearing house, the variety list is left unfiltered.
        if(settleCenterBill){
            ListShowParameter f7ShowParam = (ListShowParameter)e.getFormShowParameter();
            f7ShowParam.setCaption(ResManager.loadKDString("结算中心存款产品", "DepositApplyEdit_7",
                    "tmc-cim-formplugin", new Object[0]));
            Map<Object, DynamicObject> productMap = TmcDataServiceHelper.loadFromCache("ifm_ldproduct", "number",
                    new QFilter[]{new QFilter("center", "=", finOrg.getPkValue())});
            if(EmptyUtil.isEmpty(productMap) || productMap.size() == 0){
                // No product under this center leaves nothing selectable, because no record has id
                // 0.
                f7ShowParam.getListFilterParameter().getQFilters().add(new QFilter("id", "=", 0L));
            }
            List<String> numberList = productMap.values().stream().map(r -> {return r.getString("number");}).collect(Collectors.toList());
            // Products and varieties are matched by number: the center's product numbers select
            // variety primary keys, and a limit of -1 means no limit.
            List<Object> investIds = QueryServiceHelper.queryPrimaryKeys("cim_investvarieties",
                    new QFilter[]{new QFilter("number", "in", numberList)}, null, -1);
            // An empty id list filters on id 0, so no variety is selectable.
            if(EmptyUtil.isNoEmpty(investIds)){
                f7ShowParam.getListFilterParameter().getQFilters().add(new QFilter("id", "in", investIds));
            } else {
                f7ShowParam.getListFilterParameter().getQFilters().add(new QFilter("id", "=", 0L));
            }
        }
    }

    /**
     * 校验当前卡片的存款机构是否为结算中心。
     */
    private boolean isSettleCenterBill(){
        Integer rowIndex = this.getModel().getEntryCurrentRowIndex("s_entry");
        // Reads row 0 of c_entry under the current card.
        DynamicObject depositBill = this.getModel().getEntryRowEntity("c_entry", 0, rowIndex);
        if(EmptyUtil.isEmpty(depositBill)) return false;

        DynamicObject finOrgInfo =  depositBill.getDynamicObject("c_finorginfo");
        if(EmptyUtil.isEmpty(finOrgInfo))
            return false;
        // 重新加载存款机构
        finOrgInfo = TmcDataServiceHelper.loadSingleFromCache(finOrgInfo.getPkValue(),"bd_finorginfo");
        // The institution counts as a clearing house when its finorgtype type equals the
        // clearing-house enum value.
        return StringUtils.equals(finOrgInfo.getDynamicObject("finorgtype").getString("type"), FinOrgTypeEnum.CLEARINGHOUSE.getValue());
    }

    /**
     * 计算期限  期限=存款到期日-存款起息日
     */
    private void calcTerm(){
        Date startDate = (Date) this.getCardEntryValue("c_intdate");
        Date expireDate = (Date) this.getCardEntryValue("c_expiredate");
        if(null == startDate || null == expireDate) return;

        // The term is stored as the year-month-day difference string that DateUtils builds from
        // the two dates.
        String term = DateUtils.getDiff_ymd(startDate, expireDate);
        this.setCardEntryValue("c_term",term);
    }

    /**
     * 校验存款到期日必须大于存款起息日，否则置空。
     */
    private boolean checkExpireDate() {
        Date expireDate = (Date) this.getCardEntryValue("c_expiredate");
        Date intDate = (Date) this.getCardEntryValue("c_intdate");
        // Only a start date strictly after the expiry date fails, so the same day passes; the
        // invalid expiry is cleared.
        if (EmptyUtil.isNoEmpty(expireDate) && EmptyUtil.isNoEmpty(intDate) && intDate.after(expireDate) ) {
            this.getView().showTipNotification(ResManager.loadKDString("存款到期日必须大于存款起息日。",
                    "DepositApplySchemeBillEdit_0", "tmc-cim-formplugin", new Object[0]));
            this.setCardEntryValue("c_expiredate", null);
            return false;
        }
        return true;
    }

    /**
     * 校验期限格式，错误则恢复为原值
     */
    private boolean checkTermIsRight(String oldValue) {
        //校验期限格式
        String term = (String) this.getCardEntryValue("c_term");
        // TermHelper checks the format and is given the model and view. On failure the previous
        // term is written back without firing an event.
        boolean rightFormat = TermHelper.isRightFormat(this.getModel(), this.getView(), term);
        if(!rightFormat){
            this.setCardEntryValue("c_term", oldValue);
        }
        return rightFormat;
    }

    /**
     * 计算存款到期日 存款到期日=存款起息日+期限
     */
    private void calExpireDate(){
        Date startDate = (Date) this.getCardEntryValue("c_intdate");
        String termStr = (String) this.getCardEntryValue("c_term");

        // Unlike the channel-aware overload, a missing start date or term clears the expiry date
        // here.
        if(null == startDate || EmptyUtil.isEmpty(termStr)) {
            this.setCardEntryValue("c_expiredate", null);
            return ;
        }
        this.setCardEntryValue("c_expiredate", TermHelper.getDateByTerm(termStr, startDate));
    }

    private void expireDateChgEvt() {
        // The term is recalculated only when the new expiry date passed the check and was kept.
        if(this.checkExpireDate()) {
            this.calcTerm();
        }
    }

    private void termChgEvt(String oldValue) {
        // The expiry date is recalculated only when the term has a valid format.
        if(this.checkTermIsRight(oldValue)) {
            this.calExpireDate();
        }
    }

    /**
     * 通知前端界面刷新单据中的某字段的数据
     */
    private void updateCardEntryView(String propName){
        // Refreshes the field on row 0 of its entry.
        this.getView().updateView(propName,0);
    }

    /**
     * 取卡片体中的字段值
     */
    private Object getCardEntryValue(String propName){
        Integer parentRowIndex = this.getModel().getEntryCurrentRowIndex("s_entry");
        // Reads row 0 of the sub-entry under the current card; this row pair is what every "card
        // value" in this class means.
        return this.getModel().getValue(propName,0,parentRowIndex);
    }

    /**
     * 设置卡片体中字段的值，不触发对应字段的重新赋值事件。
     */
    private void setCardEntryValue(String propName,Object value){
        Integer parentRowIndex = this.getModel().getEntryCurrentRowIndex("s_entry");
        // Because the write fires no property-change event, handlers that rely on this method
        // never trigger one another.
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), propName ,value ,0 ,parentRowIndex);
    }

    /**
     * （存款申请起息日变更事件）
     * 存款申请起息日变化后，判断起息日是否大于存款到期日，如果大于提示后将该字段设置为改变前的值
     */
    private void intDateChgEvt(Date oldValue){
        Date intDate = (Date) this.getCardEntryValue("c_intdate");
        // An empty new start date is accepted without any check.
        if (EmptyUtil.isEmpty(intDate)) {
            return;
        }
        Date expireDate = (Date) this.getCardEntryValue("c_expiredate");
        // The rejected value is replaced by the previous start date, even when that previous value
        // was empty.
        if ( EmptyUtil.isNoEmpty(expireDate) && intDate.after(expireDate) ) {
            intDate = oldValue;
            this.getView().showErrorNotification(ResManager.loadKDString("起息日不能大于存款到期日。",
                    "DepositApplySchemeBillEdit_1", "tmc-cim-formplugin", new Object[0]));
            this.setCardEntryValue("c_intdate", intDate);
        }
    }

    private void setDefaultRate() {
        BigDecimal rangeMin = (BigDecimal) this.getModel().getValue("c_rangemin");
        BigDecimal rangeMax = (BigDecimal)this.getModel().getValue("c_rangemax");
        if (EmptyUtil.isAnyoneEmpty(rangeMin, rangeMax)) return;

        // The rate becomes the midpoint of the range; for example, 1.5 and 2.5 add up to 4.0,
        // which divided by 2 gives 2.0. The value is set through the model, so c_interestrate is
        // then mirrored to s_interestrate.
        BigDecimal halfValue = rangeMin.add(rangeMax).divide(new BigDecimal("2"));
        this.getModel().setValue("c_interestrate", halfValue);
    }

}
