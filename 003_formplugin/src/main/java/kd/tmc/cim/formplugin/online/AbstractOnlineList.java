/*
 * Shared list of the online-processing pages, where bills sent to the bank are followed up. Each
 * subclass binds it to one business entity through the hooks below: the page caption, the invest
 * type condition, the common filter columns kept on the filter panel, the bill's main organisation
 * field, the fields read from a selected bill, the status form and how it opens, and the bill's
 * handling status. The list shows only online bills of organisations the user may see. "syncstatus"
 * asks the bank again for the selected bills: their ids travel to the operation as the JSON
 * variable "selectRowId", and resubmitted bills are left out. "modifystatus" opens the status form
 * for one selected bill whose status is still unconfirmed. Clicking a bill number opens the bill.
 */
package kd.tmc.cim.formplugin.online;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

/**
 * @Description 在线处理列表基类
 */
public abstract class AbstractOnlineList extends AbstractTmcListPlugin {

    /**
     * Operation key checked in both beforeDoOperation and afterDoOperation. Before the operation
     * runs, it narrows the selection and hands the ids on. After a successful run, it reloads the
     * list.
     */
    private static final String OP_SYNCSTATUS = "syncstatus";

    /**
     * Operation key that is always cancelled before it runs. It is also the action id of the
     * status form's close callback, which is how closedCallBack knows to refresh the list.
     */
    private static final String OP_MODIFYSTATUS = "modifystatus";

    /**
     * 过滤容器初始化参数，filterContainerInit 时保存，供 modifyFilterCaption 使用
     */
    protected FilterContainerInitArgs initArgs;

    /**
     * 列表页面实体名称
     */
    protected abstract String getEntityCaption();

    /**
     * 查询的字段
     */
    protected abstract String[] getQueryAttributes();

    /**
     * 查询的过滤条件（投资类型）；为空时不加条件
     */
    protected abstract QFilter getInvestTypeQFilter();

    /**
     * 修改状态页面的标识
     */
    protected abstract String getModifyFormId();

    /**
     * 返回实体标识
     */
    protected abstract String getEntityName();

    /**
     * 根据传入的单据id查询办理状态
     */
    protected abstract String getOperateStatus(Long selectRow);

    /**
     * 页面显示的常用过滤条件
     */
    protected abstract List<String> getCommonFilterColumns();

    /**
     * 跳转页面的形式
     */
    protected abstract ShowType getShowType();

    /**
     * 主营业务核算组织字段
     */
    protected String getBillMainBizeOrg() {
        // Default field that setFilter compares against the authorized organisation ids. A
        // subclass whose bill keeps its main organisation under another field overrides this;
        // otherwise the permission filter uses "org".
        return "org";
    }

    /**
     * 对默认条件中的caption名称进行修改；默认只去掉多余的常用过滤条件
     */
    protected void modifyFilterCaption() {
        // Reads initArgs, so it works only after filterContainerInit has stored them. An override
        // that renames captions replaces this trim unless it calls removeSpareFilter itself.
        removeSpareFilter(initArgs.getFilterContainerInitEvent().getCommonFilterColumns());
    }

    /**
     * 办理状态不允许修改时的提示
     */
    protected String getErrorMsg() {
        // Shown by getSingleModifiableId when the selected bill's handling status is not the
        // unconfirmed value. Subclasses may override it to word the tip for their own bill.
        return ResManager.loadKDString("请选择办理状态为交易未确认的单据。", "AbstractOnlineList_0",
                "tmc-cim-formplugin", new Object[0]);
    }

    /**
     * 只保留 getCommonFilterColumns 中的常用过滤条件；"org.name" 这类字段按首段 "org" 比较
     */
    protected void removeSpareFilter(List<FilterColumn> filterColumns) {
        // The subclass's list is the whole keep-list, and the panel's list is edited in place. A
        // column survives only if its root field is listed: "org.name" is kept when the list holds
        // "org", and "currency" is dropped when it does not.
        List<String> keepColumns = getCommonFilterColumns();
        filterColumns.removeIf(column -> !keepColumns.contains(rootField(column.getFieldName())));
    }

    /**
     * 刷新列表
     */
    public void refreshData() {
        // Both the sync path and the status-change path end here. They reload the list control
        // "billlistap" so it shows the bills' new state.
        BillList billList = this.getControl("billlistap");
        billList.refreshData();
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The caption comes from the subclass, so each bound entity shows its own title while
        // sharing this page.
        e.getFormShowParameter().setCaption(getEntityCaption());
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Stored before modifyFilterCaption runs, because that hook and its overrides reach the
        // common filter columns only through this field.
        this.initArgs = args;
        modifyFilterCaption();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // 只处理银企直联的单据
        qFilters.add(new QFilter("tradechannel", "=", TradeChannelEnum.ONLINE.getValue()));
        // A null filter means the subclass does not restrict by invest type, so no condition is
        // added.
        QFilter investTypeFilter = getInvestTypeQFilter();
        if (investTypeFilter != null) {
            qFilters.add(investTypeFilter);
        }
        // 按主营业务组织过滤有权限的单据
        String appId = this.getView().getFormShowParameter().getAppId();
        // Organisation ids the current user is authorized for, for this page's app and the bound
        // entity. The condition added next keeps only bills whose main organisation field, from
        // getBillMainBizeOrg, is one of them.
        List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId,
                getEntityName(), "47150e89000000ac");
        qFilters.add(new QFilter(getBillMainBizeOrg(), "in", orgIds));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The source is cast to AbstractOperate so its key can be read and, for syncstatus, its
        // option variables set.
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (OP_SYNCSTATUS.equals(operateKey)) {
            // Resubmitted bills are dropped here. Selecting ids 101, 102 and 103, where 102 was
            // resubmitted, leaves [101, 103].
            List<Long> syncIds = getUnResubmitIds(this.getSelectedIdList());
            // Covers both no selection and a selection where every bill was resubmitted. Either
            // way a tip is shown and the operation is cancelled instead of running with no ids.
            if (EmptyUtil.isEmpty(syncIds)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择未重新提交的单据。", "AbstractOnlineList_1",
                        "tmc-cim-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // The remaining ids travel as a JSON array of longs under "selectRowId"; [101, 103]
            // becomes "[101,103]".
            operate.getOption().setVariableValue("selectRowId", SerializationUtils.toJsonString(syncIds.toArray(new Long[0])));
        } else if (OP_MODIFYSTATUS.equals(operateKey)) {
            // Opening the status form is all this operation does, so it never runs further.
            args.setCancel(true);
            // Returns null only after showing its own tip, so nothing more is reported here.
            Long selectedId = getSingleModifiableId();
            if (selectedId != null) {
                showModifyForm(selectedId);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The list refreshes only when a result exists and reports success. A failed sync leaves
        // the list as it was.
        if (OP_SYNCSTATUS.equals(args.getOperateKey()) && EmptyUtil.isNoEmpty(args.getOperationResult())
                && args.getOperationResult().isSuccess()) {
            refreshData();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Matches the action id set in showModifyForm. The list reloads whenever the status form
        // closes, whether or not a change was confirmed.
        if (OP_MODIFYSTATUS.equals(evt.getActionId())) {
            refreshData();
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Links on other columns keep the superclass's handling.
        if (!"billno".equals(args.getFieldName())) {
            return;
        }
        // The default link handling is cancelled and replaced by opening the bill itself.
        args.setCancel(true);
        BillList billList = this.getControl("billlistap");
        // The clicked row is read as the list's current selected row. Its primary key opens the
        // bill of getEntityName in view-only status in a new main tab.
        Object pkValue = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(getEntityName());
        parameter.setPkId(pkValue);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }

    /**
     * 修改状态只针对一张单据：须未重新提交，且办理状态为交易未确认
     */
    private Long getSingleModifiableId() {
        List<Long> selectedIds = this.getSelectedIdList();
        // Checks run in order: exactly one row, then not resubmitted, then status unconfirmed.
        // Each failure shows its own tip and returns null. Selecting two rows stops here without
        // querying the bill.
        if (EmptyUtil.isEmpty(selectedIds) || selectedIds.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "AbstractOnlineList_2",
                    "tmc-cim-formplugin", new Object[0]));
            return null;
        }
        Long selectedId = selectedIds.get(0);
        // On a one-element list, this yields empty when that bill is resubmitted or the query does
        // not return it.
        if (EmptyUtil.isEmpty(getUnResubmitIds(selectedIds))) {
            this.getView().showTipNotification(ResManager.loadKDString("该单据已重新提交，不能修改状态。", "AbstractOnlineList_3",
                    "tmc-cim-formplugin", new Object[0]));
            return null;
        }
        // Compared as NC.getValue().equals(...), so a null status from the subclass is also
        // rejected.
        if (!BeBillStatusEnum.NC.getValue().equals(getOperateStatus(selectedId))) {
            this.getView().showTipNotification(getErrorMsg());
            return null;
        }
        return selectedId;
    }

    /**
     * 打开修改状态页面：弹窗打开时为新增的状态单，否则打开该单据的状态记录列表
     */
    private void showModifyForm(Long selectedId) {
        FormShowParameter parameter;
        // Modal opens a new status bill in add-new state; any other show type opens the list of
        // that form instead. Both use getModifyFormId.
        if (getShowType() == ShowType.Modal) {
            BillShowParameter billParameter = new BillShowParameter();
            billParameter.setFormId(getModifyFormId());
            billParameter.setStatus(OperationStatus.ADDNEW);
            parameter = billParameter;
        } else {
            parameter = ShowFormHelper.createShowListForm(getModifyFormId(), false);
        }
        // Both kinds of parameter carry the bill id and its entity name as custom params for the
        // status form.
        parameter.setCustomParam("selectedId", selectedId);
        parameter.setCustomParam("entityName", getEntityName());
        parameter.getOpenStyle().setShowType(getShowType());
        // Ties the form's close back to closedCallBack through the OP_MODIFYSTATUS action id.
        parameter.setCloseCallBack(new CloseCallBack(this, OP_MODIFYSTATUS));
        this.getView().showForm(parameter);
    }

    /**
     * 读取所选单据（getQueryAttributes 的字段），去掉已重新提交的单据
     */
    private List<Long> getUnResubmitIds(List<Long> selectedIds) {
        // Null or empty input is returned as it is, so callers treat null and empty alike, as
        // EmptyUtil.isEmpty does.
        if (EmptyUtil.isEmpty(selectedIds)) {
            return selectedIds;
        }
        // Queries only the chosen ids with the subclass's getQueryAttributes. That list must
        // contain "id" and "isresubmit", which the stream below reads.
        DynamicObjectCollection bills = QueryServiceHelper.query(getEntityName(), String.join(",", getQueryAttributes()),
                new QFilter[]{new QFilter("id", "in", selectedIds)});
        return bills.stream().filter(bill -> !bill.getBoolean("isresubmit"))
                .map(bill -> bill.getLong("id")).collect(Collectors.toList());
    }

    private static String rootField(String fieldName) {
        // A column without a field name maps to "", which survives removeSpareFilter only if the
        // keep-list holds "".
        if (fieldName == null) {
            return "";
        }
        int dot = fieldName.indexOf('.');
        // The root is the part before the first dot: "finorginfo.name" gives "finorginfo", "a.b.c"
        // gives "a", and "currency" stays whole.
        return dot < 0 ? fieldName : fieldName.substring(0, dot);
    }
}
