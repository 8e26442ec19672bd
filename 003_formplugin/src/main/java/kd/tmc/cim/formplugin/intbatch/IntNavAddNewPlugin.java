/*
 * Drives a form where the user picks legal-entity companies, currencies and an accrual end date,
 * optionally narrows the financial subscription bills through a list popup, and on "next" computes
 * interest per bill and hands the result back to the parent page. Changing company fills the
 * currency field with the companies' base currencies and clears the chosen bills. Selected bill
 * ids travel through the page cache under "finbill", and the computed interest through
 * "calcIntResult". beforeDoOperation must compute, validate and cache first, then afterDoOperation
 * reads the cache and returns the filters to the parent before closing.
 */
package kd.tmc.cim.formplugin.intbatch;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.enums.OperaTypeEnum;
import kd.tmc.cim.common.helper.IntBillBatchHelper;
import kd.tmc.cim.common.helper.RevenueCalcHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class IntNavAddNewPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Only used to log the bill filter built for the list popup and for the default bill load.
     */
    private static Log logger = LogFactory.getLog(IntNavAddNewPlugin.class);

    /**
     * The finbillno field gets a click listener so clicking it opens a bill list, and the company
     * F7 is routed through beforeF7Select so the selectable orgs can be limited.
     */
    @Override
    public void registerListener(EventObject e) {
        // 添加F7点击事件监听
        this.addClickListeners("finbillno");

        BasedataEdit company = this.getControl("company");
        company.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Prefill runs after data binding so values set from the caller's parameters are not
        // overwritten by the bound defaults.
        initFilterView();
    }

    public void initFilterView() {
        // 初始化查询条件
        Map<String, Object> customParam = this.getView().getFormShowParameter().getCustomParams();
        // initParams is optional; when absent the form opens with no preset company, currency or
        // end date.
        Object initParams = customParam.get("initParams");
        // 初始化查询条件
        if (EmptyUtil.isNoEmpty(initParams)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> params = (Map<String, Object>) initParams;
            // 计息日期
            if (params.containsKey("endintdate")) {
                // The date string must be in yyyy-MM-dd form, the same format getNavFilterMap
                // writes back to the parent.
                this.getModel().setValue("endintdate", DateUtils.stringToDate((String) params.get("endintdate"), "yyyy-MM-dd"));
                // 计息日期不可更改
                this.getView().setEnable(false, "endintdate");
                this.getView().updateView("endintdate");
            }
            // 法人
            if (params.containsKey("orgs")) {
                Set<String> orgs = (Set<String>) SerializationUtils.fromJsonString(params.get("orgs").toString(), Set.class);
                // orgs arrives as a JSON set; each element is parsed as a long id, so a
                // non-numeric entry throws NumberFormatException.
                this.getModel().setValue("company", orgs.stream().map(s -> Long.parseLong(s.toString())).toArray());
                this.getView().updateView("company");
            }
            // 币种
            if (params.containsKey("currencys")) {
                Set<String> currencys = (Set<String>) SerializationUtils.fromJsonString(params.get("currencys").toString(), Set.class);
                // Same conversion as orgs: JSON set of ids parsed to longs for the multi-select
                // currency field.
                this.getModel().setValue("currency", currencys.stream().map(s -> Long.parseLong(s.toString())).toArray());
                this.getView().updateView("currency");
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String chgPropName = e.getProperty().getName();
        // The cases fall through on purpose: a company change sets base currencies and then also
        // clears finbillno, while currency or end-date changes only clear finbillno, since the
        // previous bill selection may no longer match the filter.
        switch (chgPropName) {
            case "company":
                // 选择本位币
                setBaseCurrency();
            case "currency":
            case "endintdate":
                // 重置付息通知列表
                this.getModel().setValue("finbillno", null);
                getPageCache().remove("finbill");
            default:
                break;
        }
    }

    /**
     * 对F7基础资料选择动作的拦截事件
     *
     * @param evt 事件参数
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String baseField = evt.getProperty().getName();
        // Only the company F7 is filtered; any other base-data field keeps its default selection
        // list.
        switch (baseField) {
            case "company":
                setOrgFilter(evt);
                break;
            default:
                break;
        }
    }

    /**
     * 选择本位币作为筛选条件
     */
    private void setBaseCurrency() {
        // Nothing happens when company is empty, so clearing companies leaves the current
        // currencies in place.
        DynamicObjectCollection company = (DynamicObjectCollection) this.getModel().getValue("company");
        if (EmptyUtil.isNoEmpty(company)) {
            List<Long> collect = company.stream().map(s -> s.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            // A set removes duplicates: if two companies share one base currency, only one
            // currency id is loaded and set.
            Set<Long> currId = new HashSet<>(2);
            Map<String, Long> result;
            // 获取到法人组织的本位币
            for (Long orgId : collect) {
                result = BaseDataServiceHelper.getBaseAccountingInfo(orgId);
                currId.add(result.get("baseCurrencyID"));
            }
            // The collected currency ids are loaded as full currency objects so they can be
            // wrapped into the multi-value currency property.
            DynamicObject[] currencys = TmcDataServiceHelper.load(currId.toArray(), EntityMetadataCache.getDataEntityType("bd_currency"));
            // 塞入 币种字段 ,
            DynamicObjectCollection currencyColls = TmcDataServiceHelper.generateMultiPropValue(this.getModel().getDataEntity(), "currency", currencys);
            this.getModel().setValue("currency", currencyColls);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Control) {
            String key = ((Control) evt.getSource()).getKey();
            if ("finbillno".equals(key)) {
                // 初始化参数校验
                boolean flag = TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "company", "currency", "endintdate");
                if (!flag) {
                    return;
                }
                // 展示付息通知筛选列表
                showFinBillF7();
            }
        }
    }

    /**
     * F7 选择计息中金融通知单
     */
    private void showFinBillF7() {
        // The list is for financial subscription bills; its close callback key "finbill" is what
        // closedCallBack matches on.
        ListShowParameter parameter = ShowFormHelper.createShowListForm(CimEntityEnum.cim_finsubscribe.getValue(), true, 0, true);
        parameter.getListFilterParameter().getQFilters().add(getFinBillsQfilter());
        parameter.setCloseCallBack(new CloseCallBack(this, "finbill"));
        this.getView().showForm(parameter);
    }

    /**
     * 计息通知单筛选条件
     *
     * @return 筛选条件
     */
    private QFilter getFinBillsQfilter() {
        // Only bills whose service status is subscribe_done or subscribe_part are candidates.
        List<String> finStatus = Arrays.asList(FinServiceStatusEnum.subscribe_done.getValue(), FinServiceStatusEnum.subscribe_part.getValue());
        QFilter qFilter = new QFilter("finservicestatus", "in", finStatus);
        DynamicObjectCollection company = (DynamicObjectCollection) this.getModel().getValue("company");
        // Multi-select rows hold the real base data under fbasedataid, so the primary key is read
        // from that nested object.
        List<Object> companyIds = company.stream().map(v -> {
            DynamicObject dynamicObject = (DynamicObject) v.get("fbasedataid");
            return dynamicObject.getPkValue();
        }).collect(Collectors.toList());
        qFilter.and("org", "in", companyIds);
        // 币种 处理
        DynamicObjectCollection currency = (DynamicObjectCollection) this.getModel().getValue("currency");
        Set<Long> ids = currency.stream().map(c -> c.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
        qFilter.and("currency", "in", ids);
        Date endintdate = (Date) this.getModel().getValue("endintdate");
        // A bill qualifies when lastpayinstdate is set and before the date DateUtils.getLastDay
        // derives from endintdate, or when it is null and intdate is on or before that date, or
        // when both are null and valuedate is on or before it.
        qFilter.and(QFilter.isNotNull("lastpayinstdate").and("lastpayinstdate", "<", DateUtils.getLastDay(endintdate, 1))
                .or(QFilter.isNull("lastpayinstdate").and("intdate", "<=", DateUtils.getLastDay(endintdate, 1)))
                .or(QFilter.isNull("lastpayinstdate").and(QFilter.isNull("intdate").and("valuedate", "<=", DateUtils.getLastDay(endintdate, 1)))));
        // 只显示 未选的
        Object loanIds = this.getView().getFormShowParameter().getCustomParams().get("loanIds");
        if (EmptyUtil.isNoEmpty(loanIds)) {
            qFilter.and("id", "not in", loanIds);
        }
        logger.info("Qfilter=============" + qFilter);
        return qFilter;
    }

    /**
     * 对callback事件的合成
     */
    public void closedCallBack(ClosedCallBackEvent evt) {
        // 获取对应的操作actionId
        String actionId = evt.getActionId();
        // 获取被返回的数据,并进行转换
        ListSelectedRowCollection selectedRow = (ListSelectedRowCollection) evt.getReturnData();
        // A closed popup without selection or with another action id leaves the earlier finbillno
        // text and cached ids untouched.
        if (StringUtils.equals("finbill", actionId) && EmptyUtil.isNoEmpty(selectedRow)) {
            // 转化为对应的数据实体
            List<Object> billIds = selectedRow.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            List<String> billnos = selectedRow.stream().map(ListSelectedRow::getBillNo).collect(Collectors.toList());
            // 绑定到对应的 付息通知字段中 ,
            this.getModel().setValue("finbillno", String.join(";", billnos));
            // The ids go to the page cache as JSON so calcInterest can use exactly these bills
            // instead of querying all matching ones.
            getPageCache().put("finbill", SerializationUtils.toJsonString(billIds));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (operateKey.equals("next")) {
            // Interest is computed before validation because the validation derives the bill ids
            // from the keys of this result.
            Map<Object, IntBillInfo> calcInterests = calcInterest();
            // 校验计提利息
            this.validate(args, calcInterests);
            if (!args.isCancel()) {
                // The result is cached only when validation did not cancel, so afterDoOperation
                // never returns a rejected calculation.
                getPageCache().put("calcIntResult", JSON.toJSONString(calcInterests));
            }
        }
    }

    /**
     * 计提利息 校验
     *
     * @param args
     * @param calcInterests
     */
    protected void validate(BeforeDoOperationEventArgs args, Map<Object, IntBillInfo> calcInterests) {

        // An empty result cancels "next" with an error, since there is nothing to accrue.
        if (null == calcInterests || calcInterests.size() == 0) {// 不存在计提利息的提示框
            this.getView().showErrorNotification(ResManager.loadKDString("没有可预提的数据。", "IntNavAddNewPlugin_0", "tmc-cim-formplugin"));
            args.setCancel(true);
            return;
        }
        // 根据金融通知单获取所有待处理的利息批量处理单
        List<Object> intObjectIds = calcInterests.keySet().stream()
                .map(intBillInfo -> ((DynamicObject) DynamicObjectSerializeUtil.deserialize(intBillInfo.toString(), EntityMetadataCache.getDataEntityType(CimEntityEnum.cim_finsubscribe.getValue()))[0]).getPkValue())
                .collect(Collectors.toList());

        // Looks for unaudited batch bills of the interest-revenue operation type whose entries
        // reference any of these bills.
        QFilter qFilter = new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
        qFilter.and("operatype", "=", OperaTypeEnum.INTERESTREV.getValue());
        qFilter.and("entry.finbillid", "in", intObjectIds);
        Map<Object, DynamicObject> waiteHandleBillMap = TmcDataServiceHelper.loadFromCache("cim_intbill_batch", qFilter.toArray());
        if (waiteHandleBillMap.size() > 0) {
            StringJoiner intObjectNumbers = new StringJoiner(",");
            for (Map.Entry<Object, DynamicObject> entry : waiteHandleBillMap.entrySet()) {
                DynamicObject waiteHandleBill = entry.getValue();
                DynamicObjectCollection rows = waiteHandleBill.getDynamicObjectCollection("entry");
                // Every entry row of each pending batch bill adds its finbillno to the message,
                // not only the rows matching the current bills.
                rows.forEach(v -> intObjectNumbers.add(v.getString("finbillno")));
            }
            this.getView().showErrorNotification(ResManager.loadKDString("存在%s正在处理的预提操作，请先完成后再操作。",
                    "IntNavAddNewPlugin_2", "tmc-cim-formplugin", intObjectNumbers));
            // Any pending batch bill blocks the operation until that batch is finished.
            args.setCancel(true);
        }
    }

    /**
     * 计提利息
     *
     * @return 金融通知单与计提利息的对应关系
     */
    protected Map<Object, IntBillInfo> calcInterest() {
        Map<Object, IntBillInfo> finInt = new HashMap<>(16);
        List<Object> finBillIds;
        // 点击下一步时,如果触发了F7 选择计息通知单操作
        if (this.getPageCache().getAll().containsKey("finbill")) {
            finBillIds = (List<Object>) SerializationUtils.fromJsonString(this.getPageCache().get("finbill"), List.class);
        } else {
            // 获取当前全部的计息通单
            DynamicObject[] intCallFins = getIntCallFins();
            finBillIds = Arrays.stream(intCallFins).map(row -> row.getLong("id")).collect(Collectors.toList());
        }
        // 计提截止日期
        Date endIntDate = (Date) this.getModel().getValue("endintdate");
        for (Object finBillId : finBillIds) {
            // Each bill is loaded in full because getStartIntDate and serialization need fields
            // beyond the id.
            DynamicObject finBill = TmcDataServiceHelper.loadSingle(finBillId, EntityMetadataCache.getDataEntityType(CimEntityEnum.cim_finsubscribe.getValue()));
            Date beginDate = getStartIntDate(finBill);
            // A bill is skipped when the end date is on or before its start date, e.g. start 2 Mar
            // and end 1 Mar; a missing start date does not skip it.
            if (!EmptyUtil.isEmpty(beginDate) && endIntDate.compareTo(beginDate) <= 0) {
                continue;
            }
            IntBillInfo callInt = RevenueCalcHelper.callInt(Long.valueOf(finBillId.toString()), beginDate, endIntDate);
            // 序列化动态对象作为键
            Object mapKey = DynamicObjectSerializeUtil.serialize(new DynamicObject[] {finBill}, finBill.getDynamicObjectType());
            // Bills for which the helper returns no interest info are left out of the result.
            if (EmptyUtil.isNoEmpty(callInt)) {
                finInt.put(mapKey, callInt);
            }
        }
        return finInt;
    }

    /**
     * 获取计息的开始日期
     * 若为自动写入，应为上次计提利息截止日期的下一天
     * 若不为自动写入 应为上次付息日期的下一天
     * @param finBill
     * @return 计息开始日期
     */
    public static Date getStartIntDate(DynamicObject finBill) {
        // Start date depends on whether the bill is auto write-red: auto uses the day after
        // endinstdate, then intdate, then valuedate; manual uses the day after lastpayinstdate,
        // then intdate, then valuedate.
        boolean isAutoRed = IntBillBatchHelper.isAutoWriteRed(finBill);
        if (isAutoRed) {
            // 系统自动
            Date startDate = Optional.ofNullable(finBill.getDate("endinstdate"))
                    .map(r -> DateUtils.getNextDay(r, 1))
                    .orElseGet(()-> finBill.getDate("intdate"));
            // If both endinstdate and intdate are null, valuedate is the last fallback and may
            // itself be null.
            return Optional.ofNullable(startDate)
                    .orElseGet(()-> finBill.getDate("valuedate"));
        } else {
            // 手动预提付息
            Date lastPayinstDate = finBill.getDate("lastpayinstdate");
            Date intDate = finBill.getDate("intdate");
            if (EmptyUtil.isNoEmpty(lastPayinstDate)) {
                return DateUtils.getNextDay(lastPayinstDate, 1);
            }
            // The first check already returned when lastpayinstdate was set, so only intdate
            // decides here.
            if (EmptyUtil.isEmpty(lastPayinstDate) && EmptyUtil.isNoEmpty(intDate)) {
                return intDate;
            }
            return finBill.getDate("valuedate");
        }

    }

    /**
     * 获取符合条件的计息通知单，此处需处理币种和法人字段
     *
     * @return 计息通知单
     */
    public DynamicObject[] getIntCallFins() {
        // Uses the same filter as the popup so the default set of bills matches what the user
        // could have picked.
        QFilter filter = getFinBillsQfilter();
        // 组装字段
        return TmcDataServiceHelper.load(CimEntityEnum.cim_finsubscribe.getValue(), "id,org,billno,currency,endinstdate,lastpayinstdate,intdate,valuedate,productfactory", filter.toArray());
    }


    /**
     * 操作完成后的处理
     *
     * @param evt
     */
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        // 处理下一步
        // 当且仅当点击下一步,操作成功时,需要执行父页面callback事件
        if (StringUtils.equals("next", evt.getOperateKey())) {
            // Returning and closing happen only after a successful "next", when the interest
            // result is already cached.
            if (evt.getOperationResult().isSuccess()) {
                Map<String, Object> valMap = getNavFilterMap();
                this.getView().returnDataToParent(valMap);
                this.getView().close();
            }
        }
    }

    /**
     * @return 获取需要往导航页带入的参数
     */
    protected Map<String, Object> getNavFilterMap() {
        // 组装好传递的返回参数
        Map<String, Object> valMap = new HashMap<>(16);
        // Company and currency go back as the model's collection values, not as id lists.
        valMap.put("company", this.getModel().getValue("company"));
        valMap.put("currency", this.getModel().getValue("currency"));
        Date endDate = (Date) this.getModel().getValue("endintdate");
        // The end date is formatted as yyyy-MM-dd, matching the format initFilterView parses.
        valMap.put("endintdate", DateUtils.formatString(endDate, "yyyy-MM-dd"));
        // This is the JSON written in beforeDoOperation; it is null if nothing was cached.
        valMap.put("calcIntResult", this.getPageCache().get("calcIntResult"));
        return valMap;
    }


    /**
     * 根据用户的授权设置F7的过滤
     *
     * @param evt 事件对象
     */
    private void setOrgFilter(BeforeF7SelectEvent evt) {
        // 获取现有的过滤参数
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        // appId
        String appId = this.getView().getFormShowParameter().getAppId();
        // 当前的formId
        String formId = this.getView().getParentView().getEntityId();
        // When the parent is a list view, its bill form id replaces the entity id for the
        // permission lookup.
        if (this.getView().getParentView() instanceof IListView) {
            formId = ((IListView) this.getView().getParentView()).getBillFormId();
        }
        // Authorized org ids come from the current user, app and form, so the F7 offers only orgs
        // that user may use.
        List<Long> authOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),
                appId, formId, "47150e89000000ac");
        if (EmptyUtil.isEmpty(authOrgIds)) {
            // With no authorized orgs, an id = 0 filter is added instead of the authorized-id
            // list.
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "=", 0));
        } else {
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", authOrgIds));
        }
    }
}
