/*
 * Drives the deposit application list: trims and presets its filters, checks the selected bill
 * before the register, submit-to-settlement-centre and scheme-selection operations, and acts after
 * they succeed. Registering pushes the selected application to a deposit bill whose type depends
 * on applytype; when earlier pushed deposit bills are still unaudited the operation is cancelled
 * and a confirm dialog is shown, and confirmCallBack performs the push directly if the user
 * answers Yes. Most checks and actions work on the single bill returned by getSelectedId. The
 * track-down toolbar item opens the release bills linked to a release application's deposit.
 */
package kd.tmc.cim.formplugin.deposit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.DepositApplyTypeEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

public class DepositApplyList extends AbstractTmcBillBaseList {
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Spare filters are removed first so only the remaining common columns are scanned for the
        // organisation default.
        this.removeSpareFilter(args);

        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumnList) {
            String fieldName = filterColumn.getFieldName();
            if(StringUtils.equals("applyorg.name", fieldName)){
                // Defaults the applying-organisation filter to the login organisation and stops at
                // the first matching column.
                filterColumn.setDefaultValue(RequestContext.get().getLoginOrg());
                return;
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate formOperate = (AbstractOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("regist".equals(operateKey)) {
            this.validateBeforeRegist(args);
        } else if ("pushbizdealbill".equals(operateKey)) {
            this.validateBeforeSubmitCenter(args);
        }else if("selectdepositscheme".equals(operateKey)){
            ListSelectedRowCollection selectedRows = args.getListSelectedData();
            // Ids go into a set, so several rows of the same bill count once; only two or more
            // distinct bills cancel the operation.
            Set<Object> selectedIds = selectedRows.stream().map(v -> v.getPrimaryKeyValue()).collect(Collectors.toSet());
            if(selectedIds.size()>1){
                getView().showErrorNotification(ResManager.loadKDString("不支持批量操作。", "DepositApplyList_0", "tmc-cim-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("regist".equals(operateKey)) {
            if (args.getOperationResult().isSuccess()) {
                this.pushToDeposit();
            }
        } else if (StringUtils.equals(operateKey, "selectdepositscheme")){
            //id获取
            if(args.getOperationResult().isSuccess()){
                // Opens the selected application for editing in a new main tab, tagged with the
                // fromselect parameter so the bill form can tell it was opened from scheme
                // selection.
                Long selectedId = this.getSelectedId();
                BillShowParameter parameter = new BillShowParameter();
                parameter.setStatus(OperationStatus.EDIT);
                parameter.setFormId("cim_deposit_apply");
                parameter.setPkId(selectedId);
                parameter.setCustomParam("fromselect","true");
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(parameter);
            }
        } else if(StringUtils.equalsAny(operateKey,"commitbe","recommitbe")){
            //提交银企联状态发生变化
            if(args.getOperationResult().isSuccess()){
                BillList billList = this.getControl("billlistap");
                // Refreshes the list so the changed submission status becomes visible.
                billList.refreshData();
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("tbltrackdown".equals(evt.getItemKey())) {
            Long id = this.getSelectedId();
            if (EmptyUtil.isEmpty(id)) {
                return;
            }
            DynamicObject depositApply = TmcDataServiceHelper.loadSingle(id, "cim_deposit_apply","applytype,deposit,investvarieties");
            String applyType = depositApply.getString("applytype");
            // Only release applications can be tracked down; any other applytype gets a tip and
            // nothing opens.
            if (DepositApplyTypeEnum.RELEASE.getValue().equals(applyType)){
                this.trackClick(depositApply);
            } else{
                this.getView().showTipNotification(ResManager.loadKDString("只有解活申请单可以下查解活单。","DepositApplyList_5","tmc-cim-formplugin",new Object[0]));
                return;
            }
        }
    }

    private void trackClick(DynamicObject depositApply) {
        DynamicObject depositBill = depositApply.getDynamicObject("deposit");
        // Follows push links from the application's deposit bill to release bills, with both
        // entity names chosen by DepositHelper from the application.
        Long[] releaseIds = TmcBotpHelper.getTargetBillIds(DepositHelper.getDepositEntityName(depositApply), depositBill.getPkValue(), DepositHelper.getReleaseEntityName(depositApply));
        if(EmptyUtil.isNoEmpty(releaseIds)){
            // One linked release bill opens as a form, several open as a list.
            if (releaseIds.length == 1){
                DepositHelper.showBillForm(releaseIds[0], this.getView(),DepositHelper.getReleaseEntityName(depositApply));
            }else if(releaseIds.length > 1){
                DepositHelper.showBillListForm(releaseIds,this.getView(),DepositHelper.getReleaseEntityName(depositApply));
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("没有关联数据。", "DepositApplyList_4", "tmc-cim-formplugin",new Object[0]));
            }
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("没有关联数据。", "DepositApplyList_4", "tmc-cim-formplugin",new Object[0]));
        }
    }



    private void validateBeforeRegist(BeforeDoOperationEventArgs args) {
        Long billPkId = this.getSelectedId();
        if (EmptyUtil.isEmpty(billPkId)) {
            args.setCancel(true);
            return;
        }
        // Pushed deposit bills are looked for first; notice-deposit bills are only checked when no
        // deposit bill is linked.
        Long[] targetBillIds = TmcBotpHelper.getTargetBillIds("cim_deposit_apply", billPkId, "cim_deposit");
        if (EmptyUtil.isEmpty(targetBillIds)) {
            targetBillIds = TmcBotpHelper.getTargetBillIds("cim_deposit_apply", billPkId, "cim_noticedeposit");
        }

        // With no linked bills nothing is cancelled, so the operation proceeds and
        // afterDoOperation pushes.
        if (EmptyUtil.isNoEmpty(targetBillIds)) {
            DynamicObjectCollection depositBills = QueryServiceHelper.query("cim_deposit", "billstatus,billno", new QFilter[]{new QFilter("id", QCP.in, targetBillIds)});
            // 收集未审核存款单的单号
            List<String> billNoList = depositBills.stream().filter(r -> !StringUtils.equals(BillStatusEnum.AUDIT.getValue(), r.getString("billstatus"))).map(r -> r.getString("billno")).collect(Collectors.toList());

            if (EmptyUtil.isNoEmpty(billNoList)) {
                // The operation is cancelled so afterDoOperation does not push; the push then
                // happens only through the REGIST_CONFIRM_CALLBACK branch of confirmCallBack.
                this.getView().showConfirm(ResManager.loadKDString("存在在途的存款单%s，是否再次下推存款单？", "DepositApplyList_8", "tmc-cim-formplugin", new Object[]{String.join(",", billNoList)}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("REGIST_CONFIRM_CALLBACK", this));
                args.setCancel(true);
            }
        }
    }


    private void pushToDeposit() {
        Long billPkId = this.getSelectedId();
        DynamicObject depositApply = TmcDataServiceHelper.loadSingle(billPkId, "cim_deposit_apply","applytype,investvarieties");
        // Agreement applications always push to cim_agreement_deposit; the rest push to the entity
        // DepositHelper chooses from the loaded applytype and investvarieties.
        if(DepositApplyTypeEnum.isAgree(depositApply.getString("applytype"))){
            TmcBotpHelper.doPush(this.getView(), billPkId, "cim_deposit_apply", "cim_agreement_deposit", "cim_deposit_apply", "cim_agreement_deposit");
        }else{
            String targetEntity = DepositHelper.getDepositEntityName(depositApply);
            TmcBotpHelper.doPush(this.getView(), billPkId, "cim_deposit_apply", targetEntity, "cim_deposit_apply", targetEntity);
        }
    }

    private void validateBeforeSubmitCenter(BeforeDoOperationEventArgs args){
        Long selectedId = this.getSelectedId();
        if (EmptyUtil.isEmpty(selectedId)){
            args.setCancel(true);
            return;
        }
        DynamicObject selectApplyBill = TmcDataServiceHelper.loadSingle("cim_deposit_apply", "releaseamount,finorginfo,billstatus,applytype,deposit", new QFilter[]{new QFilter("id", QCP.equals, selectedId)});
        // If the selected bill cannot be loaded the operation is not cancelled; it just skips the
        // checks.
        if (EmptyUtil.isEmpty(selectApplyBill)){
            return;
        }
        String billStatus = selectApplyBill.getString("billstatus");
        if (!StringUtils.equals(billStatus,BillStatusEnum.AUDIT.getValue())){
            this.getView().showTipNotification(ResManager.loadKDString("只能对已审核的存款业务申请单进行操作，请重新选择数据。","DepositApplyList_9", "tmc-cim-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        if(!DepositHelper.isSettleCenterBill(selectApplyBill)){
            this.getView().showTipNotification(ResManager.loadKDString("只能对存款机构为结算中心的存款业务申请单进行操作，请重新选择数据。","DepositApplyList_10","tmc-cim-formplugin",new Object[]{}));
            args.setCancel(true);
            return;
        }
        // 如果存在下推内部存款受理单的单据，则不允许提交结算中心
        DynamicObject bizDealBill = TmcBotpHelper.getTargetBill("cim_deposit_apply", selectApplyBill.getPkValue(), "ifm_bizdealbill_deposit");
        // A linked internal deposit bill blocks submission unless its bizstatus is D; with no
        // linked bill the check passes.
        if (EmptyUtil.isNoEmpty(bizDealBill) && !StringUtils.equals("D", bizDealBill.getString("bizstatus"))){
            this.getView().showTipNotification(ResManager.loadKDString("该存款业务申请单已下推内部存款受理单，请重新选择数据。", "DepositApplyList_11", "tmc-cim-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        String applyType = selectApplyBill.getString("applytype");
        if(StringUtils.equals(applyType,DepositApplyTypeEnum.RELEASE.getValue())){
            DynamicObject deposit = selectApplyBill.getDynamicObject("deposit");
            BigDecimal surPlusAmt = deposit.getBigDecimal("surplusamount");
            BigDecimal releaseAmt = selectApplyBill.getBigDecimal("releaseamount");
            // For release applications, e.g. a release amount of 600 against a deposit surplus of
            // 500 compares greater than zero and cancels; equal amounts pass.
            if(releaseAmt.compareTo(surPlusAmt)>0){
                this.getView().showTipNotification(ResManager.loadKDString("该存款业务申请的解活金额大于可解活金额，提交结算中心失败。", "DepositApplyList_12", "tmc-cim-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Other callback ids and any result other than Yes are ignored, so declining leaves the
        // application unpushed.
        if (StringUtils.equals("REGIST_CONFIRM_CALLBACK", evt.getCallBackId()) && evt.getResult() == MessageBoxResult.Yes) {
            this.pushToDeposit();
        }
    }

    private void removeSpareFilter(FilterContainerInitArgs args) {
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        List<String> removeFeilds = new ArrayList<>(4);
        removeFeilds.add("bebankstatus");
        removeFeilds.add("submittime");
        removeFeilds.add("org.name");
        // Drops the common filter columns for bebankstatus, submittime and org.name; the other
        // common filters stay.
        commonFilterColumns.removeIf(v -> removeFeilds.contains(v.getFieldName()));
    }
}
