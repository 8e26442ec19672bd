/*
 * List plugin for batch interest bills. Submit, unsubmit, audit and unaudit are limited to a
 * single selected bill. "new" is replaced by the "cim_navigate_addnew" modal, whose return data
 * opens a new "cim_intbill_batch" bill in a new tab, and the list refreshes when that tab closes.
 * The "bartrack" button opens the revenue bills linked from the selected batch's rows.
 */
package kd.tmc.cim.formplugin.intbatch;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.tmc.cim.common.helper.IntBillBatchHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

/**
 * 批量计息-实现类
 */
public class IntBillBatchList extends AbstractTmcListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // 单据提交、撤销提交、审核和反审核操作不支持批量操作。
        String checkMessage = "";
        List<String> singleOps = Arrays.asList("submit", "unsubmit", "audit", "unaudit");
        // Selecting two or more bills for one of these operations shows a tip and cancels it; a
        // single selection passes.
        if (singleOps.contains(operateKey) && args.getListSelectedData().getPrimaryKeyValues().length > 1) {
            // 不支持批量操作。
            checkMessage = ResManager.loadKDString("不支持批量操作。", "IntBillBatchList_0", "tmc-cim-formplugin", new Object[0]);
            this.getView().showTipNotification(checkMessage);
            args.setCancel(true);
        } else if (StringUtils.equals(operateKey, "new")) {
            args.setCancel(true);
            this.openAddNewNavigateForm();
        }

    }

    /**
     * Unlike the edit form's version, the modal opens with no custom parameters.
     */
    private void openAddNewNavigateForm() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cim_navigate_addnew");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "close_bake_key_filter"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        if (StringUtils.equals("close_bake_key_filter", evt.getActionId())) {
            // Null return data means the modal closed without a result, so no bill is opened.
            if (null == evt.getReturnData()) {
                return;
            }
            BillShowParameter parameter = new BillShowParameter();
            parameter.setStatus(OperationStatus.ADDNEW);
            parameter.setFormId("cim_intbill_batch");
            // The return data is passed on unchanged as "navparam", which the edit form reads when
            // it creates new data.
            parameter.setCustomParam("navparam", evt.getReturnData());
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setCloseCallBack(new CloseCallBack(this, "CLOSE_BAKE_KEY_EXIST"));
            getView().showForm(parameter);
        } else if (StringUtils.equals("CLOSE_BAKE_KEY_EXIST", evt.getActionId())){
            // Refreshes the list so the bill saved in the closed tab appears.
            BillList billList = this.getControl("billlistap");
            billList.refresh();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("bartrack".equals(evt.getItemKey())) {
            Long id = super.getSelectedId();
            // With nothing selected, tracking does nothing.
            if (EmptyUtil.isEmpty(id)) {
                return;
            }
            trackClick(id);
        }
    }

    /**
     * Loads the batch and collects the non-empty "intbillid" of its rows. One id opens that
     * revenue bill, several open a list, and none shows a "no related data" tip. A batch with no
     * rows shows nothing, not even the tip.
     */
    private void trackClick(Long id) {
        DynamicObject intBatchBill = TmcDataServiceHelper.loadSingle(id, "cim_intbill_batch");
        DynamicObjectCollection entrys = intBatchBill.getDynamicObjectCollection("entry");
        if (EmptyUtil.isNoEmpty(entrys)) {
            List<Long> collect = entrys.stream().filter(s-> EmptyUtil.isNoEmpty(s.getLong("intbillid"))).map((s) -> {
                return s.getLong("intbillid");
            }).collect(Collectors.toList());
            if (collect.size() == 1) {
                IntBillBatchHelper.showIntRevBillForm(collect.get(0), this.getView());
            } else if (collect.size() > 1){
                IntBillBatchHelper.showIntRevBillListForm(collect, this.getView());
            } else {
                getView().showTipNotification(ResManager.loadKDString("没有关联数据。", "IntBillBatchList_1", "tmc-cim-formplugin", new Object[0]));
            }
        }
    }
}
