/*
 * Lists the batch deposit-revenue bills. "new" is replaced by a modal navigation form, and its
 * returned data opens a new batch bill in ADDNEW status with that data as "navparam". When that
 * bill's tab closes, the list grid "billlistap" is refreshed.
 */
package kd.tmc.cim.formplugin.dptrevenue;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

/**
 * 存款收益批量工作台，列表插件
 */
public class DptRevenueBatchList extends AbstractTmcListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "new":
                // 新增
                args.setCancel(true);
                this.openAddNewNavigateForm();
                break;
            case "push2revenue":
                // 生成收益
                Long billPkId = this.getSelectedId();
                if (EmptyUtil.isEmpty(billPkId)) {
                    args.setCancel(true);
                    return;
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        // Return data from the navigation form opens the new bill. The second branch runs when
        // that bill closes, with or without returned data.
        if (StringUtils.equals("close_bake_key_filter", actionId) && null != evt.getReturnData()) {
            // 新增后打开单据
            BillShowParameter parameter = new BillShowParameter();
            parameter.setStatus(OperationStatus.ADDNEW);
            parameter.setFormId(this.getDataEntityName());
            parameter.setCustomParam("navparam", evt.getReturnData());
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setCloseCallBack(new CloseCallBack(this, "CLOSE_BAKE_KEY_EXIST"));
            this.getView().showForm(parameter);
        } else if (StringUtils.equals("CLOSE_BAKE_KEY_EXIST", actionId)) {
            BillList billList = this.getControl("billlistap");
            billList.refresh();
        }
    }

    private void openAddNewNavigateForm() {
        FormShowParameter showParameter = new FormShowParameter();
        String enntityName = this.getDataEntityName();
        // Picks the same navigation form as DptRevenueBatchEdit: cim_dptrevenue_navigate for
        // cim_dptrevenuebatch, and ifm_dptrevenue_naviga for any other entity.
        String formId = StringUtils.equals(enntityName, "cim_dptrevenuebatch") ? "cim_dptrevenue_navigate" : "ifm_dptrevenue_naviga";
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "close_bake_key_filter"));
        this.getView().showForm(showParameter);
    }

}
