/*
 * Drives the edit form for releasing a deposit. When data binds, it limits the release-type
 * choices by investment type, sets the earliest allowed redeem date, toggles mandatory fields and
 * applies a default when the form is opened from the deposit list. Edits to redeem date, amount,
 * rates, the revenue flag, release type or transfer flag lead to reCalInterest, which recomputes
 * the expected interest, the total amount and the revenue detail entries through DepositHelper.
 * Redeem date and amount are checked first and are rolled back on failure, and then no
 * recalculation runs. The account date is checked before its value reaches the model.
 */
package kd.tmc.cim.formplugin.deposit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.tmc.cim.common.enums.ReleaseTypeEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class DepositReleaseEdit extends AbstractBillPlugIn {

    /**
     * Leaves the organization empty on a new bill rather than keeping any value the model filled
     * in.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //组织不给出默认值
        getModel().setValue("org", null);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Order matters here: setReleaseType rebuilds the combo items before
        // setValueByParentListView may set the release type, and realrevenue is made mandatory
        // exactly when isrevenue is true.
        super.afterBindData(e);
        //设置解活方式，固定转活期时不提供协定
        this.setReleaseType();
        //设置解活日期可选范围
        this.setRedeemDataRange();
        //动态管控实收利息必录
        TmcViewInputHelper.registerMustInput(this.getView(), (Boolean) this.getModel().getValue("isrevenue"), new String[]{"realrevenue"});
        //从存款列表页发起时，设置解活方式默认值
        setValueByParentListView();
        //设置利率字段显示名称
        DepositHelper.setInterestRateShowName(this.getView());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String field = e.getProperty().getName();
        // Only the first change row's old value is read; it is what the checks below restore when
        // they reject an edit.
        Object oldValue = e.getChangeSet()[0].getOldValue();
        switch(field) {
            case "redeemdate":
                //当接受转让选中时，转让日期联动修改
                if ((boolean)this.getModel().getValue("accepttransfer")) {
                    this.getModel().setValue("transferdate", this.getModel().getValue("redeemdate"));
                }
                // Recalculation runs only when the redeem date passed its check with deposit,
                // product and date all present; a rejected date has already been rolled back.
                if (this.reSetReleaseType(oldValue)) {
                    this.reCalInterest();
                }
                break;
            case "amount":
                // An amount above the releasable balance is reverted, and then interest is not
                // recalculated.
                if (this.checkReleaseAmount(oldValue)) {
                    this.reCalInterest();
                }
                break;
            case "demandrate":
            case "isrevenue":
            case "releasetype":
            case "accepttransfer":
            case "interestrate":
                // Each of these fields feeds the interest calculation directly, so any change
                // recalculates without a prior check.
                this.reCalInterest();
            default:
                break;
        }
    }

    /**
     * Intercepts the account date before the client value is posted to the model, so a rejected
     * date is never stored.
     */
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control)e.getSource();
        String fieldName = source.getKey();
        if (StringUtils.equals("accountdate", fieldName)) {
            this.validateAccountDate(e, fieldName);
        }
    }

    private void validateAccountDate(BeforeFieldPostBackEvent e, String fieldName) {
        Object value = e.getValue();
        Date redeemDate = (Date)this.getModel().getValue("redeemdate");
        if (!EmptyUtil.isEmpty(value) && !EmptyUtil.isEmpty(redeemDate)) {
            Date accountDate = DateUtils.stringToDate(value.toString(), "yyyy-MM-dd");
            // The check is skipped when either date is empty, and equal dates are accepted; an
            // earlier account date cancels the postback, and updateView redraws the field from the
            // model's previous value.
            if (accountDate.compareTo(redeemDate) < 0) {
                e.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("到账日期不能小于解活日期。", "DepositReleaseEdit_4", "tmc-cim-formplugin", new Object[0]));
                this.getView().updateView(fieldName);
            }

        }
    }

    private void setReleaseType() {
        // A missing product yields an empty type; when the type is neither notice nor fixed, the
        // combo items and editability are left as they were.
        String investType = (String)Optional.ofNullable((DynamicObject)this.getModel().getValue("investvarieties")).map(r -> r.getString("investtype")).orElse("");
        if (InvestTypeEnum.isNotice(investType)) {
            setReleaseTypeComboItem(true);
        } else if (InvestTypeEnum.isFixed(investType)) {
            setReleaseTypeComboItem(false);
        }
    }

    /**
     * 根据类型设置解活方式
     *
     * @param isNotice 是否通知存款
     */
    private void setReleaseTypeComboItem(boolean isNotice) {
        List<ComboItem> releaseTypeList = new ArrayList<>(2);
        ComboItem comboItem1 = new ComboItem();
        // Notice deposits get agreeon and temporary, fixed deposits get inadvance and expire, and
        // this pair replaces whatever items the combo held; the field is editable only for notice
        // deposits.
        comboItem1.setCaption(new LocaleString(isNotice ? ReleaseTypeEnum.agreeon.getName() : ReleaseTypeEnum.inadvance.getName()));
        comboItem1.setValue(isNotice ? ReleaseTypeEnum.agreeon.getValue() : ReleaseTypeEnum.inadvance.getValue());
        releaseTypeList.add(comboItem1);
        ComboItem comboItem2 = new ComboItem();
        comboItem2.setCaption(new LocaleString(isNotice ? ReleaseTypeEnum.temporary.getName() : ReleaseTypeEnum.expire.getName()));
        comboItem2.setValue(isNotice ? ReleaseTypeEnum.temporary.getValue() : ReleaseTypeEnum.expire.getValue());
        releaseTypeList.add(comboItem2);

        ComboEdit releaseControl = this.getControl("releasetype");
        releaseControl.setComboItems(releaseTypeList);
        //解活方式仅通知存款可编辑
        this.getView().setEnable(Boolean.valueOf(isNotice), new String[]{"releasetype"});
    }

    /**
     * 重新计算实收利息及额度
     */
    private void reCalInterest() {
        //不产生收益无需计算
        if (!((boolean)this.getModel().getValue("isrevenue"))) {
            // Without revenue, realrevenue and demandrate stop being mandatory, the expected
            // interest is cleared, the total equals the principal and the detail entries are
            // dropped.
            TmcViewInputHelper.registerMustInput(this.getView(), false, new String[]{"realrevenue", "demandrate"});
            this.getModel().setValue("predictinstamt", null);
            this.getModel().setValue("totalamount", this.getModel().getValue("amount"));
            this.getModel().deleteEntryData("entrys");
        } else {
            DynamicObject depositF7 = (DynamicObject)this.getModel().getValue("finbillno");
            Date redeemDate = (Date)this.getModel().getValue("redeemdate");
            // Both the deposit and the redeem date are required; if either is missing, the
            // previous results stay untouched.
            if (!EmptyUtil.isAnyoneEmpty(new Object[]{depositF7, redeemDate})) {
                String releaseType = (String)this.getModel().getValue("releasetype");
                boolean useDemandRate = DepositHelper.judgeUseDemandRate(depositF7, releaseType, redeemDate);
                boolean isrevenue = (boolean)this.getModel().getValue("isrevenue");
                boolean isHuge = (boolean)this.getModel().getValue("accepttransfer");
                TmcViewInputHelper.registerMustInput(this.getView(), isrevenue, new String[]{"realrevenue"});
                // demandrate becomes mandatory only when revenue is on, DepositHelper reports that
                // the demand rate applies for this release type and date, and accepttransfer is
                // off.
                TmcViewInputHelper.registerMustInput(this.getView(), isrevenue && useDemandRate && !isHuge, new String[]{"demandrate"});
                //计算
                IntBillInfo intBillInfo = DepositHelper.calcDepositBillInt(this.getModel().getDataEntity(true), isHuge);
                //结果填入
                BigDecimal rateAmt = intBillInfo.getAmount().setScale(((DynamicObject)this.getModel().getValue("currency")).getInt("amtprecision"), RoundingMode.HALF_UP);
                this.getModel().setValue("predictinstamt", rateAmt);
                this.getModel().setValue("realrevenue", rateAmt);
                this.getModel().setValue("totalamount", ((BigDecimal)this.getModel().getValue("amount")).add(rateAmt));
                // The detail rows are written into the entry collection directly, so updateView is
                // needed to refresh the grid.
                DepositHelper.addRevenueCalDetailEntry(this.getModel().getEntryEntity("entrys"), intBillInfo.getDetails());
                this.getView().updateView("entrys");
            }
        }
    }

    /**
     * Returns true when the redeem date is usable and, for fixed deposits, the release type has
     * been derived from it. Returns false when data is missing or the date precedes the deposit's
     * value date.
     */
    private boolean reSetReleaseType(Object oldValue) {
        DynamicObject depositF7 = (DynamicObject)this.getModel().getValue("finbillno");
        DynamicObject investVar = (DynamicObject)this.getModel().getValue("investvarieties");
        Date redeemDate = (Date)this.getModel().getValue("redeemdate");
        if (!EmptyUtil.isAnyoneEmpty(new Object[]{depositF7, investVar, redeemDate})) {
            Date startDate = depositF7.getDate("intdate");
            if (redeemDate.compareTo(startDate) < 0) {
                this.getView().showTipNotification(ResManager.loadKDString("解活日期不能小于存款起息日，请重新输入。", "DepositReleaseEdit_2", "tmc-cim-formplugin", new Object[0]));
                // The old date is restored without firing a change event, so propertyChanged does
                // not run again; transferdate is reset too because it follows redeemdate while
                // accepttransfer is set.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "redeemdate", oldValue);
                if ((boolean)this.getModel().getValue("accepttransfer")) {
                    this.getModel().setValue("transferdate", oldValue);
                }
                return false;
            } else {
                if (InvestTypeEnum.isFixed(investVar.getString("investtype"))) {
                    Date expireDate = depositF7.getDate("expiredate");
                    Pair<Date, AdjustMethodEnum> adjustPair = DepositHelper.getAdjustExpireDate(depositF7, expireDate);
                    Date adjustExpireDate = (Date)adjustPair.getLeft();
                    AdjustMethodEnum adjustMethodEnum = (AdjustMethodEnum)adjustPair.getRight();
                    // The release counts as early when the redeem date is before expiry and the
                    // expiry is either unadjusted (the adjusted date equals it) or moved forward.
                    // It also counts as early when the redeem date is before the adjusted expiry
                    // and that expiry is moved backward. For example, with a backward adjustment
                    // and a later adjusted date, redeeming on the original expiry day is still
                    // early. Every other case is release at expiry.
                    if (redeemDate.compareTo(expireDate) < 0 && (expireDate.compareTo(adjustExpireDate) == 0 || adjustMethodEnum == AdjustMethodEnum.forward || adjustMethodEnum == AdjustMethodEnum.ad_forward) || redeemDate.compareTo(adjustExpireDate) < 0 && (adjustMethodEnum == AdjustMethodEnum.backward || adjustMethodEnum == AdjustMethodEnum.ad_backward)) {
                        this.getModel().setValue("releasetype", ReleaseTypeEnum.inadvance.getValue());
                    } else {
                        this.getModel().setValue("releasetype", ReleaseTypeEnum.expire.getValue());
                    }
                }

                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * An empty amount or balance passes, and an amount equal to the balance is allowed; for
     * example, a balance of 5000 accepts 5000 but rejects 5000.01, which is rolled back to the old
     * value.
     */
    private boolean checkReleaseAmount(Object oldValue) {
        BigDecimal surplusAmount = (BigDecimal)this.getModel().getValue("surplusamount");
        BigDecimal amount = (BigDecimal)this.getModel().getValue("amount");
        if (EmptyUtil.isAnyoneEmpty(new Object[]{amount, surplusAmount})) {
            return true;
        } else if (amount.compareTo(surplusAmount) <= 0) {
            return true;
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("解活金额不允许超过可解活金额，请重新输入。", "DepositReleaseEdit_1", "tmc-cim-formplugin", new Object[0]));
            this.getModel().setValue("amount", oldValue);
            return false;
        }
    }

    /**
     * 设置解活日期可选范围：不早于上次解活日期（无则取起息日）与上次收益日次日（无则取起息日）中的较晚者
     */
    private void setRedeemDataRange() {
        DynamicObject depositBill = (DynamicObject)this.getModel().getValue("finbillno");
        // Without a selected deposit, no minimum date is set on the control.
        if (!EmptyUtil.isEmpty(depositBill)) {
            Date intDate = depositBill.getDate("intdate");
            Date lastRedeemDate = (Date)Optional.ofNullable(depositBill.getDate("lastredeemdate")).orElse(intDate);
            Date lastRevenueDate = (Date)Optional.ofNullable(depositBill.getDate("lastrevenuedate")).map(r -> DateUtils.getNextDay(r, 1)).orElse(intDate);
            // For example, a last release on day 10 and a last revenue on day 12 give a minimum of
            // day 13; with neither recorded, the minimum is the value date.
            Date minDate = lastRedeemDate.compareTo(lastRevenueDate) >= 0 ? lastRedeemDate : lastRevenueDate;
            DateEdit redeemDate = this.getControl("redeemdate");
            redeemDate.setMinDate(minDate);
        }
    }

    /**
     * 父页面缓存中标记从存款列表发起时，设置解活方式默认值
     */
    private void setValueByParentListView() {
        IFormView parentView = this.getView().getParentView();
        if (EmptyUtil.isEmpty(parentView)) {
            return;
        } else {
            String fromDepositList = (String)parentView.getPageCache().get("fromDepositList");
            // Any non-empty value under this key in the parent page cache counts; because this
            // runs after the combo is rebuilt, the temporary value overrides nothing set later in
            // afterBindData.
            if (EmptyUtil.isNoEmpty(fromDepositList)) {
                getModel().setValue("releasetype", ReleaseTypeEnum.temporary.getValue());
            }
        }
    }
}
