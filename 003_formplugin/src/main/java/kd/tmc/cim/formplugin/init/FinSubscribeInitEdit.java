/*
 * Keeps a financial subscription initialization bill's hand-entered opening fields in step with
 * the fields other code reads. The bill can be redeemed by amount or by copies, and the redeem way
 * chosen on the bill decides which surplus is maintained. Editing the redeemed copies or the unit
 * value recomputes the redeemed amount, and that recomputed amount then runs the redeemed-amount
 * path. The last redeem date picker is bounded by the interest and expiry dates. The accrual end
 * date is validated before it posts back, and audit or unaudit reloads the form.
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
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class FinSubscribeInitEdit extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        // The must-input flag and the date bounds are derived from loaded values, so they are
        // applied on each bind.
        this.setHandLastRedeemDateMustInput();
        this.setHandLastRedeemDateRange("intdate", false);
        this.setHandLastRedeemDateRange("expiredate", true);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String field = e.getProperty().getName();
        switch (field) {
            case "handredeemamt":
                this.getModel().setValue("redeemamount", this.getModel().getValue("handredeemamt"));
                this.setSurplusamount();
                this.setHandLastRedeemDateMustInput();
                break;
            case "handredeemcopies":
                // Order matters here: the surplus copies use the new redeemed copies first, then
                // the redeemed amount is rederived from them.
                this.getModel().setValue("redeemcopies", this.getModel().getValue("handredeemcopies"));
                this.setSurpluscopies();
                this.calHandRedeemAmt();
                break;
            case "handiopv":
                // A new unit value changes the redeemed amount only when redeeming by copies.
                this.calHandRedeemAmt();
                break;
            case "handrevenueamt":
                this.getModel().setValue("totalamount", this.getModel().getValue("handrevenueamt"));
                break;
            case "handlastrevenuedate":
                this.getModel().setValue("endinstdate", this.getModel().getValue("handlastrevenuedate"));
                // lastinstdate is derived as getNextDay of endinstdate with offset 1, and it stays
                // null when no revenue date is set.
                Date date = Optional.ofNullable((Date) this.getModel().getValue("endinstdate"))
                        .map(r -> DateUtils.getNextDay(r, 1)).orElse(null);
                this.getModel().setValue("lastinstdate", date);
                // The accrual end date defaults to the last revenue date, which in turn fills
                // lastpayinstdate through its own case.
                this.getModel().setValue("handendpredate", this.getModel().getValue("handlastrevenuedate"));
                break;
            case "handendpredate":
                this.getModel().setValue("lastpayinstdate", this.getModel().getValue("handendpredate"));
                break;
            case "intdate":
                this.setHandLastRedeemDateRange("intdate", false);
                break;
            case "expiredate":
                this.setHandLastRedeemDateRange("expiredate", true);
                break;
            case "amount":
                this.setSurplusamount();
                break;
            case "buycopies":
                this.setSurpluscopies();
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
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }

    }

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

    private void calHandRedeemAmt() {
        String redeemWay = (String) this.getModel().getValue("redeemway");
        // For any redeem way other than copies_redeem, the hand-entered redeemed amount is left as
        // the user typed it.
        if (RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)) {
            BigDecimal handRedeemCopies = (BigDecimal) this.getModel().getValue("handredeemcopies");
            BigDecimal handIopv = (BigDecimal) this.getModel().getValue("handiopv");
            if (!EmptyUtil.isAnyoneEmpty(handRedeemCopies, handIopv)) {
                // The amount is the unit value times the copies, for example 1.25 times 800 gives
                // 1000.00.
                BigDecimal amount = handIopv.multiply(handRedeemCopies);
                // This is set through the model so the handredeemamt case runs and refreshes
                // redeemamount, the surplus amount and the must-input flag.
                this.getModel().setValue("handredeemamt", amount);
            } else {
                // When either the copies or the unit value is empty, the amount is reset to zero
                // instead of keeping a stale product.
                this.getModel().setValue("handredeemamt", BigDecimal.ZERO);
            }
        }
    }

    private void validateHandEndPreDate(BeforeFieldPostBackEvent e) {
        Object newVal = e.getValue();
        Date handLstRevDate = (Date) this.getModel().getValue("handlastrevenuedate");
        if (EmptyUtil.isAnyoneEmpty(handLstRevDate, newVal)) {
            return;
        }
        // The posted value is parsed as yyyy-MM-dd text. A date equal to the last revenue date
        // passes, and only an earlier one cancels the post-back and redraws the field.
        if (DateUtils.stringToDate(String.valueOf(newVal), "yyyy-MM-dd").compareTo(handLstRevDate) < 0) {
            this.getView().showTipNotification(ResManager.loadKDString("上次预提结束日(初始化)不能小于上次收益日(初始化)。", "FinSubscribeInitEdit_1", "tmc-cim-formplugin"));
            e.setCancel(true);
            this.getView().updateView(e.getKey());
        }
    }

    private void setHandLastRedeemDateMustInput() {
        BigDecimal handRedeemAmt = (BigDecimal) this.getModel().getValue("handredeemamt");
        // The last redeem date is required only while a redeemed amount is present.
        TmcViewInputHelper.registerMustInput(this.getView(), EmptyUtil.isNoEmpty(handRedeemAmt), "handlastredeemdate");
    }

    private void setHandLastRedeemDateRange(String fieldProp, boolean isUp) {
        Date limitDate = (Date) this.getModel().getValue(fieldProp);
        // With no limit date, the picker keeps any bound it already has.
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
        String redeemWay = (String) this.getModel().getValue("redeemway");
        // The surplus amount is maintained only for amount-based redemption, so it is left alone
        // when redeeming by copies.
        if (RedeemWayEnum.isAmountRedeem(redeemWay)) {
            BigDecimal finAmt = Optional.ofNullable((BigDecimal) this.getModel().getValue("amount")).orElse(BigDecimal.ZERO);
            BigDecimal redeemAmt = Optional.ofNullable((BigDecimal) this.getModel().getValue("handredeemamt")).orElse(BigDecimal.ZERO);
            BigDecimal surpAmt = finAmt.subtract(redeemAmt);
            // Nulls count as zero and a negative difference is stored as zero. For example, 5000
            // minus 2000 gives 3000.
            this.getModel().setValue("surplusamount", surpAmt.compareTo(BigDecimal.ZERO) > 0 ? surpAmt : BigDecimal.ZERO);
        }
    }

    private void setSurpluscopies() {
        String redeemWay = (String) this.getModel().getValue("redeemway");
        // The surplus copies are maintained only for copy-based redemption.
        if (RedeemWayEnum.isCopiesRedeem(redeemWay)) {
            BigDecimal buyCopy = Optional.ofNullable((BigDecimal) this.getModel().getValue("buycopies")).orElse(BigDecimal.ZERO);
            BigDecimal redeemCopy = Optional.ofNullable((BigDecimal) this.getModel().getValue("handredeemcopies")).orElse(BigDecimal.ZERO);
            BigDecimal surpCopy = buyCopy.subtract(redeemCopy);
            // For example, 1000 bought copies minus 400 redeemed gives 600, and redeeming 1200
            // would store 0.
            this.getModel().setValue("surpluscopies", surpCopy.compareTo(BigDecimal.ZERO) > 0 ? surpCopy : BigDecimal.ZERO);
        }
    }

}
