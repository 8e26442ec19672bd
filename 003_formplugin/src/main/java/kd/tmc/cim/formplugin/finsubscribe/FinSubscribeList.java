/*
 * List plugin for financial subscription bills. It narrows the rows shown by whether a bill is an
 * initial bill, fills a display column with the redemption pattern, and trims the filter panel. It
 * checks several operations before they run and can cancel them. After the operations
 * premodifyrate, updaterevenueplan and valuateupdate succeed, it opens follow-up forms, and
 * closedCallBack applies what those forms return. Submitting a bill with no expiry date goes
 * through a Yes/No confirmation: confirmCallBack sets the page-cache key "passSubmit" and runs
 * submit again, and beforeSubmit then removes that key.
 */
package kd.tmc.cim.formplugin.finsubscribe;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.BebankStatusEnum;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.RedeemBillHelper;
import kd.tmc.cim.common.helper.RevenuePlanCalHelper;
import kd.tmc.cim.formplugin.resource.CimFormResourceEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

/**
 * 理财申购-列表
 */
public class FinSubscribeList extends AbstractTmcListPlugin {


    /**
     * The rows shown depend on the list's bill form id. The form cim_finsubscribe_init shows only
     * initial bills. Any other form shows non-initial bills in every status, plus initial bills
     * only once they are audited. For example, a saved but unaudited initial bill appears in the
     * init list and is hidden from the ordinary list.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        BillList billList = this.getControl("billlistap");
        if (billList.getBillFormId().equals("cim_finsubscribe_init")) {
            QFilter qFilter = new QFilter("isinit", "=", true);
            qFilters.add(qFilter);
        } else {
            QFilter qFilter = new QFilter("isinit", "=", true);
            QFilter initQfilter = qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
            // The resulting condition reads (isinit = true and billstatus = audited) or isinit =
            // false.
            QFilter unionFilter = initQfilter.or(new QFilter("isinit", "=", false));
            qFilters.add(unionFilter);
        }

    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The default provider is wrapped so that each fetched page of rows gets its text column
        // filled before it reaches the grid.
        args.setListDataProvider(new ListDataProvider() {

            @Override
            public DynamicObjectCollection getData(int start, int size) {
                DynamicObjectCollection rows = super.getData(start, size);
                if (rows.isEmpty()) {
                    return rows;
                }

                // The properties are read from the first row's entity type. If either field is
                // absent from the queried entity, the rows come back untouched.
                DataEntityPropertyCollection properties = rows.get(0).getDataEntityType().getProperties();
                if (properties.containsKey("redeempattern") && properties.containsKey("redeempatternstr")) {
                    for (DynamicObject row : rows) {
                        int redeemPattern = row.getInt("redeempattern");
                        // A row whose redeempattern is 3 shows "T + 3".
                        row.set("redeempatternstr", "T + " + redeemPattern);
                    }
                }

                return rows;
            }
        });
    }

    /**
     * The superclass builds the filter panel first, then surplus columns are dropped. After that,
     * the organisation name filter loses its default so it starts empty. The loop stops at the
     * first column named org.name.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        removeSpareFilter(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            // Every common filter column is cast to CommonFilterColumn, so a column of any other
            // type would raise ClassCastException here.
            CommonFilterColumn commonFilter = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilter.getFieldName();
            if ("org.name".equals(fieldName)) {
                commonFilter.setDefaultValue("");
                break;
            }
        }
    }

    /**
     * Dispatches on the operation key to its pre-check. Setting cancel on the args stops the
     * operation from running. Keys not listed pass through unchecked.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        switch (op.getOperateKey()) {
            case "pushredeem":
                if (!checkCanPushRedeemBill()) {
                    args.setCancel(true);
                }
                break;
            case "pushrevenue":
                if (!checkCanPushRevenueBill()) {
                    args.setCancel(true);
                }
                break;
            case "submit":
                beforeSubmit(args);
                break;
            case "updaterevenueplan":
                beforeUpdateRevenuePlanOp(args);
                break;
            case "pushtopay":
                beforePush2PayBill(args);
                break;
            default:
                // donothing
                break;
        }
    }


    /**
     * 推送付款单前校验是否选中单据
     */
    private void beforePush2PayBill(BeforeDoOperationEventArgs args) {
        // getSelectedId comes from the superclass. An empty result cancels the push, so nothing is
        // pushed without a selected bill.
        Long billPkId = getSelectedId();
        if (EmptyUtil.isEmpty(billPkId)) {
            args.setCancel(true);
            return;
        }
    }

    /**
     * The bill's expiry date is loaded. If it is empty and no earlier confirmation was given, the
     * user is asked and this submit is cancelled. A Yes answer re-runs submit with "passSubmit"
     * cached, so the second pass goes straight through.
     */
    private void beforeSubmit(BeforeDoOperationEventArgs args) {
        Long id = super.getSelectedId();
        if (EmptyUtil.isEmpty(id)) {
            args.setCancel(true);
        } else {
            DynamicObject selBill = TmcDataServiceHelper.loadSingle(id, CimEntityEnum.cim_finsubscribe.getValue(), "expiredate,id");
            Date expireDate = selBill.getDate("expiredate");
            if (EmptyUtil.isEmpty(expireDate) && !getPageCache().getAll().containsKey("passSubmit")) {
                showOperationConfirm(args);
            }
            // The flag is removed on every pass that has a selected bill. A Yes therefore covers
            // one submit only, and the next submit of a bill without an expiry date asks again.
            getPageCache().remove("passSubmit");
        }
    }

    private void beforeUpdateRevenuePlanOp(BeforeDoOperationEventArgs args) {
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();

        // Only the first selected row is used below, so anything other than exactly one selected
        // row is refused.
        if (selectedRows.size() != 1) {
            this.getView().showTipNotification(CimFormResourceEnum.FinSubscribeList_7.loadKDString());
            args.setCancel(true);
        } else {

            // 收益计划调整
            DynamicObject finBill = TmcDataServiceHelper.loadSingle(selectedRows.get(0).getPrimaryKeyValue(),
                    "cim_finsubscribe", "finservicestatus,redeemway");
            // Bills whose financial service status counts as subscription ended cannot have their
            // revenue plan adjusted. The check returns at once so only one tip is shown.
            if (FinServiceStatusEnum.isSubscribeEnd(finBill.getString("finservicestatus"))) {
                this.getView().showTipNotification(CimFormResourceEnum.FinSubscribeList_8.loadKDString());
                args.setCancel(true);
                return;
            }
            // 份额赎回不允许计划收益调整
            if (RedeemWayEnum.isCopiesRedeem(finBill.getString("redeemway"))) {
                this.getView().showTipNotification(CimFormResourceEnum.FinSubscribeList_10.loadKDString());
                args.setCancel(true);
            }

        }

    }

    /**
     * Follow-up forms open only when an operation result exists and reports success. A failed or
     * resultless operation leaves the view unchanged.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        OperationResult operationResult = args.getOperationResult();

        // 根据操作标识做相关处理
        if (operationResult != null && operationResult.isSuccess()) { // 操作成功
            switch (operateKey) {
                case "premodifyrate":
                    showModifyRateForm();
                    break;
                case "updaterevenueplan": // 更新收益计划
                    showRevenuePlanForm();
                    break;
                case "valuateupdate" : //更新估值
                    showValuationUpdate();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opens the valuation update form without blocking the list. The currency is read from the
     * first selected bill, and the full id list is passed along, so at least one row must be
     * selected. When the form closes, the callback "valuateupdate" is handled in closedCallBack.
     */
    private void showValuationUpdate() {
        List<Long> selectedIdList = getSelectedIdList();
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cim_finsubscribe", "currency",
                new QFilter[]{new QFilter("id", "=", selectedIdList.get(0))});
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cim_valuation_update");
        showParameter.getOpenStyle().setShowType(ShowType.NonModal);
        // The currency is passed as the long value of the currency field.
        showParameter.getCustomParams().put("currency",dynamicObject.getLong("currency"));//传入币别
        showParameter.getCustomParams().put("ids",selectedIdList);//传入id
        showParameter.setCloseCallBack(new CloseCallBack(this,"valuateupdate"));
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the revenue plan form for the first selected row in a new main tab.
     * beforeUpdateRevenuePlanOp has already refused any selection other than exactly one row. The
     * form opens in edit status, while the bill operation status is view.
     */
    private void showRevenuePlanForm() {
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        BillShowParameter param = new BillShowParameter();
        param.setPkId(selectedRows.get(0).getPrimaryKeyValue());
        param.setFormId("cim_finsubscribe_revplan");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setStatus(OperationStatus.EDIT);
        param.setBillStatus(BillOperationStatus.VIEW);
        this.getView().showForm(param);
    }


    /**
     * The action id tells which form closed. modifyrate_action sends the returned map to
     * modifyPlanRevenue. valuateupdate shows a success notice when the returned map is non-empty
     * and its "success" entry is true.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if (StringUtils.equals("modifyrate_action", actionId)) {
            modifyPlanRevenue((Map) evt.getReturnData());
        } else if(StringUtils.equals("valuateupdate", actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
            if(EmptyUtil.isNoEmpty(returnData) && (Boolean) returnData.get("success")){
                this.getView().showSuccessNotification(ResManager.loadKDString("更新估值成功。", "FinSubscribeList_12", "tmc-cim-formplugin"));
            }
        }
    }

    /**
     * A click on the source bill number cancels the default link handling and opens the source
     * subscription bill instead. Clicks on other fields keep the superclass behaviour.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);

        BillList billlistap = (BillList) this.getView().getControl("billlistap");

        if (StringUtils.equals("sourbillno", args.getFieldName())) {
            args.setCancel(true);
            doHyperLinkForSourBillNo(billlistap);
        }

    }

    /**
     * 来源单据编号 - 超链接
     *
     * @param billlistap 申购列表
     */
    private void doHyperLinkForSourBillNo(BillList billlistap) {
        // The clicked row's sourbillno is read, then subscription bills whose billno equals it are
        // looked up. If none match, a tip is shown. Otherwise the first key returned is opened
        // read-only in a new main tab, so a number shared by several bills opens just one of them.
        ListSelectedRow currentSelectedRowInfo = billlistap.getCurrentSelectedRowInfo();
        Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
        DynamicObject currentFinSubBill = QueryServiceHelper.queryOne("cim_finsubscribe", "sourbillno",
                new QFilter[]{
                        new QFilter("id", "=", primaryKeyValue)
                });
        List<Object> srcFinSubBillIds = QueryServiceHelper.queryPrimaryKeys("cim_finsubscribe",
                new QFilter[]{new QFilter("billno", "=", currentFinSubBill.getString("sourbillno"))}, "", -1);
        if (EmptyUtil.isEmpty(srcFinSubBillIds)) {
            this.getView().showTipNotification(CimFormResourceEnum.DepositDealList_3.loadKDString());
            return;
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setFormId("cim_finsubscribe");
        parameter.setPkId(srcFinSubBillIds.get(0));
        // 查看时具体显示类型：模态、独占弹、新标签页
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage); // 主界面新页签弹出
        this.getView().showForm(parameter);
    }

    /**
     * 推送赎回申请校验
     */
    private boolean checkCanPushRedeemBill() {
        // A redeem push needs a selected bill that is audited, not subscription ended and not in
        // pledge. Online bills must also have bank status "TS" and service status subscribe_done.
        // They must also have no redeem bill still pending: either one not yet audited, or an
        // audited online one whose bank status is neither TF nor TS. Each failed rule shows its
        // own tip and returns false.
        Long id = super.getSelectedId();
        if (EmptyUtil.isEmpty(id)) {
            return false;
        }

        DynamicObject finSubscribe = TmcDataServiceHelper.loadSingle(id, CimEntityEnum.cim_finsubscribe.getValue(),
                "bebankstatus,billstatus,finservicestatus,tradechannel,buycopies,settleaccount");
        if (!BillStatusEnum.AUDIT.getValue().equals(finSubscribe.getString("billstatus"))
                || FinServiceStatusEnum.subscribe_end.getValue().equals(finSubscribe.getString("finservicestatus"))
                || FinServiceStatusEnum.pledge_ing.getValue().equals(finSubscribe.getString("finservicestatus")) // 质押中的也不允许推送赎回申请
        ) {
            this.getView().showTipNotification(CimFormResourceEnum.FinSubscribeList_1.loadKDString());
            return false;
        }

        String tradeChannel = finSubscribe.getString("tradechannel");

        if (TradeChannelEnum.ONLINE.getValue().equals(tradeChannel)) { // 线上交易校验
            if (!"TS".equals(finSubscribe.get("bebankstatus"))) {
                this.getView().showTipNotification(CimFormResourceEnum.FinSubscribeList_15.loadKDString());
                return false;
            }
            if (!FinServiceStatusEnum.subscribe_done.getValue().equals(finSubscribe.getString("finservicestatus"))) {
                this.getView().showTipNotification(CimFormResourceEnum.FinSubscribeList_5.loadKDString());
                return false;
            }
            // The first branch matches redeem bills of this subscription that are not audited.
            // beBankFilter matches audited online ones that are still waiting on the bank.
            QFilter idFilter = new QFilter("finbillno", "=", finSubscribe.getPkValue());
            QFilter auditFilter = idFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()));
            QFilter beBankFilter = new QFilter("finbillno", "=", finSubscribe.getPkValue())
                    .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                    .and("tradechannel", "=", TradeChannelEnum.ONLINE.getValue())
                    .and("bebankstatus", "not in", new String[]{BebankStatusEnum.TF.getValue(), BebankStatusEnum.TS.getValue()});
            QFilter qFilter = auditFilter.or(beBankFilter);
            // For example, an audited online redeem bill with a bank status outside TF and TS
            // blocks the push, while one in TS does not.
            boolean existsRed = TmcDataServiceHelper.exists(CimEntityEnum.cim_redeem.getValue(), qFilter.toArray());
            if (existsRed) {
                this.getView().showTipNotification(CimFormResourceEnum.FinSubscribeList_9.loadKDString());
                return false;
            }
        }

        return true;
    }

    /**
     * A revenue bill push needs a selected bill that is audited and not subscription ended. Its
     * redemption way must not be copies redemption. An online bill must also be in subscribe_done.
     * Offline bills skip that last check.
     */
    private boolean checkCanPushRevenueBill() {
        Long id = super.getSelectedId();
        if (EmptyUtil.isEmpty(id)) {
            return false;
        }

        DynamicObject finSubscribe = TmcDataServiceHelper.loadSingle(id, CimEntityEnum.cim_finsubscribe.getValue(),
                "billstatus,finservicestatus,redeemway,tradechannel");
        if (!BillStatusEnum.AUDIT.getValue().equals(finSubscribe.getString("billstatus"))
                || FinServiceStatusEnum.subscribe_end.getValue().equals(finSubscribe.getString("finservicestatus"))) {
            this.getView().showTipNotification(CimFormResourceEnum.FinSubscribeList_3.loadKDString());
            return false;
        }

        String redeemWay = finSubscribe.getString("redeemway"); // 份额赎回不允许生成实际收益单
        if (RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)) {
            this.getView().showTipNotification(CimFormResourceEnum.FinSubscribeList_4.loadKDString());
            return false;
        }

        String tradeChannel = finSubscribe.getString("tradechannel");
        if (TradeChannelEnum.ONLINE.getValue().equals(tradeChannel)
                && !FinServiceStatusEnum.subscribe_done.getValue().equals(finSubscribe.getString("finservicestatus"))) {
            this.getView().showTipNotification(CimFormResourceEnum.FinSubscribeList_6.loadKDString());
            return false;
        }

        return true;
    }


    /**
     * The current submit is always cancelled here. It only resumes when confirmCallBack receives
     * Yes and invokes submit again.
     */
    private void showOperationConfirm(BeforeDoOperationEventArgs args) {
        this.getView().showConfirm(CimFormResourceEnum.FinSubscribeEdit_1.loadKDString(), MessageBoxOptions.YesNo,
                ConfirmTypes.Default, new ConfirmCallBackListener("sumbitConfig", this));
        args.setCancel(true);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // The callback id must match the one given in showOperationConfirm. Any other confirmation
        // is left to the superclass.
        if (StringUtils.equals("sumbitConfig", evt.getCallBackId())) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                getPageCache().put("passSubmit", "true");
                // invokeOperation runs beforeDoOperation again. With "passSubmit" cached,
                // beforeSubmit skips the question and then clears the key.
                getView().invokeOperation("submit");
            }
        }
    }

    /**
     * Only the investment variety name filter gets an extra condition, limiting its choices to
     * finance-type investments. Any other field gets an empty list.
     */
    @Override
    protected List<QFilter> addCustomFilterForFilterCol(String fieldName) {
        List<QFilter> filters = new ArrayList<>(1);
        if (StringUtils.equals("investvarieties.name", fieldName)) {
            filters.add(new QFilter("investtype", "=", InvestTypeEnum.finance));
        }
        return filters;
    }


    /**
     * finorginfo.name, bebankstatus and submittime are removed from the common filters.
     * finorginfo.name is also removed from the fast filters.
     */
    private void removeSpareFilter(FilterContainerInitArgs args) {
        // 删除不必要的默认过滤条件
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        commonFilterColumns.removeIf(v -> kd.tmc.cim.common.util.StringUtils.equalsAny(v.getFieldName(),
                new String[]{"finorginfo.name", "bebankstatus", "submittime"}));

        List<FilterColumn> fastFilterColumns = args.getFastFilterColumns();
        fastFilterColumns.removeIf(v -> kd.tmc.cim.common.util.StringUtils.equalsAny(v.getFieldName(),
                new String[]{"finorginfo.name"}));
    }

    // 调整收益计划处理
    private void modifyPlanRevenue(Map returnData) {
        // An empty return map means the rate form was closed without a result, so nothing happens.
        // Otherwise the modifyrate operation runs first. Then the chosen bills are loaded and
        // filtered, and their rate and planned amount are set. The bills are saved, their revenue
        // plans are recalculated by id, and the list is refreshed.
        if (EmptyUtil.isEmpty(returnData)) {
            return;
        }

        this.getView().invokeOperation("modifyrate");

        // 1.1查询选中的单据
        List<Long> finsubbillids = (List) returnData.get("finsubbillids");
        DynamicObject[] finSubBills = TmcDataServiceHelper.load(finsubbillids.toArray(),
                MetadataServiceHelper.getDataEntityType("cim_finsubscribe"));
        List<String> bizStatusList = Arrays.asList(FinServiceStatusEnum.subscribe_done.getValue(),
                FinServiceStatusEnum.subscribe_part.getValue());
        // Only audited bills in subscribe_done or subscribe_part are updated, and the rest are
        // skipped without a message. For example, if three bills are chosen and one is unaudited,
        // two are changed. If none qualify, the method returns before saving or refreshing.
        List<DynamicObject> filteredFinBills = Arrays.stream(finSubBills)
                .filter(r -> BillStatusEnum.AUDIT.getValue().equals(r.getString("billstatus"))
                        && bizStatusList.contains(r.getString("finservicestatus")))
                .collect(Collectors.toList());

        if (EmptyUtil.isEmpty(filteredFinBills)) {
            return;
        }

        List<Long> realNeedUpdateIds = new ArrayList<>(filteredFinBills.size());
        BigDecimal newPlanRate = (BigDecimal) returnData.get("planrevenue");
        for (DynamicObject finSubBill : filteredFinBills) {
            finSubBill.set("planrevenue", newPlanRate);
            // planamount is computed from the bill after the new planrevenue is set on it.
            // Reversing these two steps would base the amount on the old rate.
            BigDecimal calAmount = RedeemBillHelper.calPlanAmount(new ModelAgent(finSubBill));
            finSubBill.set("planamount", calAmount);
            finSubBill.set("modifier", RequestContext.get().getCurrUserId());
            finSubBill.set("modifytime", new Date());
            realNeedUpdateIds.add(finSubBill.getLong("id"));
        }

        // The bills are saved before the revenue plan step. That step receives only an id, the
        // entity name and a variable map, not the changed objects.
        SaveServiceHelper.update(filteredFinBills.toArray(new DynamicObject[]{}));

        // One empty variable map is shared across every calRevenuePlan call.
        Map<String, String> operationVariable = new HashMap<>(2);
        for (int i = 0; i < realNeedUpdateIds.size(); i++) {
            RevenuePlanCalHelper.calRevenuePlan(realNeedUpdateIds.get(i),
                    CimEntityEnum.cim_finsubscribe.getValue(), operationVariable);
        }

        // 刷新列表
        this.getView().invokeOperation("refresh");
    }

    /**
     * 调整收益计划
     */
    private void showModifyRateForm() {
        // Opens the plan-rate form as a modal dialog and passes the selected ids. On close,
        // "modifyrate_action" leads to modifyPlanRevenue. That method reads "finsubbillids" and
        // "planrevenue" from the returned map.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cim_modifyplanrate");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        List<Long> selectedIdList = getSelectedIdList();
        showParameter.setCustomParam("finsubbillids", selectedIdList);

        // 获取预设收益率 - 只有选择一笔时才给默认值
        if (selectedIdList.size() == 1) {
            DynamicObject finSubBill = QueryServiceHelper.queryOne(CimEntityEnum.cim_finsubscribe.getValue(),
                    "planrevenue", new QFilter[]{new QFilter("id", "=", selectedIdList.get(0))});
            showParameter.setCustomParam("ori_planrevenue", finSubBill.getBigDecimal("planrevenue"));
        }

        showParameter.setCloseCallBack(new CloseCallBack(this, "modifyrate_action"));
        this.getView().showForm(showParameter);
    }

}
