/*
 * Drives the edit form of a deposit deal bill and keeps its dependent fields consistent while the
 * user edits. registerListener routes lookups to beforeF7Select, which builds the list filters,
 * and closedCallBack writes the chosen rows back into the bill. propertyChanged reacts to each
 * field edit: it recalculates dates and terms, copies defaults from a deposit application or a
 * product factory, and switches fields between mandatory and optional. afterBindData and
 * afterCreateNewData set the starting state, and the operation hooks guard save, submit and
 * interest checks and react once they succeed. The handlers share state only through the bill
 * model and view, and several writes skip change events so that one recalculation does not set off
 * another.
 */
package kd.tmc.cim.formplugin.deposit;

import java.math.BigDecimal;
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
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.tmc.cim.common.enums.DepositApplyTypeEnum;
import kd.tmc.cim.common.enums.DepositTermEnum;
import kd.tmc.cim.common.enums.ExpireRedepositTypeEnum;
import kd.tmc.cim.common.enums.InterestTypeEnum;
import kd.tmc.cim.common.enums.RateSignEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.common.property.DepositDealProp;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.enums.RateResetEnum;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.DynamicObjectUtil;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description: 存款交易编辑页
 */
public class DepositDealEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * The finaccount text field gets a button listener so that its button click reaches click().
     * Each listed base data field gets the F7 listener that leads to beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit finAccount = this.getControl("finaccount");
        if (EmptyUtil.isNoEmpty(finAccount)) {
            finAccount.addButtonClickListener(this);
        }
        // addBeforeF7Listener skips any control that this layout lacks, so the same field list
        // works for bill layouts that omit some of these fields.
        addBeforeF7Listener(Arrays.asList("settleaccount", "productfactory", "apply", "referencerate",
                "finorginfo", "finaccountf7"));
    }

    /**
     * The finaccount text field only shows an account number. Its button opens the finaccountf7
     * lookup, which is filtered in setFinAccountF7Filter and returns through closedCallBack with
     * the action id "finaccount".
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String fieldName = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals(fieldName, "finaccount")) {
            BasedataEdit fincAccountF7 = this.getControl("finaccountf7");
            fincAccountF7.click();
        }
    }

    /**
     * Checks a value before it is stored in the model. A cancelled value is reverted by
     * updateView, which redraws the field from the unchanged model. Empty values are never
     * checked, so clearing a field always goes through.
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control) e.getSource();
        String fieldName = source.getKey();
        Object value = e.getValue();
        if (EmptyUtil.isEmpty(value)) {
            return;
        }
        switch (fieldName) {
            case "expiredate":
                validateExpireDate(e, value, fieldName);
                break;
            case "term":
                // TermHelper checks the term text against the expected format. If the format is
                // wrong, the post back is cancelled and the field shows the old term again.
                boolean rightFormat = TermHelper.isRightFormat(this.getModel(), this.getView(), value.toString());
                if (!rightFormat) {
                    e.setCancel(true);
                    this.getView().updateView(fieldName);
                }
                break;
            case "amount":
                DynamicObject apply = (DynamicObject) this.getModel().getValue("apply");
                // 存款申请单是否存在且申请类型为“存款”
                if (EmptyUtil.isNoEmpty(apply) && StringUtils.equals(DepositApplyTypeEnum.DEPOSIT.getValue(), apply.getString("applytype"))) {
                    BigDecimal lastAmt = apply.getBigDecimal("lastamount");
                    // The amount arrives as a string and is compared with the application's
                    // lastamount. Only a larger amount is rejected: with lastamount 1000, an entry
                    // of 1200 is cancelled and an entry of exactly 1000 is accepted.
                    if (new BigDecimal((String) value).compareTo(lastAmt) > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("本次存款金额大于存款申请单的剩余可存款金额。", "DepositDealEdit_5", "tmc-cim-formplugin", new Object[0]));
                        e.setCancel(true);
                        this.getView().updateView("amount");
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles the lists that were opened with a CloseCallBack in setFinAccountF7Filter
     * ("finaccount") and setPrdFactoryF7Filter ("productfactory"). Only the first selected row is
     * used.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (StringUtils.equals("finaccount", actionId)) {
            if (EmptyUtil.isNoEmpty(returnData)) {
                // The number is written without a data-changed event, so the "finaccount" branch
                // of propertyChanged, which looks the number up again, does not run. The primary
                // key set next does fire the finaccountf7 branch, which fills in a default
                // currency.
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), actionId, returnData.get(0).getNumber());
                this.getModel().setValue("finaccountf7", returnData.get(0).getPrimaryKeyValue());
            }
        } else if (StringUtils.equals("productfactory", actionId)) {
            if (EmptyUtil.isNoEmpty(returnData)) {
                // Setting productfactory fires its propertyChanged branch, which copies basis and
                // rate type. The factory's investment variety is then written without a property
                // change event, because the investvarieties branch would clear productfactory
                // again.
                this.getModel().setValue(actionId, returnData.get(0).getPrimaryKeyValue());
                DynamicObject productFactory = (DynamicObject) this.getModel().getValue(actionId);
                DynamicObject investVarieties = productFactory.getDynamicObject("investvarieties");
                if (EmptyUtil.isNoEmpty(investVarieties)) {
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "investvarieties", investVarieties);
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Sends each lookup to the method that builds its filter. The referencerate lookup gets a
        // filter only when a currency is selected, and fields not listed here open without extra
        // filters.
        String fieldName = evt.getProperty().getName();
        switch (fieldName) {
            case "settleaccount":
                setSettAccountF7Filter(evt);
                break;
            case "productfactory":
                setPrdFactoryF7Filter(evt);
                break;
            case "apply":
                setApplyF7Filter(evt);
                break;
            case "referencerate":
                // 基准利率的币种 = 当前币种
                Optional.ofNullable((DynamicObject) this.getModel().getValue("currency"))
                        .map(r -> r.getLong("id"))
                        .ifPresent(id -> ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters()
                                .add(new QFilter("currency", "=", id)));
                break;
            case "finaccountf7":
                setFinAccountF7Filter(evt);
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Each case recomputes or resets the fields that depend on the edited one. Most writes
        // here use setValue, so they fire this method again for the target field. The order of the
        // writes therefore decides which value ends up in the model.
        String fieldName = e.getProperty().getName();
        switch (fieldName) {
            case "intdate":
                intDateChgEvt();
                break;
            case "term":
            case "deadline":
                // A change to term or deadline recomputes expiredate. The trade channel decides
                // which of the two inputs drives the calculation: term offline, deadline online.
                calExpireDate((String) this.getModel().getValue("tradechannel"));
                break;
            case "expiredate":
                // Editing expiredate works back to term when the channel is offline, or to intdate
                // when it is online. calTermOrIntDate writes without property events, so the
                // calculation does not loop.
                calTermOrIntDate((String) this.getModel().getValue("tradechannel"));
                break;
            case "investvarieties":
                // A new investment variety makes the chosen product factory invalid and resets the
                // redeposit mode to no redeposit. The mandatory rules and the allowed interest
                // types are then rebuilt for the new variety.
                this.getModel().setValue("productfactory", null);
                this.getModel().setValue("expireredeposit", ExpireRedepositTypeEnum.NOREDEPOSIT.getValue());
                setMustPutByInvestvarieties();
                DepositHelper.initInterestTypeEnum(this.getView(), this.getModel(), "investvarieties", "interesttype");
                DepositHelper.setInterestRateShowName(this.getView());
                break;
            case "productfactory":
                // When a factory is cleared, nothing is copied. Setting interesttype fires its own
                // branch, which updates the mandatory rate fields.
                Optional.ofNullable((DynamicObject) this.getModel().getValue("productfactory"))
                        .ifPresent(factory -> {
                            this.getModel().setValue("basis", factory.getString("basis"));
                            this.getModel().setValue("interesttype", factory.getString("ratetype"));
                        });
                break;
            case "interesttype":
                setMustInputByInterestType();
                setRangeRateMust();
                break;
            case "amount":
                // surplusamount always follows amount, including when amount is set by an
                // application or by reCalcDepositAmt.
                this.getModel().setValue("surplusamount", this.getModel().getValue("amount"));
                break;
            case "apply":
                setDepositApplyProp();
                break;
            case "settleaccount":
                // The bank of the settlement account becomes the deposit institution only when no
                // institution and no application are set. This keeps a user's choice or the
                // application's data from being overwritten.
                if (EmptyUtil.isEmpty(this.getModel().getValue("finorginfo")) && EmptyUtil.isEmpty(this.getModel().getValue("apply"))) {
                    Optional.ofNullable((DynamicObject) this.getModel().getValue("settleaccount"))
                            .ifPresent(r -> this.getModel().setValue("finorginfo", r.getDynamicObject("bank")));
                }
                break;
            case "finorginfo":
                String tradeChannel = (String) this.getModel().getValue("tradechannel");
                // Online, the settlement account and currency depend on the institution, so they
                // are cleared together with finaccount. Offline only finaccount is cleared,
                // because its lookup filter in getAccountFilter matches on the institution.
                if (TradeChannelEnum.ONLINE.getValue().equals(tradeChannel)) {
                    this.getModel().setValue("settleaccount", null);
                    this.getModel().setValue("currency", null);
                    this.getModel().setValue("finaccount", null);
                    break;
                }
                this.getModel().setValue("finaccount", null);
                break;
            case "tradechannel":
                this.getModel().setValue("finaccount", null);
                // The flag is true and is passed negated, so tradeChannelChgEvt treats the call as
                // a user change. It then resets term, deadline and interest type even on an
                // existing bill.
                boolean registerMustInputClear = true;
                tradeChannelChgEvt(!registerMustInputClear);
                break;
            case "org":
                // For every form id except ifm_deposit, the base currency is set again from the
                // newly selected organization.
                if (!this.getView().getFormShowParameter().getFormId().equals("ifm_deposit")) {
                    DepositHelper.setBaseCurrency(this.getModel());
                }
                break;
            case "bizdate":
                bizDateChgEvt();
                break;
            case "srcinterest":
                reCalcDepositAmt();
                break;
            case "finaccountf7":
                // The currency default applies only to entity names not starting with "ifm" and
                // only when no application is linked, because an application supplies its own
                // currency in setDepositApplyProp. The account's defaultcurrency key becomes the
                // bill currency.
                if (!this.getModel().getDataEntity().getDataEntityType().getName().startsWith("ifm")
                        && EmptyUtil.isEmpty(this.getModel().getValue("apply"))) {
                    Optional.ofNullable((DynamicObject) this.getModel().getValue("finaccountf7"))
                            .map(r -> r.getDynamicObject("defaultcurrency"))
                            .map(DataEntityBase::getPkValue)
                            .ifPresent(r -> this.getModel().setValue("currency", r));
                }
                break;
            case "rangemax":
            case "rangemin":
                // Either bound changing makes setDefaultRate put the midpoint into interestrate,
                // once both bounds are filled.
                setDefaultRate();
                break;
            case "finaccount":
                // A typed account number is resolved to the bank account record, which fills
                // finaccountf7.
                setFinaccountF7();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Builds the starting view of a loaded bill. Mandatory flags for interest type and variety
        // come first. tradeChannelChgEvt(true) resets values only when the form was opened in
        // ADDNEW status. Then come the redeposit flags, the total receivable and the allowed
        // interest types. The range mandatory flags and the rate label are set last, so they see
        // the interest type the earlier steps left.
        super.afterBindData(e);
        // 按利率类型设置必填
        setMustInputByInterestType();
        // 设置到期日期、预知天数是否必填
        setMustPutByInvestvarieties();
        // 交易渠道控制
        tradeChannelChgEvt(true);
        // 续存生成的单据，原到期续存方式、原利息必填
        setSrcreMustInputWhenRedeposit();
        // 总应收金额
        setAllRevenueAmt();
        // 按投资品种初始化利率类型
        DepositHelper.initInterestTypeEnum(this.getView(), this.getModel(), "investvarieties", "interesttype");
        // 区间利率字段控制
        setRangeRateMust();
        // 利率显示文字
        DepositHelper.setInterestRateShowName(this.getView());
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        // 重做存款：以传入的序列化单据数据生成新单据
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A redeposit opens the form with a serialized bill in the custom parameter
        // "flage_redeposit". It is deserialized against this form's entity type, and only its
        // first element is used.
        if (customParams.containsKey("flage_redeposit")) {
            String reDepositStr = (String) customParams.get("flage_redeposit");
            if (EmptyUtil.isNoEmpty(reDepositStr)) {
                Object[] reDepositBillArr = DynamicObjectSerializeUtil.deserialize(reDepositStr, this.getModel().getDataEntityType());
                DynamicObject reDepositBill = (DynamicObject) reDepositBillArr[0];
                // 重做存款数据不是初始化数据
                reDepositBill.set("isinit", false);
                // The data is copied into a newly created object with "id" excluded, so the new
                // bill gets its own primary key and does not reuse the original's.
                DynamicObject currModel = TmcDataServiceHelper.newDynamicObject(this.getModel().getDataEntityType().getName());
                DynamicObjectUtil.copy(reDepositBill, currModel, "id");
                e.setDataEntity(currModel);
                // Turning off afterCreateNewData keeps the copied values as they are. Otherwise
                // the base currency, and intdate taken from bizdate, would overwrite them.
                e.setFireAfterCreateNewData(false);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs in this order: base currency from the organization, then intdate defaulted from
        // bizdate. intDateChgEvt is called directly so that expiredate and its minimum date follow
        // the defaulted intdate.
        DepositHelper.setBaseCurrency(this.getModel());
        bizDateChgEvt();
        intDateChgEvt();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation key picks the check. Any other operation passes unchecked.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "checkinterest":
                // 未审核的初始化数据不能查看利息测算详情
                int rowIndex = this.getModel().getEntryCurrentRowIndex("revenue_entry");
                boolean isInit = (boolean) this.getModel().getValue("isinit");
                // Only the first revenue_entry row of an initialized bill is checked. If
                // handrevenueamt is filled and the bill is not audited, the interest detail is
                // refused.
                if (isInit && rowIndex == 0) {
                    BigDecimal handRevenueAmt = (BigDecimal) this.getModel().getValue("handrevenueamt");
                    String billStatus = (String) this.getModel().getValue("billstatus");
                    if (EmptyUtil.isNoEmpty(handRevenueAmt) && !BillStatusEnum.isAudit(billStatus)) {
                        this.getView().showTipNotification(ResManager.loadKDString("初始化数据，不能查看测算详情。", "DepositInitEdit_1",
                                "tmc-cim-formplugin", new Object[0]));
                        args.setCancel(true);
                    }
                }
                break;
            case "submit":
            case "save":
                BigDecimal amount = (BigDecimal) this.getModel().getValue("amount");
                // Save and submit are cancelled when amount exceeds DepositHelper.RATE_MAX. An
                // amount equal to it, or an empty amount, passes this check.
                if (EmptyUtil.isNoEmpty(amount) && amount.compareTo(DepositHelper.RATE_MAX) > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“存款金额”。", "DepositInitEdit_2", "tmc-cim-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // A missing or failed result ends the handler, so the follow-up actions run only after a
        // successful operation.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        switch (operateKey) {
            case "updaterevenueplan":
                showUpdateRevenuePlan();
                break;
            case "submit":
            case "save":
                // After a successful save or submit, refresh reloads the bill so the view shows
                // the stored values.
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    /**
     * Imported rows do not go through field edit events, so term is computed here from intdate and
     * expiredate. It is written without a data-changed event.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        // 计算期限
        Date endDate = (Date) this.getModel().getValue("expiredate");
        Date startDate = (Date) this.getModel().getValue("intdate");
        if (!EmptyUtil.isAnyoneEmpty(startDate, endDate)) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "term", TermHelper.callTermLargeEqualZore(startDate, endDate));
        }
        // 设置转让信息
        setTransferInfoByImport();
    }

    /**
     * Opens the revenue plan form for the same primary key in a new main tab. A form id starting
     * with "cim_" selects cim_dptrevenue_plan, and any other form id selects ifm_dptrevenue_plan.
     */
    private void showUpdateRevenuePlan() {
        BillShowParameter param = new BillShowParameter();
        param.setPkId(this.getModel().getDataEntity().getPkValue());

        String formId = this.getView().getFormShowParameter().getFormId();
        String planEntity = formId.startsWith("cim_") ? "cim_dptrevenue_plan" : "ifm_dptrevenue_plan";
        param.setFormId(planEntity);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setBillStatus(BillOperationStatus.VIEW);
        param.setStatus(OperationStatus.EDIT);
        param.setEnableUserReentrant(true);
        this.getView().showForm(param);
    }

    /**
     * 产品要素过滤：按已选投资品种，未选时按可用叶子投资品种及类型
     */
    private void setPrdFactoryF7Filter(BeforeF7SelectEvent e) {
        DynamicObject investVar = (DynamicObject) this.getModel().getValue("investvarieties");
        ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
        // The "productfactory" callback lets closedCallBack copy the chosen factory's investment
        // variety onto the bill.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "productfactory"));
        // 通过投资品种过滤
        if (EmptyUtil.isNoEmpty(investVar)) {
            // With a variety already chosen, that variety is the only filter. The enable, leaf and
            // type filters below apply only when the variety is empty.
            QFilter qFilter = new QFilter("investvarieties", "=", investVar.getPkValue());
            qFilters.add(qFilter);
            return;
        } else {
            String billName = this.getModel().getDataEntityType().getName();
            // 过滤品种禁用的数据
            QFilter qFilter = new QFilter("investvarieties.enable", "=", "1");
            qFilters.add(qFilter);
            // 投资品种：只取叶子节点;
            qFilter = new QFilter("investvarieties.isleaf", "=", "1");
            qFilters.add(qFilter);
            // 按投资品种类型过滤数据
            if ("cim_deposit".equals(billName)) {
                // cim_deposit allows the types in DepositDealProp.INVEST_TYPE_ARR and
                // cim_noticedeposit allows notice only. Other bill names keep only the enable and
                // leaf filters.
                qFilter = new QFilter("investvarieties.investtype", "in", DepositDealProp.INVEST_TYPE_ARR);
                qFilters.add(qFilter);
            } else if ("cim_noticedeposit".equals(billName)) {
                // 投资品种：取通知;
                qFilter = new QFilter("investvarieties.investtype", "=", InvestTypeEnum.notice.getValue());
                qFilters.add(qFilter);
            }
        }

    }

    /**
     * 收款账户界面过滤：组织可用、状态正常的银行账户
     */
    private void setSettAccountF7Filter(BeforeF7SelectEvent e) {
        // getSettleAccountFilter returns null when the channel is online and no institution is
        // set. It has already shown a tip, so the lookup is cancelled.
        QFilter accountFilter = getSettleAccountFilter();
        if (EmptyUtil.isEmpty(accountFilter)) {
            e.setCancel(true);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().add(accountFilter);
    }

    /**
     * 存款申请单：有权组织、未被存款单引用、申请类型不为释放
     */
    private void setApplyF7Filter(BeforeF7SelectEvent e) {
        // Combines three filters: the organization must be among the bank orgs the current user
        // may use for this app and entity, the application id must not already be referenced by a
        // cim_deposit bill, and the application type must not be release.
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        QFilter applyTypeQFilter = new QFilter("applytype", "!=", DepositApplyTypeEnum.RELEASE.getValue());
        String appId = this.getView().getFormShowParameter().getAppId();
        List<Long> orgIdCollection = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),
                appId, this.getModel().getDataEntityType().getName(), "47150e89000000ac");
        QFilter qFilter = new QFilter("org.id", "in", orgIdCollection);
        // Collects every apply id that cim_deposit bills point to, ignoring 0, which means
        // unlinked. This query always reads cim_deposit, whatever form is open.
        DynamicObjectCollection applys = QueryServiceHelper.query("cim_deposit", "apply", new QFilter[]{ new QFilter("apply", "!=", 0)});
        List<Long> applyIds = applys.stream().map(s ->s.getLong("apply")).collect(Collectors.toList());
        qFilter.and(new QFilter("id", "not in", applyIds));
        listShowParameter.getListFilterParameter().getQFilters().add(qFilter.and(applyTypeQFilter));
    }

    /**
     * Filters the finaccountf7 lookup. Without an institution, getAccountFilter returns null and
     * the lookup is cancelled. Online deals also require accounts with a bank interface. The list
     * allows a single selection only, and it returns through the "finaccount" callback.
     */
    private void setFinAccountF7Filter(BeforeF7SelectEvent e) {
        QFilter accountFilter = getAccountFilter();
        if (null == accountFilter) {
            e.setCancel(true);
            return;
        }
        String tradeChannel = (String) this.getModel().getValue("tradechannel");
        if (StringUtils.equals(tradeChannel, TradeChannelEnum.ONLINE.getValue())) {
            accountFilter.and(new QFilter("issetbankinterface", "=", true));
        }
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "finaccount"));
        listShowParameter.setMultiSelect(false);
        listShowParameter.getListFilterParameter().getQFilters().add(accountFilter);
    }

    /**
     * 按投资品种设置到期日期、预知天数是否必填
     */
    private void setMustPutByInvestvarieties() {
        // When no variety is selected, the mandatory flags of expiredate and prenoticeday are left
        // as they were.
        Optional.ofNullable((DynamicObject) this.getModel().getValue("investvarieties"))
                .map(r -> r.getString("investtype"))
                .ifPresent(investType -> {
                    // 定期到期日期必填
                    TmcViewInputHelper.registerMustInput(this.getView(), InvestTypeEnum.isFixed(investType), "expiredate");
                    // 通知： 预知天数必填
                    TmcViewInputHelper.registerMustInput(this.getView(), InvestTypeEnum.isNotice(investType), "prenoticeday");
                });
    }

    /**
     * 按利率类型设置利率相关字段必填，并清理或默认相关字段
     */
    private void setMustInputByInterestType() {
        // Each registerMustInput call turns the flag on or off from its condition, so switching
        // type also clears the flags of the other type.
        String intType = (String) this.getModel().getValue("interesttype");
        // 固定利率：利率必填
        TmcViewInputHelper.registerMustInput(this.getView(), InterestTypeEnum.isFixed(intType), "interestrate");
        // 浮动利率:基准利率，利率符号、浮动点、调整方式 必填
        TmcViewInputHelper.registerMustInput(this.getView(), StringUtils.equals(InterestTypeEnum.FLOAT.getValue(), intType),
                new String[]{"referencerate", "ratesign", "ratefloatpoint", "rateadjuststyle"});
        // 浮动利率清空固定利率并设默认值，其他类型清空浮动利率字段
        if (StringUtils.equals(InterestTypeEnum.FLOAT.getValue(), intType)) {
            // A float rate drops the fixed rate and always uses deadline adjustment. ratesign
            // defaults to add only when it is empty, so a sign the user chose is kept.
            this.getModel().setValue("interestrate", null);
            this.getModel().setValue("rateadjuststyle", RateResetEnum.deadline.getValue());
            if (EmptyUtil.isEmpty(this.getModel().getValue("ratesign"))) {
                this.getModel().setValue("ratesign", RateSignEnum.ADD.getValue());
            }
        } else {
            // Non-float types clear the float fields without data-changed events, so no dependent
            // handlers run for these clears.
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "referencerate", null);

            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "ratesign", null);
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "ratefloatpoint", null);
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "rateadjuststyle", null);
        }
    }

    /**
     * 存款申请单带入基础属性
     */
    private void setDepositApplyProp() {
        // Each setValue fires propertyChanged, so later writes overwrite what earlier branches
        // derived. currency comes after finorginfo, which clears currency online. investvarieties
        // resets productfactory. expiredate comes after intdate and term, which each recompute it.
        DynamicObject applyBill = (DynamicObject) this.getModel().getValue("apply");
        if (EmptyUtil.isEmpty(applyBill)) {
            return;
        }
        this.getModel().setValue("org", applyBill.get("org"));
        this.getModel().setValue("investvarieties", applyBill.get("investvarieties"));
        this.getModel().setValue("finorginfo", applyBill.get("finorginfo"));
        this.getModel().setValue("remark", applyBill.get("remark"));
        this.getModel().setValue("currency", applyBill.get("currency"));
        this.getModel().setValue("amount", applyBill.get("amount"));
        this.getModel().setValue("intdate", applyBill.get("intdate"));
        this.getModel().setValue("term", applyBill.get("term"));
        this.getModel().setValue("expiredate", applyBill.get("expiredate"));
        // The interest type is set before the rates. Its branch clears the fields of the other
        // rate types, so rates written after it remain.
        String intType = (String) applyBill.get("interesttype");
        this.getModel().setValue("interesttype", intType);
        if (InterestTypeEnum.isRange(intType)) {
            // Both range bounds fire setDefaultRate, so after rangemax is set, interestrate holds
            // the midpoint of the application's range.
            this.getModel().setValue("rangemin", applyBill.getBigDecimal("rangemin"));
            this.getModel().setValue("rangesign", applyBill.getString("rangesign"));
            this.getModel().setValue("rangemax", applyBill.getBigDecimal("rangemax"));
        }
        if (InterestTypeEnum.isFixed(intType)) {
            this.getModel().setValue("interestrate", applyBill.get("interestrate"));
        } else if (InterestTypeEnum.isFloat(intType)) {
            this.getModel().setValue("referencerate", applyBill.get("referencerate"));
            this.getModel().setValue("ratesign", applyBill.get("ratesign"));
            this.getModel().setValue("ratefloatpoint", applyBill.get("ratefloatpoint"));
        }
        // Transfer fields are copied only when the application accepts transfer.
        setAcceptTransfer(applyBill);
    }

    /**
     * 根据起息日和存款期限计算到期日（线上交易按期限类型计算）
     */
    private void calExpireDate(String tradeChannel) {
        // Offline, expiredate comes from intdate plus the term text through TermHelper. Online, it
        // comes from DepositHelper.calEndDate with the deadline type. If either input is missing,
        // expiredate stays unchanged. The result is written without a property event, so
        // calTermOrIntDate does not fire back.
        Date expireDate;
        Date intDate = (Date) this.getModel().getValue("intdate");
        // 存款期限
        if (!StringUtils.equals(TradeChannelEnum.ONLINE.getValue(), tradeChannel)) {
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
        // 设值不触发属性变更事件
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "expiredate", expireDate);
    }

    /**
     * 根据到期日期计算存款期限(交易渠道为线上时，根据到期日期和期限类型 计算存款起息日)
     */
    private void calTermOrIntDate(String tradeChannel) {
        // Works in the opposite direction from calExpireDate. Offline keeps intdate and derives
        // term, with the term never below zero judging by the helper name. Online keeps deadline
        // and moves intdate back from expiredate. Both writes skip property events, so
        // intDateChgEvt does not run here.
        Date expireDate = (Date) this.getModel().getValue("expiredate");
        if (!StringUtils.equals(TradeChannelEnum.ONLINE.getValue(), tradeChannel)) {
            Date intDate = (Date) this.getModel().getValue("intdate");
            if (EmptyUtil.isAnyoneEmpty(intDate, expireDate)) {
                return;
            }
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                    "term", TermHelper.callTermLargeEqualZore(intDate, expireDate));
        } else {
            String deadLine = (String) this.getModel().getValue("deadline");
            if (EmptyUtil.isAnyoneEmpty(deadLine, expireDate)) {
                return;
            }
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                    "intdate", DepositHelper.calStartDate(expireDate, deadLine));
        }
    }

    /**
     * 校验到期日期
     */
    private void validateExpireDate(BeforeFieldPostBackEvent e, Object value, String fieldName) {
        // Online deals are not checked, because their intdate is derived from expiredate and not
        // entered separately.
        String tradeChannel = (String) this.getModel().getValue("tradechannel");
        if (StringUtils.equals(TradeChannelEnum.ONLINE.getValue(), tradeChannel)) {
            return;
        }
        // The posted value is parsed as yyyy-MM-dd. If parsing gives nothing, or intdate is empty,
        // the value is accepted.
        Date expireDate = DateUtils.stringToDate(value.toString(), "yyyy-MM-dd");
        Date intDate = (Date) this.getModel().getValue("intdate");
        if (EmptyUtil.isAnyoneEmpty(intDate, expireDate)) {
            return;
        }
        // The comparison is strict: an expiry on the same day as intdate is rejected, and the next
        // day is accepted. This matches the minimum date set in intDateChgEvt.
        if (expireDate.compareTo(intDate) <= 0) {
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("到期日期必须大于存款起息日。", "DepositDealEdit_4", "tmc-cim-formplugin",
                    new Object[0]));
            this.getView().updateView(fieldName);
        }
    }

    /**
     * 交易渠道控制：线上时校验结算账户、默认期限类型并固定利率类型，设置相关字段必填
     */
    private void tradeChannelChgEvt(boolean isInit) {
        // isInit is true on bind and false after a channel edit. Values are reset only for a new
        // bill or a channel edit, while the enable and mandatory settings are applied every time.
        String tradeChannel = (String) this.getModel().getValue("tradechannel");
        boolean isOnline = StringUtils.equals(tradeChannel, TradeChannelEnum.ONLINE.getValue());
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        OperationStatus opStatus = billShowParameter.getStatus();
        boolean isAddNew = opStatus == OperationStatus.ADDNEW;
        if (isOnline) {
            DynamicObject settleAccount = (DynamicObject) this.getModel().getValue("settleaccount");
            DynamicObject finOrgInfo = (DynamicObject) this.getModel().getValue("finorginfo");

            // An online settlement account must belong to the institution's bank. It is cleared
            // when no institution is set, or when its bank key differs from the institution's key.
            if (EmptyUtil.isEmpty(finOrgInfo)) {
                this.getModel().setValue("settleaccount", null);
            } else if (EmptyUtil.isNoEmpty(settleAccount)) {
                DynamicObject settleAccountBank = (DynamicObject) settleAccount.get("bank");
                if (!finOrgInfo.getPkValue().equals(settleAccountBank.getPkValue())) {
                    this.getModel().setValue("settleaccount", null);
                }
            }
        }
        // 新增或操作交易渠道时 进行如下赋值
        if ((isAddNew || !isInit)) {
            if (isOnline) {
                // 期限
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "term", null);
                // 期限类型：通知存款清空，其余默认六个月
                String formId = this.getView().getFormShowParameter().getFormId();
                // Notice deposit forms start with an empty deadline. All other forms default to
                // six months.
                if ("cim_noticedeposit".equals(formId) || "ifm_notice_deposit".equals(formId)) {
                    TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "deadline", null);
                }else {
                    TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "deadline", DepositTermEnum.SIXMONTH.getValue());
                }
                // Forcing a fixed interest type fires its branch, which updates the mandatory rate
                // fields. Online deals then keep this type, because the field is disabled below.
                this.getModel().setValue("interesttype", InterestTypeEnum.FIXED.getValue());
            }
        }

        // 如果线上，利率类型需为固定利率并且只读
        this.getView().setEnable(!isOnline, "interesttype");
        // 必填项设置
        // 起息日期、活期利率必填
        TmcViewInputHelper.registerMustInput(this.getView(), true, "intdate", "demandrate");
        // 线上时期限类型必填
        TmcViewInputHelper.registerMustInput(this.getView(), isOnline, "deadline");

        // 清空字段
        if ((isAddNew || !isInit) && !isOnline) {
            // An offline deal does not use deadline, so a new bill or a channel edit clears it
            // without events.
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "deadline", null);
        }
    }

    /**
     * 起息日期默认与业务日期一致(场景:重做存款不需要处理)
     */
    private void bizDateChgEvt() {
        // A redeposit keeps the intdate it copied instead of taking bizdate.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.containsKey("flage_redeposit")) {
            return;
        }
        Date bizDate = (Date) this.getModel().getValue("bizdate");
        // setValue fires the intdate branch, which recalculates expiredate and its minimum date.
        this.getModel().setValue("intdate", bizDate);
    }

    /**
     * Builds the account filter from three conditions: the bank equals the institution, the
     * account is usable for the organization (id 0 when none is set), and the status is normal.
     * With an application, the multi-valued currency field must also contain the application's
     * currency. Without an institution, it shows a tip and returns null.
     */
    private QFilter getAccountFilter() {
        DynamicObject finOrg = (DynamicObject) this.getModel().getValue("finorginfo");
        if (EmptyUtil.isEmpty(finOrg)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“存款机构”。", "DepositDealEdit_3", "tmc-cim-formplugin", new Object[0]));
            return null;
        }
        // 开户银行 = 存款机构
        QFilter qFilter = new QFilter("bank", "=", finOrg.getPkValue());
        // 过滤：组织可用、状态正常的银行账户
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        QFilter acctFilter = TmcAccountHelper.getAccountBankFilterByOrg(org == null ? 0 : org.getLong("id"));
        qFilter.and(acctFilter);
        qFilter.and("acctstatus", "=", BankAcctStatusEnum.NORMAL.getValue());
        // 过滤：存款申请单的币种
        DynamicObject applyBill = (DynamicObject) this.getModel().getValue("apply");
        if (EmptyUtil.isNoEmpty(applyBill)) {
            DynamicObject currency = applyBill.getDynamicObject("currency");
            if (EmptyUtil.isNoEmpty(currency)) {
                Object currrencyId = currency.getPkValue();
                qFilter.and(new QFilter("currency.fbasedataid", "=", currrencyId));
            }
        }
        return qFilter;
    }

    /**
     * Offline, any usable account with normal status passes. Online, the account's bank must also
     * be the institution, and the method returns null with a tip when none is set.
     */
    private QFilter getSettleAccountFilter() {
        String tradeChannel = (String) this.getModel().getValue("tradechannel");
        // 过滤：组织可用、状态正常的银行账户
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        QFilter statusFilter = new QFilter("acctstatus", "=", BankAcctStatusEnum.NORMAL.getValue());
        QFilter acctFilter = TmcAccountHelper.getAccountBankFilterByOrg(org == null ? 0 :org.getLong("id"));
        QFilter qFilter = statusFilter.and(acctFilter);

        // 线上：开户银行须为存款机构
        if (TradeChannelEnum.ONLINE.getValue().equals(tradeChannel)) {
            DynamicObject finOrg = (DynamicObject) this.getModel().getValue("finorginfo");
            if (EmptyUtil.isEmpty(finOrg)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“存款机构”。", "DepositDealEdit_3", "tmc-cim-formplugin", new Object[0]));
                return null;
            }
            qFilter = qFilter.and(new QFilter("bank", "=", finOrg.getPkValue()));
        }
        return qFilter;
    }


    /**
     * 1.人为改变起息日期，到期日期也会随之改变
     * 2.确保到期日期大于起息日
     */
    private void intDateChgEvt() {
        // The minimum selectable expiredate is the day after intdate, matching the strict check in
        // validateExpireDate.
        calExpireDate((String) this.getModel().getValue("tradechannel"));
        Date intDate = (Date) this.getModel().getValue("intdate");
        if (EmptyUtil.isNoEmpty(intDate)) {
            DateEdit intDateEdit = this.getControl("expiredate");
            intDateEdit.setMinDate(DateUtils.getNextDay(intDate, 1));
        }
    }

    /**
     * 原到期续存方式为本息续存时：存款金额 = 原本金 + 原利息
     */
    private void reCalcDepositAmt() {
        // The amount is rebuilt only when the original redeposit mode is principal plus interest.
        // For example, a principal of 10000 with interest of 150 gives an amount of 10150, and the
        // amount branch copies it to surplusamount.
        String srcExpRedeposit = (String) this.getModel().getValue("srcexpireredeposit");
        if (!ExpireRedepositTypeEnum.isPrincipalInt(srcExpRedeposit)) {
            return;
        }
        BigDecimal srcPrincipal = (BigDecimal) this.getModel().getValue("srcprincipal");
        BigDecimal srcInt = (BigDecimal) this.getModel().getValue("srcinterest");
        this.getModel().setValue("amount", srcPrincipal.add(srcInt));
    }

    /**
     * 此存款单由续存生成时：
     * 原到期续存方式、原利息 必填
     */
    private void setSrcreMustInputWhenRedeposit() {
        // The model's isredepositgenerate value switches both fields between mandatory and
        // optional.
        TmcViewInputHelper.registerMustInput(this.getView(), (Boolean) this.getModel().getValue("isredepositgenerate"),
                "srcexpireredeposit", "srcinterest");
    }

    /**
     * 为Basedata字段添加BeforeF7Select监听
     */
    private void addBeforeF7Listener(List<String> baseDataFields) {
        // Controls that cannot be found are skipped instead of getting a listener.
        for (String field : baseDataFields) {
            BasedataEdit basedataEdit = this.getControl(field);
            if (EmptyUtil.isEmpty(basedataEdit)) {
                continue;
            }
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 总应收带入
     */
    private void setAllRevenueAmt() {
        // The total receivable is the planned amount plus the total amount, for example 300 + 200
        // = 500. It is written without a data-changed event.
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "allamount",
                ((BigDecimal) this.getModel().getValue("planamount")).add((BigDecimal) this.getModel().getValue("totalamount")));
    }

    /**
     * 区间利率时，界面输入框设置必填
     */
    private void setRangeRateMust() {
        // rangemin and rangemax are mandatory only for the range interest type, and optional
        // otherwise.
        String interestType = (String) this.getModel().getValue("interesttype");
        TmcViewInputHelper.registerMustInput(this.getView(), InterestTypeEnum.isRange(interestType),
                "rangemin", "rangemax");
    }

    /**
     * 摘取区间中间值带入执行利率
     * [rangemin, rangemax]
     */
    private void setDefaultRate() {
        BigDecimal rangeMin = (BigDecimal) this.getModel().getValue("rangemin");
        BigDecimal rangeMax = (BigDecimal) this.getModel().getValue("rangemax");

        if (EmptyUtil.isAnyoneEmpty(rangeMin, rangeMax)) {
            return;
        }
        // A rangemin of 1.5 and a rangemax of 2.1 give (1.5 + 2.1) / 2 = 1.8. Halving always gives
        // a terminating decimal, so divide needs no rounding mode here.
        BigDecimal halfValue = rangeMin.add(rangeMax).divide(new BigDecimal("2"));
        this.getModel().setValue("interestrate", halfValue);
    }

    private void setAcceptTransfer(DynamicObject apply) {
        // When the application does not accept transfer, the bill's transfer fields are left
        // untouched.
        if (!apply.getBoolean("accepttransfer")) {
            return;
        }
        this.getModel().setValue("accepttransfer", apply.getBoolean("accepttransfer"));
        this.getModel().setValue("transferertype", apply.get("transferertype"));
        this.getModel().setValue("transferer", apply.get("transferer"));
        this.getModel().setValue("transfererid", apply.get("transfererid"));
        this.getModel().setValue("transferdate", apply.get("transferdate"));
        this.getModel().setValue("transferterm", apply.get("transferterm"));
        this.getModel().setValue("transferrevenue", apply.get("transferrevenue"));
        this.getModel().setValue("transferamount", apply.get("transferamount"));
    }

    private void setFinaccountF7() {
        // Looks up the typed number in the cached bd_accountbanks records, using only the first
        // match. The result goes into finaccountf7, which in turn fires its currency default
        // branch.
        String bankAcctNo = (String) this.getModel().getValue("finaccount");
        QFilter qFilter = new QFilter("bankaccountnumber", "=", bankAcctNo);
        DynamicObject bankAcctBill = TmcDataServiceHelper.loadSingleFromCache("bd_accountbanks", "id,bankaccountnumber", new QFilter[]{qFilter});
        this.getModel().setValue("finaccountf7", bankAcctBill);
    }

    private void setTransferInfoByImport() {
        // 转让的时候再设值
        if (!(Boolean) this.getModel().getValue("accepttransfer")) {
            return;
        }

        // 转让期限
        Date endDate = (Date) this.getModel().getValue("transferdate");
        // The transfer term is measured from intdate to transferdate, in the same way the import
        // computes term.
        Date startDate = (Date) this.getModel().getValue("intdate");
        if (!EmptyUtil.isAnyoneEmpty(startDate, endDate)) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "transferterm", TermHelper.callTermLargeEqualZore(startDate, endDate));
        }

        // 转让本息金额
        BigDecimal depositAmt = Optional.ofNullable((BigDecimal) this.getModel().getValue("amount")).orElse(BigDecimal.ZERO);
        BigDecimal transferRevenue = Optional.ofNullable(
                (BigDecimal) this.getModel().getValue("transferrevenue")).orElse(BigDecimal.ZERO);
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "transferamount", depositAmt.add(transferRevenue));

        // 转让人ID
        String transferType = Optional.ofNullable((String) this.getModel().getValue("transferertype")).orElse("");
        // The "other" transferer type has no entity to search, so transfererid stays as imported.
        if ("other".equals(transferType)) {
            return;
        }
        String transferName = (String) this.getModel().getValue("transferer");
        // The transferer type is used as the entity name, and rows are matched by transferer name.
        // The first key found becomes transfererid, and no match leaves the field unchanged.
        List<Object> idList = QueryServiceHelper.queryPrimaryKeys(transferType,
                new QFilter[]{new QFilter("name", "=", transferName)}, "", -1);
        if (EmptyUtil.isEmpty(idList)) {
            return;
        }
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "transfererid", idList.get(0));
    }
}
