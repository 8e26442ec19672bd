/*
 * The OK button of the status-change form that ModifyStatusEdit fills: the form holds the bill's
 * entity name (name) and id. OK asks the bank to change that bill's status through
 * UpdateStatusService and closes the form, so that the online list refreshes; when the bank does
 * not take the change, its message is shown and the form stays open.
 */
package kd.tmc.cim.formplugin.online;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.tmc.cim.bussiness.opservice.ebservice.service.deposit.UpdateStatusService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.service.ebservice.data.EBResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.utils.BeServiceHelper;

/**
 * 修改状态页面确定按钮的插件类
 */
public class ModifyStatusOkEdit extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        DynamicObject bill = TmcDataServiceHelper.loadSingle(this.getModel().getValue("id"), (String) this.getModel().getValue("name"));
        EBResult result = BeServiceHelper.execute(new UpdateStatusService(bill));
        if (result.getStatusCode() == EBResultStatusCode.SUCCESS) {
            this.getView().close();
        } else {
            this.getView().showErrorNotification(result.getErrMsg());
        }
    }
}
