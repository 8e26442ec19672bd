/*
 * Edit plugin for a deposit revenue plan. The user picks a deposit through the clickable
 * depositbill field, and the bill with that id is loaded into the model. Its revenue_entry rows
 * can then be recalculated, saved or deleted, with rows in revenue state 1 locked. depositbill is
 * a helper field, always set without change events, and on existing plans it is filled from
 * billno. The calinstplan operation first asks for confirmation unless handinstplan is set or the
 * ispassVoid option is true; after it runs, the entries are rebuilt through DepositHelper and
 * locked rows are reapplied.
 */
package kd.tmc.cim.formplugin.dptrevenue;

import java.util.EventObject;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 存款收益计划编辑插件
 */
public class DptRevenuePlanEdit extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        TextEdit depositBill = this.getControl("depositbill");
        // The click listener is attached only when the form has a depositbill control; without it
        // the deposit chooser cannot be opened.
        if (EmptyUtil.isNoEmpty(depositBill)){
            depositBill.addClickListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A new plan starts with no deposit, so calinstplan and instplansave are refused until one
        // is chosen.
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),"depositbill",null);  // 辅助字段，无需dataChanged
    }

    @Override
    public void afterBindData(EventObject e) {
        // 非新增状态时，显示存款编号
        if (OperationStatus.ADDNEW != this.getView().getFormShowParameter().getStatus()){
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),"depositbill",this.getModel().getValue("billno"));  // 辅助字段，无需dataChanged
        }

        // 存款编号必填
        TmcViewInputHelper.registerMustInput(this.getView(),true,"depositbill");
        // 业务组织不做必填控制
        TmcViewInputHelper.registerMustInput(this.getView(),false,"org");

        // 收益状态为已执行的，不允许编辑
        setCanEditByIntState();

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey){
            case "calinstplan":
                // With no deposit, calinstplan is cancelled before the confirmation step, so no
                // prompt appears.
                if (validateDepositBillNull()){
                    args.setCancel(true);
                    break;
                }
                beforeDoSystemCalc(args);
                break;
            case "instplansave":
                // instplansave only checks that a deposit is chosen; no confirmation is involved.
                if (validateDepositBillNull()){
                    args.setCancel(true);
                }
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        switch (operateKey){
            case "instplansave":
                // On a successful save the form is refreshed, and the changed flag is then cleared
                // so the reloaded data does not count as an edit.
                if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
                    getView().invokeOperation("refresh");
                    getModel().setDataChanged(false);
                }
                break;

            // This branch runs after every calinstplan, with no check of the operation result: the
            // entries are rebuilt and the locks on executed rows are reapplied.
            case "calinstplan":
                // 重置收益计划分录
                calIntByPlan();
                // 收益状态为已执行的，不允许编辑
                setCanEditByIntState();
                break;
        }

    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key){
            case "depositbill":
                openDepositBill();
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        switch (e.getActionId()){
            case "depositbill":
                if (EmptyUtil.isNoEmpty(returnData)) {
                    // Only the first returned row is used. The model loads the bill whose primary
                    // key equals that deposit's id, replacing the current data, and depositbill is
                    // then set to the row's bill number.
                    Object id = ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue();
                    ((IBillModel) this.getModel()).load(id);
                    TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),
                            "depositbill",
                            ((ListSelectedRowCollection) returnData).get(0).getBillNo());
                    this.getView().updateView();
                }
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId){
            case "handInstPlan_callBackId":
                // Yes re-invokes calinstplan with ispassVoid set to "true", so beforeDoSystemCalc
                // lets it through. No sets handinstplan, which makes later calinstplan runs skip
                // the prompt and calculate directly.
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){// 用户点击是
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("ispassVoid","true");
                    this.getView().invokeOperation("calinstplan", option);
                }else {
                    // 手填收益计划标识设置为true
                    TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),"handinstplan", Boolean.TRUE);
                }
                break;
        }
    }

    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        final String entryName = e.getEntryProp().getName();
        if ("revenue_entry".equals(entryName)) {
            // Every selected row is checked. Any row in state "1" cancels the whole deletion, and
            // the tip is shown once for each such row because the loop does not break.
            for (int rowIndex : e.getRowIndexs()) {
                String repayState = (String) this.getModel().getValue("revenuestate", rowIndex);
                if ("1".equals(repayState)) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "收益状态为“已执行”的数据，不允许删除。",
                            "DptRevenuePlanEdit_3",
                            "tmc-cim-formplugin"));
                    e.setCancel(true);
                }
            }
        }

    }

    /**
     * Opens the deposit list of the app matching this form's cim_ or ifm_ prefix; the selection
     * comes back to closedCallBack under the action id depositbill.
     */
    private void openDepositBill() {
        String formId = this.getView().getFormShowParameter().getFormId();
        ListShowParameter paramter;
        if (formId.startsWith("cim_")) {
            paramter = ShowFormHelper.createShowListForm("cim_deposit", false, 0, true);
        } else {
            paramter = ShowFormHelper.createShowListForm("ifm_deposit", false, 0, true);
        }

        // 存款信息过滤条件
        QFilter qFilter = new QFilter("bizstatus", QCP.not_equals, FinServiceStatusEnum.subscribe_end.getValue());
        // 获取有权限的组织
        Set<Long> authedOrgIds = DepositHelper.getRevPlanAuthedOrgIds( getView().getFormShowParameter().getAppId(), formId);
        QFilter orgQFilter = new QFilter("org.id", QCP.in, authedOrgIds);
        qFilter.and(orgQFilter);

        QFilter finOrgFilter;
        // On cim forms, settlement-centre deposits must be audited while others pass this part;
        // ifm forms accept only settlement-centre deposits. The audit condition added right after
        // applies to every deposit regardless.
        if (formId.startsWith("cim_")) {
            finOrgFilter = ((new QFilter("finorginfo.finorgtype.type", "=", "1"))
                    .and(new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue())))
                    .or(new QFilter("finorginfo.finorgtype.type", "!=", "1"));
        } else {
            finOrgFilter = new QFilter("finorginfo.finorgtype.type", "=", "1");
        }
        qFilter.and(finOrgFilter);
        qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        paramter.getListFilterParameter().setFilter(qFilter);
        CloseCallBack closeCallBack = new CloseCallBack(this, "depositbill");
        paramter.setCloseCallBack(closeCallBack);
        paramter.setCustomParam("dataInclude", "fixedAndNotice");
        this.getView().showForm(paramter);
    }

    /**
     * Disables date, amount and description for each row whose revenuestate is 1. Rows in other
     * states are not touched, so nothing is re-enabled here.
     */
    private void setCanEditByIntState() {
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("revenue_entry");
        int size = entrys.size();
        for (int i = 0; i < size; i++) {
            DynamicObject repayPlan = (DynamicObject)entrys.get(i);
            if (repayPlan.getInt("revenuestate") == 1) {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"revenuedate", "revenuecalamount", "revenuedesc"});
            }
        }

    }

    /**
     * Cancels calinstplan and shows a Yes/No prompt unless the option ispassVoid is "true" or
     * handinstplan is set; confirmCallBack handles the answer.
     */
    private void beforeDoSystemCalc(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        boolean isHandinstPlan = (boolean)this.getModel().getValue("handinstplan");  // 是否手填收益计划
        if (!"true".equals(formOperate.getOption().getVariableValue("ispassVoid", "")) && !isHandinstPlan){
            getView().showConfirm(ResManager.loadKDString(
                    "将清空现有的收益计划信息，再带出系统测算的收益计划，确定继续操作吗？",
                    "DptRevenuePlanEdit_1",
                    "tmc-cim-formplugin"),
                    MessageBoxOptions.YesNo,new ConfirmCallBackListener("handInstPlan_callBackId",this));
            args.setCancel(true);
        }

    }

    /**
     * Returns true, after showing an error, when no deposit is chosen; callers cancel the
     * operation on true.
     */
    private boolean validateDepositBillNull() {
        if (EmptyUtil.isEmpty(getModel().getValue("depositbill"))) {
            getView().showErrorNotification(
                    ResManager.loadKDString("请先选择一个存款编号。",
                            "DptRevenuePlanEdit_2", "tmc-cim-formplugin"));
            return true;
        }
        return false;
    }

    private void calIntByPlan() {
        // Entries are reset on the full data entity, and only revenue_entry is then redrawn.
        DepositHelper.resetRevenueProjectEntry(this.getModel().getDataEntity(true));
        this.getView().updateView("revenue_entry");
    }
}
