/*
 * Base of the navigation forms that start a batch of interest work (accrual or revenue) on
 * financial bills. The user picks companies, currencies and an end date, and may narrow the bills
 * through a list popup on "finbillno"; the picked ids travel through the page cache under
 * "finbill". Without a pick, every bill that the subclass filter admits is taken. On "next" the
 * interest of each bill is computed from the subclass start date up to the end date, and the
 * result, keyed by bill id, is cached as "calcIntResult" JSON; after a successful "next" the data
 * of buildReturnData goes back to the parent, which opens the batch form, and this form closes.
 * A caller may preset the fields through the custom parameter "initParams" and leave out bills
 * already chosen through "loanIds" (read by the subclass filters).
 */
package kd.tmc.cim.formplugin.intbatch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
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
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 批量计息导航页基类
 */
public abstract class AbstractNavigateAddPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Page cache key for the JSON list of picked bill ids. It is also the action id of the popup's
     * close callback, which lets closedCallBack tell which popup returned.
     */
    private static final String CACHE_FINBILL = "finbill";

    /**
     * Page cache key of the interest results, written in beforeDoOperation and read in
     * buildReturnData. The same string keys that entry in the returned map.
     */
    private static final String CACHE_CALC_RESULT = "calcIntResult";

    /**
     * Operation key of the button that runs the computation and hands the result to the parent.
     */
    private static final String OP_NEXT = "next";

    /**
     * 选择的金融单据标识
     */
    protected abstract String chooseOpenFinBillId();

    /**
     * 可选金融单据的过滤条件
     */
    protected abstract QFilter setOpenFinBillFilter();

    /**
     * 选择批量预提时打开的单据
     */
    protected abstract String chooseBatchPreFormId();

    /**
     * 金融单据本次计息的开始日期
     */
    protected abstract Date getStartIntDate(DynamicObject finBill);

    /**
     * 批量处理的功能：preint 预提，getint 收益
     */
    protected abstract String getFunction();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on finbillno open the bill popup, and the company picker is filtered through
        // beforeF7Select below.
        this.addClickListeners("finbillno");
        BasedataEdit company = this.getControl("company");
        company.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Presetting runs once the form data is bound, so the preset values land on the bound
        // model.
        initFilterView();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        switch (e.getProperty().getName()) {
            case "company":
                // A new company set first refreshes the currencies from the companies' base
                // currencies, and then the picked bills are dropped.
                setBaseCurrency();
                resetFinBill();
                break;
            case "currency":
                // The earlier pick may no longer match the filter. A new end date keeps it (a caller may
                // have preset it): calcInterest leaves out the bills with nothing to compute by then.
                resetFinBill();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        if ("company".equals(event.getProperty().getName())) {
            setCompanyFilter(event);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Control && "finbillno".equals(((Control) evt.getSource()).getKey())) {
            // The popup needs the end date first; without it the click does nothing more.
            if (!TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "endintdate")) {
                return;
            }
            showFinBillF7();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Only the bill popup's callback is handled here; other callbacks pass through.
        if (!CACHE_FINBILL.equals(evt.getActionId())) {
            return;
        }
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) evt.getReturnData();
        // Closing the popup without a pick keeps the earlier pick and finbillno unchanged.
        if (EmptyUtil.isEmpty(selectedRows)) {
            return;
        }
        List<Object> billIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        List<String> billNos = selectedRows.stream().map(ListSelectedRow::getBillNo).collect(Collectors.toList());
        // The bill numbers are joined with ';' for display only; the ids used for computing come
        // from the cache.
        this.getModel().setValue("finbillno", String.join(";", billNos));
        // Set after finbillno, whose change does not touch the cache.
        this.getPageCache().put(CACHE_FINBILL, SerializationUtils.toJsonString(billIds));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if (!OP_NEXT.equals(formOperate.getOperateKey())) {
            return;
        }
        // calcInterest relies on the end date being present, so the operation is cancelled before
        // any computing when it is missing.
        if (!TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "endintdate")) {
            args.setCancel(true);
            return;
        }
        Map<Object, IntBillInfo> calcInterests = calcInterest();
        // An empty result cancels the operation, so no data is returned. The message names revenue
        // only when getFunction is getint, and any other value is treated as accrual.
        if (calcInterests.isEmpty()) {
            String msg = "getint".equals(getFunction())
                    ? ResManager.loadKDString("没有可收益的数据。", "AbstractNavigateAddPlugin_1", "tmc-cim-formplugin", new Object[0])
                    : ResManager.loadKDString("没有可预提的数据。", "AbstractNavigateAddPlugin_0", "tmc-cim-formplugin", new Object[0]);
            this.getView().showErrorNotification(msg);
            args.setCancel(true);
            return;
        }
        // The results are cached as JSON text so that buildReturnData can pass them on after the
        // operation completes.
        this.getPageCache().put(CACHE_CALC_RESULT, JSON.toJSONString(calcInterests));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        // Data is returned and the form closed only for a successful next; a missing result or a
        // failure leaves the form open.
        if (OP_NEXT.equals(evt.getOperateKey()) && EmptyUtil.isNoEmpty(evt.getOperationResult())
                && evt.getOperationResult().isSuccess()) {
            this.getView().returnDataToParent(buildReturnData());
            this.getView().close();
        }
    }

    /**
     * 返回父页面的数据：计息截止日（yyyy-MM-dd）、计息结果（单据id → 利息）及功能
     */
    protected Map<String, Object> buildReturnData() {
        // A JSON object, so the batch form can read it either as a map or as JSON.
        Map<String, Object> valMap = new JSONObject();
        Date endIntDate = (Date) this.getModel().getValue("endintdate");
        // The end date is non-null here because next checked it, and it is sent as text such as
        // 2024-06-30.
        valMap.put("endintdate", DateUtils.formatString(endIntDate, "yyyy-MM-dd"));
        // The cached JSON text is passed on as is, not parsed back into objects.
        valMap.put(CACHE_CALC_RESULT, this.getPageCache().get(CACHE_CALC_RESULT));
        valMap.put("function", getFunction());
        return valMap;
    }

    /**
     * 按每张金融单据计算开始日至截止日的利息；开始日不早于截止日的单据及无利息的单据不计入
     */
    private Map<Object, IntBillInfo> calcInterest() {
        Date endIntDate = (Date) this.getModel().getValue("endintdate");
        // Insertion order keeps the results in the order the ids arrive, and a bill id that
        // appears twice replaces its earlier result.
        Map<Object, IntBillInfo> finInt = new LinkedHashMap<>(16);
        for (Object finBillId : getFinBillIds()) {
            // Each bill is loaded by id under the subclass form id, and ids that no longer load
            // are skipped.
            DynamicObject finBill = TmcDataServiceHelper.loadSingle(finBillId, chooseOpenFinBillId());
            if (EmptyUtil.isEmpty(finBill)) {
                continue;
            }
            Date beginDate = getStartIntDate(finBill);
            // Bills with no start date, or whose start is on or after the end, are skipped: a
            // start of 2024-06-30 with an end of 2024-06-30 gives nothing to compute.
            if (EmptyUtil.isEmpty(beginDate) || endIntDate.compareTo(beginDate) <= 0) {
                continue;
            }
            IntBillInfo intBillInfo = DepositHelper.calcDepositBillInt(finBill, beginDate, endIntDate);
            // A result without an amount is left out, so a pick made only of such bills ends in
            // the no-data message.
            if (EmptyUtil.isNoEmpty(intBillInfo) && EmptyUtil.isNoEmpty(intBillInfo.getAmount())) {
                finInt.put(finBill.getPkValue(), intBillInfo);
            }
        }
        return finInt;
    }

    /**
     * 选择过的单据；未选择时取过滤条件下的全部单据
     */
    private List<Object> getFinBillIds() {
        String cachedIds = this.getPageCache().get(CACHE_FINBILL);
        // A cached pick wins. Otherwise every bill the subclass filter admits is queried, so
        // clearing the pick widens the batch to the whole filter.
        Collection<?> ids = EmptyUtil.isNoEmpty(cachedIds)
                ? (Collection<?>) SerializationUtils.fromJsonString(cachedIds, List.class)
                : QueryServiceHelper.queryPrimaryKeys(chooseOpenFinBillId(), setOpenFinBillFilter().toArray(), "", -1);
        // Ids read back from JSON may be narrower numbers, so all are made Long.
        List<Object> finBillIds = new ArrayList<>(ids.size());
        for (Object id : ids) {
            // Each id goes through its text, so both 12 and "12" become 12L, and a non-numeric id
            // throws NumberFormatException.
            finBillIds.add(Long.valueOf(id.toString()));
        }
        return finBillIds;
    }

    /**
     * 弹出可选的金融单据列表（多选）
     */
    private void showFinBillF7() {
        // Opens a multi-select list of the subclass bill form, narrowed by the same filter that is
        // used when nothing is picked.
        ListShowParameter parameter = ShowFormHelper.createShowListForm(chooseOpenFinBillId(), true, 0, true);
        parameter.getListFilterParameter().getQFilters().add(setOpenFinBillFilter());
        parameter.setCloseCallBack(new CloseCallBack(this, CACHE_FINBILL));
        this.getView().showForm(parameter);
    }

    /**
     * 清空已选择的金融单据
     */
    private void resetFinBill() {
        this.getModel().setValue("finbillno", null);
        // The shown numbers and the cached ids are cleared together, so the next computation falls
        // back to the filter.
        this.getPageCache().remove(CACHE_FINBILL);
    }

    /**
     * 按所选公司的本位币填写币种
     */
    private void setBaseCurrency() {
        DynamicObjectCollection company = (DynamicObjectCollection) this.getModel().getValue("company");
        if (EmptyUtil.isEmpty(company)) {
            return;
        }
        // Keyed by currency id, so companies sharing a base currency yield one entry: two
        // companies on the same currency give one currency row, kept in first-seen order.
        Map<Object, DynamicObject> currencyMap = new LinkedHashMap<>(2);
        for (DynamicObject row : company) {
            // Each row of the multi-select company field holds the organisation under fbasedataid.
            DynamicObject currency = TmcBusinessBaseHelper.getBaseCurrency(row.getDynamicObject("fbasedataid").getLong("id"));
            if (EmptyUtil.isNoEmpty(currency)) {
                currencyMap.put(currency.getPkValue(), currency);
            }
        }
        // The distinct currencies are built into a multi-value collection that is then set as the
        // whole currency field.
        DynamicObjectCollection currencyColls = TmcDataServiceHelper.generateMultiPropValue(this.getModel().getDataEntity(),
                "currency", currencyMap.values().toArray(new DynamicObject[0]));
        this.getModel().setValue("currency", currencyColls);
    }

    /**
     * 公司F7：只列出当前用户在批量处理单上有权限的组织
     */
    private void setCompanyFilter(BeforeF7SelectEvent event) {
        String appId = this.getView().getFormShowParameter().getAppId();
        // Takes the organisations the current user is authorised for on the batch form of
        // chooseBatchPreFormId within this app.
        List<Long> authOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId,
                chooseBatchPreFormId(), "47150e89000000ac");
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        // The authorisation filter is added to whatever filters the picker already has.
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", authOrgIds));
    }

    /**
     * 按调用方传入的 initParams 预置计息截止日、公司、币种及结算中心
     */
    @SuppressWarnings("unchecked")
    private void initFilterView() {
        Object initParams = this.getView().getFormShowParameter().getCustomParams().get("initParams");
        // Missing or non-map initParams leave the form as bound.
        if (!(initParams instanceof Map)) {
            return;
        }
        Map<String, Object> params = (Map<String, Object>) initParams;
        // endintdate takes precedence over revenuedate. An endintdate key that is present with a
        // null value yields no date, even if revenuedate is set.
        Date endIntDate = toDate(params.containsKey("endintdate") ? params.get("endintdate") : params.get("revenuedate"));
        if (endIntDate != null) {
            this.getModel().setValue("endintdate", endIntDate);
            // The end date of the batch is fixed by the caller.
            this.getView().setEnable(false, "endintdate");
        }
        // Company and currency presets may be collections or the JSON text of ids, as toIds
        // accepts both.
        if (EmptyUtil.isNoEmpty(params.get("orgs"))) {
            this.getModel().setValue("company", toIds(params.get("orgs")));
        }
        if (EmptyUtil.isNoEmpty(params.get("currencys"))) {
            this.getModel().setValue("currency", toIds(params.get("currencys")));
        }
        if (EmptyUtil.isNoEmpty(params.get("settlecenter"))) {
            this.getModel().setValue("settlecenter", params.get("settlecenter"));
        }
        // Any text other than true, ignoring case, gives false, and an absent key leaves the field
        // alone.
        if (params.get("settlecenterdpt") != null) {
            this.getModel().setValue("settlecenterdpt", Boolean.valueOf(params.get("settlecenterdpt").toString()));
        }
    }

    private static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        // Null or empty text means no date; any other text must follow yyyy-MM-dd.
        if (value == null || value.toString().isEmpty()) {
            return null;
        }
        return DateUtils.stringToDate(value.toString(), "yyyy-MM-dd");
    }

    /**
     * 取id集合：可为集合，也可为其JSON文本
     */
    private static Object[] toIds(Object value) {
        Collection<?> values = value instanceof Collection
                ? (Collection<?>) value
                : (Collection<?>) SerializationUtils.fromJsonString(value.toString(), Set.class);
        Set<Long> ids = new LinkedHashSet<>(values.size());
        for (Object id : values) {
            // Duplicates collapse while order is kept, so ["12", "12", "7"] gives 12 and 7; a
            // non-numeric entry throws NumberFormatException.
            ids.add(Long.parseLong(id.toString()));
        }
        return ids.toArray();
    }
}
