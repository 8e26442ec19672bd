/*
 * Base edit of the interest accrual bills. The bill accrues the interest of one financial bill
 * (its id in "sourcebillid", its number in "loanbillno") from "prestartdate" up to
 * "prestenddate". When the end date changes it is checked against the start date and the
 * subclass recomputes the amounts and the interest entry; an end date before the start date is
 * refused and the previous one is put back. Clicking the bill number opens the financial bill.
 */
package kd.tmc.cim.formplugin.intbatch;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 预提编辑页面基类
 */
public abstract class AbstractIntPreEdit extends AbstractBillPlugIn {

    /**
     * 预提对应的金融单据标识
     */
    protected abstract String chooseFinBillFormId();

    /**
     * 按预提结束日计算利息，并填写金额及利息分录
     */
    protected abstract void calIntAndFillIntEntry();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("loanbillno");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("prestenddate".equals(e.getProperty().getName())) {
            preEndDateChgEvt((Date) e.getChangeSet()[0].getOldValue());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Control && "loanbillno".equals(((Control) evt.getSource()).getKey())) {
            showFinBill();
        }
    }

    /**
     * 预提结束日变化：清空时清空金额及分录；早于预提开始日时恢复原值；否则重新计算利息
     */
    private void preEndDateChgEvt(Date oldValue) {
        Date endDate = (Date) this.getModel().getValue("prestenddate");
        if (EmptyUtil.isEmpty(endDate)) {
            this.getModel().setValue("predictpreinstamt", null);
            this.getModel().setValue("actpreinstamt", null);
            this.getModel().deleteEntryData("entrys");
            return;
        }
        Date startDate = (Date) this.getModel().getValue("prestartdate");
        if (EmptyUtil.isNoEmpty(startDate) && endDate.before(startDate)) {
            this.getView().showTipNotification(ResManager.loadKDString("预提结束日不能早于预提开始日。",
                    "AbstractIntPreEdit_0", "tmc-cim-formplugin", new Object[0]));
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "prestenddate", oldValue);
            return;
        }
        calIntAndFillIntEntry();
    }

    /**
     * 查看预提对应的金融单据
     */
    private void showFinBill() {
        Object finBillId = this.getModel().getValue("sourcebillid");
        if (EmptyUtil.isEmpty(finBillId)) {
            return;
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(chooseFinBillFormId());
        parameter.setPkId(finBillId);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }
}
