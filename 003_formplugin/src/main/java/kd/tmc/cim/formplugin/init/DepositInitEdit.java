/*
 * Keeps a deposit initialization bill's hand-entered opening fields in step with the fields that
 * other code reads. Each edit to a hand field is copied into its counterpart by propertyChanged. A
 * change to the redeemed amount or the deposit amount also recomputes the surplus amount, and a
 * redeemed-amount change also decides whether the last redeem date is required. The picker for the
 * last redeem date is bounded by the interest and expiry dates. The accrual end date is checked
 * against the last revenue date before it posts back, and audit or unaudit reloads the form.
 */
package kd.tmc.cim.formplugin.init;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.Optional;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.DateEdit;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DepositInitEdit extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The must-input flag depends on the loaded redeemed amount, so it is set on every bind
        // and not only when that field is edited.
        this.setHandLastRedeemDateMustInput();
        // The interest date becomes the earliest date and the expiry date the latest date the last
        // redeem date picker accepts.
        this.setHandLastRedeemDateRange("intdate", false);
        this.setHandLastRedeemDateRange("expiredate", true);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String field = e.getProperty().getName();
        switch (field) {
            case "handredeemamt":
                // Copying the redeemed amount comes first, then the surplus is recomputed from the
                // same value, so both stay consistent.
                this.getModel().setValue("redeemamount", this.getModel().getValue("handredeemamt"));
                this.setSurplusamount();
                this.setHandLastRedeemDateMustInput();
                break;
            case "handrevenueamt":
                this.getModel().setValue("totalamount", this.getModel().getValue("handrevenueamt"));
                break;
            case "handlastrevenuedate":
                this.getModel().setValue("lastrevenuedate", this.getModel().getValue("handlastrevenuedate"));
                // The accrual end date defaults to the new last revenue date, and setting it
                // through the model also lets its own case copy it into endpreinstdate.
                this.getModel().setValue("handendpredate", this.getModel().getValue("handlastrevenuedate"));
                break;
            case "handendpredate":
                this.getModel().setValue("endpreinstdate", this.getModel().getValue("handendpredate"));
                break;
            case "intdate":
                this.setHandLastRedeemDateRange("intdate", false);
                break;
            case "expiredate":
                this.setHandLastRedeemDateRange("expiredate", true);
                break;
            case "handlastredeemdate":
                this.getModel().setValue("lastredeemdate", this.getModel().getValue("handlastredeemdate"));
                break;
            case "amount":
                this.setSurplusamount();
                break;
            default:
                break;
        }

    }

    /**
     * Runs before the browser value reaches the model, so cancelling here keeps an invalid date
     * out of the model and out of propertyChanged.
     */
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        String field = e.getKey();
        switch (field) {
            case "handendpredate":
                this.validateHandEndPreDate(e);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "audit":
            case "unaudit":
                // After audit or unaudit the bill is reloaded so the form shows the state the
                // operation left.
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }

    }

    /**
     * Equal dates pass, because only a strictly earlier date is rejected. For example, a last
     * revenue date of 2023-06-30 allows 2023-06-30 but rejects 2023-06-29.
     */
    private void validateHandEndPreDate(BeforeFieldPostBackEvent e) {
        Object newVal = e.getValue();
        Date handLstRevDate = (Date) this.getModel().getValue("handlastrevenuedate");
        // If either date is missing there is nothing to compare, so the value is accepted.
        if (EmptyUtil.isAnyoneEmpty(handLstRevDate, newVal)) {
            return;
        }
        // The posted value is not a Date, so its text is parsed as yyyy-MM-dd before the
        // comparison.
        if (DateUtils.stringToDate(String.valueOf(newVal), "yyyy-MM-dd").compareTo(handLstRevDate) < 0) {
            this.getView().showTipNotification(ResManager.loadKDString("上次预提结束日(初始化)不能小于上次收益日(初始化)。", "FinSubscribeInitEdit_1", "tmc-cim-formplugin"));
            e.setCancel(true);
            // Redraws the field so the rejected text is replaced by the value still held in the
            // model.
            this.getView().updateView(e.getKey());
        }
    }

    private void setHandLastRedeemDateMustInput() {
        BigDecimal handRedeemAmt = (BigDecimal) this.getModel().getValue("handredeemamt");
        // The last redeem date is required exactly when a redeemed amount has been entered.
        TmcViewInputHelper.registerMustInput(this.getView(), EmptyUtil.isNoEmpty(handRedeemAmt), "handlastredeemdate");
    }

    private void setHandLastRedeemDateRange(String fieldProp, boolean isUp) {
        Date limitDate = (Date) this.getModel().getValue(fieldProp);
        // An empty limit leaves whatever bound the picker already has, so it does not clear an
        // earlier min or max.
        if (EmptyUtil.isEmpty(limitDate)) {
            return;
        }
        DateEdit dateControl = (DateEdit) this.getControl("handlastredeemdate");
        if (isUp) {
            dateControl.setMaxDate(limitDate);
        } else {
            dateControl.setMinDate(limitDate);
        }

    }

    private void setSurplusamount() {
        // Missing amounts count as zero, so the subtraction cannot fail on null.
        BigDecimal depAmt = Optional.ofNullable((BigDecimal) this.getModel().getValue("amount")).orElse(BigDecimal.ZERO);
        BigDecimal rerAmt = Optional.ofNullable((BigDecimal) this.getModel().getValue("handredeemamt")).orElse(BigDecimal.ZERO);
        BigDecimal surpAmt = depAmt.subtract(rerAmt);
        // The surplus is clamped at zero. For example, 1000 minus 300 gives 700, while 1000 minus
        // 1200 gives -200 and stores 0.
        this.getModel().setValue("surplusamount", surpAmt.compareTo(BigDecimal.ZERO) > 0 ? surpAmt : BigDecimal.ZERO);
    }

}
