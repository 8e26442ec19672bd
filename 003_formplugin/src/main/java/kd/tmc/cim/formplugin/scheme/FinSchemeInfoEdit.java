/*
 * Keeps the fields of a financial scheme or application bill consistent while the user edits it.
 * Platform events arrive through registerListener, afterBindData, click, beforeF7Select and
 * propertyChanged, and propertyChanged passes each changed field to its own private handler. The
 * date handlers check the start, expiry, interest and redemption dates against each other, derive
 * the term and the expiry date from one another, and then refresh the planned amount through
 * callPlanAmount. The redemption way decides which of amount, copies and unit value can be edited,
 * and in copies redemption the handlers keep amount equal to unit value times copies.
 */
package kd.tmc.cim.formplugin.scheme;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.enums.BonusWayEnum;
import kd.tmc.cim.common.enums.FinApplyTypeEnum;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.cim.common.helper.FinSubscribeHelper;
import kd.tmc.cim.common.helper.RedeemBillHelper;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * The plugin also serves as the F7 listener for every base-data field it registers, so
 * beforeF7Select receives all of their lookups and branches on the property name.
 */
public class FinSchemeInfoEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * The click listener on the text field finaccount lets click open the finaccountf7 lookup from
     * that text field.
     */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit productFactoryEdit = this.getControl("productfactory");
        productFactoryEdit.addBeforeF7SelectListener(this);
        BasedataEdit accountEdit = this.getControl("finaccountf7");
        accountEdit.addBeforeF7SelectListener(this);
        BasedataEdit settleAccount = this.getControl("settleaccount");
        settleAccount.addBeforeF7SelectListener(this);

        this.addClickListeners("finaccount", "s_entry");

        BasedataEdit product = this.getControl("product");
        product.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        // The redemption-way setup runs after binding because it writes bonusway, buycopies, iopv
        // and other fields. The dirty flag is reset afterwards so that these writes do not make a
        // freshly opened bill look modified.
        super.afterBindData(e);
        redeemWayChgEvt();
        this.initViewModel();

        this.getModel().setDataChanged(false);
    }

    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // 打开账户窗口
        if (StringUtils.equals(key, "finaccount")) {
            // Delegates to the finaccountf7 base-data control, so the account is picked from its
            // lookup list, and beforeF7Select filters that list.
            BasedataEdit finAccountF7 = (BasedataEdit) this.getControl("finaccountf7");
            finAccountF7.click();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        // Handlers that need the previous value (valuedate, term, intdate) read it from the first
        // change-set entry, so they can roll back an edit they reject.
        String propName = args.getProperty().getName();
        switch (propName) {
            case "redeemway":
                this.redeemWayChgEvt();
                this.callPlanAmount();
                break;
            case "expiredate":
                this.expireDateChgEvt();
                break;
            case "valuedate":
                this.valueDateChgEvt((Date) args.getChangeSet()[0].getOldValue());
                break;
            case "term":
                this.termChgEvt((String) args.getChangeSet()[0].getOldValue());
                break;
            case "buycopies":
                this.calByFinCopies();
                break;
            case "iopv":
                this.calByFinIopv();
                break;
            case "productfactory":
                this.productFactoryChgEvt();
                break;
            case "amount":
                this.calByFinAmount();
                this.callPlanAmount();
                break;
            case "planrevenue":
            case "basis":
                this.callPlanAmount();
                break;
            case "intdate":
                this.intDateChgEvt((Date) args.getChangeSet()[0].getOldValue());
                break;
            case "finapply":
                this.finapplyChgEvt();
                break;
            case "finaccountf7":
                // Picking an account copies its number into the text field and its bank into
                // finorginfo, both without events; an event on finaccount would run the case below
                // and clear the selection just made. Clearing the account empties the text but
                // leaves finorginfo as it was.
                DynamicObject finAccount = (DynamicObject) this.getModel().getValue("finaccountf7");
                String finAccountStr = "";
                if (EmptyUtil.isNoEmpty(finAccount)) {
                    finAccountStr = finAccount.getString("number");
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "finorginfo",
                            finAccount.getDynamicObject("bank"));
                }
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "finaccount", finAccountStr);
                break;
            case "finaccount":
                // Typing an account number by hand drops the linked base-data account, without an
                // event, so the finaccountf7 case cannot overwrite the typed text with an empty
                // string.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "finaccountf7", null);
                break;
            case "product":
                this.setColumnValueByProduct();
                break;
            case "redemptiondate":
                this.checkRedemptionDate();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propName = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        // Both account lookups are limited to the bank accounts of one org. On the scheme entity
        // that org comes from the chosen application; on other entities it comes from the bill's
        // own org field.
        if (StringUtils.equals("finaccountf7", propName) || StringUtils.equals("settleaccount", propName)) {
            long orgId = 0;
            // 获取账户过滤条件
            if ("cim_finscheme".equals(this.getModel().getDataEntity().getDataEntityType().getName())) {
                DynamicObject finapply = (DynamicObject) this.getModel().getValue("finapply");
                if (EmptyUtil.isNoEmpty(finapply)) {
                    orgId = finapply.getDynamicObject("org").getLong("id");
                } else {
                    // Without an application there is no org to filter by, so the lookup is
                    // cancelled and the user is asked to pick an application first.
                    event.setCancel(true);
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请先选择理财申请。", "FinSchemeInfoEdit_2",
                                    "tmc-cim-formplugin", new Object[] {}));
                }
            } else {
                orgId = ((DynamicObject) this.getModel().getValue("org")).getLong("id");
            }
            showParameter.getListFilterParameter().getQFilters()
                    .add(TmcAccountHelper.getAccountBankFilterByOrg(Long.valueOf(orgId)));
        } else if ("productfactory".equals(propName)) {
            // Product factories are listed per investment variety, so the lookup is cancelled
            // until investvarieties is filled.
            if (!TmcViewInputHelper.checkMustInput(getView(), getModel(), false, "investvarieties")) {
                event.setCancel(true);
                return;
            }
            DynamicObject investVarieties = (DynamicObject) this.getModel().getValue("investvarieties");
            showParameter.getListFilterParameter().getQFilters()
                    .add(new QFilter("investvarieties", "=", investVarieties.getPkValue()));
        } else if ("product".equals(propName)) {
            DynamicObject finOrg = (DynamicObject) this.getModel().getValue("finorginfo");
            // FinSubscribeHelper builds the product filter from the institution currently in
            // finorginfo, which is filled when an account is picked.
            FinSubscribeHelper.setProductFilter(event, finOrg);
        }

    }



    /**
     * Derives the term text from valuedate to expiredate with DateUtils.getDiff_ymd, and only when
     * both dates are set.
     */
    private void calcTerm() {
        DynamicObject scheme = (DynamicObject) this.getModel().getDataEntity();
        Date startDate = scheme.getDate("valuedate");
        Date expireDate = scheme.getDate("expiredate");
        if (EmptyUtil.isNoEmpty(startDate) && EmptyUtil.isNoEmpty(expireDate)) {
            String term = DateUtils.getDiff_ymd(startDate, expireDate);
            // Written without an event, because the term case would otherwise run termChgEvt and
            // recompute expiredate from this derived term.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "term", term);
        }
    }

    private void redeemWayChgEvt() {
        // On an application whose inquiry flag is set, the method returns before touching any
        // field.
        String entityName = this.getModel().getDataEntity().getDynamicObjectType().getName();
        if (StringUtils.equals(entityName, "cim_finapply") && (Boolean) this.getModel().getValue("inquiry")) {
            return;
        }
        String redeemWay = (String) this.getModel().getValue("redeemway");
        // Only amount_redeem maps to amount_bonus; any other value, an empty redemption way
        // included, yields copies_bonus.
        String bonusWay = StringUtils.equals(redeemWay, RedeemWayEnum.amount_redeem.getValue())
                ? BonusWayEnum.amount_bonus.getValue()
                : BonusWayEnum.copies_bonus.getValue();
        this.getModel().setValue("bonusway", bonusWay);

        // Amount redemption: the amount is entered directly, copies and unit value are locked and
        // reset to zero, and the interest date is shown and required together with planned
        // revenue. The zero writes fire propertyChanged, but calByFinCopies and calByFinIopv do
        // nothing outside copies redemption.
        if (StringUtils.equals(redeemWay, RedeemWayEnum.amount_redeem.getValue())) {
            TmcViewInputHelper.registerMustInput(this.getView(), false, "buycopies", "iopv");
            TmcViewInputHelper.registerMustInput(this.getView(), true, "planrevenue", "intdate");
            this.getView().setEnable(Boolean.valueOf(true), new String[] {"amount"});
            this.getView().setEnable(Boolean.valueOf(false), new String[] {"buycopies", "iopv"});
            this.getView().setVisible(true, new String[] {"intdate"});
            this.getModel().setValue("buycopies", 0);
            this.getModel().setValue("iopv", 0);
        } else {
            // Copies redemption: copies and unit value become editable, the interest date is
            // hidden and optional, and revenueproject and intdate are emptied. Emptying intdate
            // fires intDateChgEvt, which returns at once on an empty date.
            TmcViewInputHelper.registerMustInput(this.getView(), false, "planrevenue", "intdate");
            this.getView().setEnable(Boolean.valueOf(true), new String[] {"buycopies", "iopv"});
            this.getView().setVisible(false, new String[] {"intdate"});
            this.getModel().setValue("revenueproject", null);
            this.getModel().setValue("intdate", null);
        }
        // On a new bill the interest date then defaults to valuedate whatever the redemption way,
        // so it refills the intdate cleared just above for copies redemption.
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "intdate",
                    this.getModel().getValue("valuedate"));
        }
        // initRevenueView reads redeemway again, so revenueproject's visibility and requirement
        // follow the same choice.
        this.initRevenueView();

    }

    /**
     * Returns false and clears expiredate when the start date is later than the expiry date; for
     * example start 10 Mar and expiry 9 Mar clears the expiry. The same day passes because after
     * is strict.
     */
    private boolean checkExpireDate() {
        Date expireDate = (Date) this.getModel().getValue("expiredate");
        Date valueDate = (Date) this.getModel().getValue("valuedate");
        if (EmptyUtil.isNoEmpty(expireDate) && EmptyUtil.isNoEmpty(valueDate) && valueDate.after(expireDate)) {
            this.getView().showTipNotification(ResManager.loadKDString("理财到期日必须大于等于理财开始日。","FinApplySchemeBillEdit_1",
                    "tmc-cim-formplugin",new Object[]{}));
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "expiredate", null);
            return false;
        }
        return true;
    }

    /**
     * An invalid term is reverted with setValue, which raises the term change again, so termChgEvt
     * runs once more on the restored value before the outer call goes on to calExpireDate.
     */
    private void checkTermIsRight(String oldValue) {
        String term = (String) this.getModel().getValue("term");
        boolean rightFormat = TermHelper.isRightFormat(this.getModel(), this.getView(), term);
        if (!rightFormat) {
            this.getModel().setValue("term", oldValue);
        }
    }

    /**
     * The reverse of calcTerm: the expiry date is TermHelper.getDateByTerm applied to the term and
     * valuedate. It is written without an event, so expireDateChgEvt does not recompute the term
     * from its own result.
     */
    private void calExpireDate() {
        DynamicObject scheme = (DynamicObject) this.getModel().getDataEntity();
        Date startDate = scheme.getDate("valuedate");
        String termStr = scheme.getString("term");
        if (EmptyUtil.isNoEmpty(startDate) && EmptyUtil.isNoEmpty(termStr)) {
            Date endDate = TermHelper.getDateByTerm(termStr, startDate);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "expiredate", endDate);
        }
    }

    /**
     * After an amount change in copies redemption, the unit value is recomputed when copies are
     * known, otherwise copies are recomputed when the unit value is known. The amount is the input
     * here and is never overwritten.
     */
    private void calByFinAmount() {
        String redeemWay = (String) this.getModel().getValue("redeemway");
        // 非金额赎回
        if (RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)) {
            BigDecimal amount = (BigDecimal) this.getModel().getValue("amount");
            BigDecimal buyCopies = (BigDecimal) this.getModel().getValue("buycopies");
            BigDecimal iopv = (BigDecimal) this.getModel().getValue("iopv");
            if (!EmptyUtil.isAnyoneEmpty(new Object[] {amount, buyCopies})) {
                // Division keeps 10 decimals, rounding HALF_UP: amount 1000 with copies 300 gives
                // iopv 3.3333333333.
                iopv = amount.divide(buyCopies, 10, RoundingMode.HALF_UP);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "iopv", iopv);
            } else if (!EmptyUtil.isAnyoneEmpty(new Object[] {amount, iopv})) {
                buyCopies = amount.divide(iopv, 10, RoundingMode.HALF_UP);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "buycopies", buyCopies);
            }
        }
    }

    /**
     * After a copies change, the unit value follows when an amount exists. Only when the amount is
     * empty is it derived as iopv × copies; for example copies 300 at iopv 3.5 give amount 1050.
     */
    private void calByFinCopies() {
        String redeemWay = (String) this.getModel().getValue("redeemway");
        // 非金额赎回
        if (RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)) {
            BigDecimal amount = (BigDecimal) this.getModel().getValue("amount");
            BigDecimal buyCopies = (BigDecimal) this.getModel().getValue("buycopies");
            BigDecimal iopv = (BigDecimal) this.getModel().getValue("iopv");
            if (!EmptyUtil.isAnyoneEmpty(new Object[] {amount, buyCopies})) {
                iopv = amount.divide(buyCopies, 10, RoundingMode.HALF_UP);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "iopv", iopv);
            } else if (!EmptyUtil.isAnyoneEmpty(new Object[] {buyCopies, iopv})) {
                amount = iopv.multiply(buyCopies);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "amount", amount);
            }
        }
    }

    /**
     * After a unit-value change, copies are derived as amount / iopv when an amount exists (1000 /
     * 4 gives 250.0000000000). Otherwise the amount is derived as iopv × copies.
     */
    private void calByFinIopv() {
        String redeemWay = (String) this.getModel().getValue("redeemway");
        // 非金额赎回
        if (RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)) {
            BigDecimal amount = (BigDecimal) this.getModel().getValue("amount");
            BigDecimal buyCopies = (BigDecimal) this.getModel().getValue("buycopies");
            BigDecimal iopv = (BigDecimal) this.getModel().getValue("iopv");
            if (!EmptyUtil.isAnyoneEmpty(new Object[] {amount, iopv})) {
                buyCopies = amount.divide(iopv, 10, RoundingMode.HALF_UP);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "buycopies", buyCopies);
            } else if (!EmptyUtil.isAnyoneEmpty(new Object[] {buyCopies, iopv})) {
                amount = iopv.multiply(buyCopies);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "amount", amount);
            }
        }
    }

    private void expireDateChgEvt() {
        // The term is recomputed only if the expiry date survived the check. The planned amount
        // below is refreshed either way, even after the expiry date was cleared.
        if (this.checkExpireDate()) {
            this.calcTerm();
        }
        // 修改起息日期
        Date expireDate = (Date) this.getModel().getValue("expiredate");
        // 金额赎回 起息日 默认为起息日期
        if (StringUtils.equals(RedeemWayEnum.amount_redeem.getValue(),
                (String) this.getModel().getValue("redeemway"))) {
            Date intDate = (Date) this.getModel().getValue("intdate");
            // In amount redemption, an interest date after the new expiry date is reset to the
            // start date through setValue, so intDateChgEvt validates the reset value.
            if (!EmptyUtil.isAnyoneEmpty(new Object[] {intDate, expireDate}) && intDate.after(expireDate)) {
                this.getModel().setValue("intdate", this.getModel().getValue("valuedate"));
            }
        }
        // 预期收益金额
        this.callPlanAmount();
    }

    private void valueDateChgEvt(Date oldValue) {
        Date valueDate = (Date) this.getModel().getValue("valuedate");
        // Clearing the start date leaves the term, the interest date and the planned amount as
        // they were.
        if (EmptyUtil.isEmpty(valueDate)) {
            // 如果为空直接跳出,不计算其他
            return;
        }
        // 判断理财开始日期必须小于理财到期日
        Date expireDate = (Date) this.getModel().getValue("expiredate");
        if (EmptyUtil.isNoEmpty(expireDate) && expireDate.before(valueDate)) {
            // On rollback valueDate becomes the old value, which may be null; an empty intdate
            // below then takes that null, a set one is kept.
            valueDate = oldValue;
            this.getView().showErrorNotification(
                    ResManager.loadKDString("理财开始日不能大于理财到期日。", "FinSchemeInfoEdit_3", "tmc-cim-formplugin", new Object[] {}));
            // The rejected start date is restored without an event, so this handler is not
            // re-entered.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "valuedate", valueDate);
        }
        // 金额赎回 起息日 默认为起息日期
        if (StringUtils.equals(RedeemWayEnum.amount_redeem.getValue(),
                (String) this.getModel().getValue("redeemway"))) {
            Date intDate = (Date) this.getModel().getValue("intdate");
            // The interest date is pulled up to the start date when it is empty or earlier; for
            // example start 10 Mar and intdate 5 Mar give intdate 10 Mar, while a later interest
            // date is kept. setValue fires intDateChgEvt on the new value.
            if (EmptyUtil.isEmpty(intDate) || (EmptyUtil.isNoEmpty(valueDate) && intDate.before(valueDate))) {
                this.getModel().setValue("intdate", valueDate);
            }
        }
        // 计算新期限
        this.calcTerm();
        // 预期收益金额
        this.callPlanAmount();
    }

    /**
     * revenueproject is shown and required only for amount_redeem, and hidden and optional for any
     * other value, an empty one included.
     */
    private void initRevenueView() {
        String redeemWay = (String) this.getModel().getValue("redeemway");
        boolean isShow = StringUtils.equals(redeemWay, RedeemWayEnum.amount_redeem.getValue());
        this.getView().setVisible(isShow, new String[] {"revenueproject"});
        TmcViewInputHelper.registerMustInput(this.getView(), isShow, "revenueproject");
    }

    private void productFactoryChgEvt() {
        this.initRevenueView();
        DynamicObject productFactory = (DynamicObject) this.getModel().getValue("productfactory");
        // With no factory the basis becomes editable again; redeemway and the revenue fields keep
        // their values.
        if (EmptyUtil.isEmpty(productFactory)) {
            this.getView().setEnable(Boolean.valueOf(true), new String[] {"basis"});
            return;
        }
        this.getView().setEnable(Boolean.valueOf(false), new String[] {"basis"});
        // A chosen factory locks the basis to its own value, or to Actual_360 when the factory has
        // none, and the value is written without an event.
        String basis = EmptyUtil.isNoEmpty(productFactory.getString("basis")) ? productFactory.getString("basis")
                : BasisEnum.Actual_360.getValue();
        // 计息基础
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "basis", basis);
        // 是否现金收益，是，则redeemway=金额赎回；反之，redeemway 为份额赎回
        String profitType = productFactory.getString("profittype");
        // A profittype of cash selects amount redemption, and any other value, empty included,
        // selects copies. setValue fires redeemWayChgEvt, which reconfigures the fields and calls
        // initRevenueView again with the new way.
        String redeemWay = StringUtils.equals(profitType, "cash")
                ? "amount_redeem"
                : "copies_redeem";
        this.getModel().setValue("redeemway", redeemWay);
    }

    /**
     * The order matters: the format check runs first, so the expiry date and planned amount are
     * computed from a valid term.
     */
    private void termChgEvt(String oldValue) {
        // 检查文本格式
        this.checkTermIsRight(oldValue);
        // 计算到期日
        this.calExpireDate();
        // 计算预期到期收益
        this.callPlanAmount();
    }

    /**
     * 根据理财申请带出币种，并清空账户信息
     */
    private void finapplyChgEvt() {
        // 收款账户清空
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "finaccountf7", 0);
        // The currency follows the chosen application and is reset to 0 when the application is
        // removed.
        DynamicObject finapply = (DynamicObject) this.getModel().getValue("finapply");
        if (EmptyUtil.isEmpty(finapply)) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "currency", 0);
        } else {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "currency",
                    finapply.getDynamicObject("currency").getPkValue());
        }
        // The account was already cleared without an event above; this event-firing clear runs the
        // finaccountf7 case, which blanks the finaccount text. settleaccount is cleared too
        // because its lookup filter depends on the application's org.
        this.getModel().setValue("finaccountf7", null);
        this.getModel().setValue("settleaccount", null);
    }

    private void callPlanAmount() {
        // Runs only on forms whose model has an applytype property; on other forms no planned
        // amount is written.
        if (this.getModel().getProperty("applytype") != null) {
            String applyType = (String) this.getModel().getValue("applytype");
            // Redemption applications use calPlanAmountByRedemption and every other apply type
            // uses calPlanAmount, both reading the model through a ModelAgent. The result is
            // written without an event.
            if (FinApplyTypeEnum.REDEEM.getValue().equals(applyType)) {
                BigDecimal planAmount = RedeemBillHelper.calPlanAmountByRedemption(new ModelAgent(this.getModel()));
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "planamount", planAmount);
            } else {
                BigDecimal planAmount = RedeemBillHelper.calPlanAmount(new ModelAgent(this.getModel()));
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "planamount", planAmount);
            }
        }
    }

    /**
     * An empty interest date returns at once. Each out-of-range check restores oldValue without an
     * event and shows an error.
     */
    private void intDateChgEvt(Date oldValue) {
        // 判断起息日不能小于开始日期
        Date intDate = (Date) this.getModel().getValue("intdate");
        if (EmptyUtil.isEmpty(intDate)) {
            // 如果为空直接跳出,不计算其他
            return;
        }
        // 起息日不能小于理财开始日
        Date valueDate = (Date) this.getModel().getValue("valuedate");
        if (EmptyUtil.isNoEmpty(valueDate) && intDate.before(valueDate)) {
            intDate = oldValue;
            this.getView().showErrorNotification(
                    ResManager.loadKDString("起息日不能小于理财开始日。", "FinSchemeInfoEdit_0", "tmc-cim-formplugin", new Object[] {}));
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "intdate", intDate);
        }
        // 起息日不能大于到期日
        Date expireDate = (Date) this.getModel().getValue("expiredate");
        // This check tests the value that may already have been restored, and the isNoEmpty guard
        // covers an oldValue of null. Example: start 1 Mar, expiry 31 Mar, old 5 Mar, new 2 Apr
        // passes the first check, fails this one, and returns to 5 Mar.
        if (EmptyUtil.isNoEmpty(expireDate) && EmptyUtil.isNoEmpty(intDate) && intDate.after(expireDate)) {
            intDate = oldValue;
            this.getView().showErrorNotification(
                    ResManager.loadKDString("起息日不能大于理财到期日。", "FinSchemeInfoEdit_4", "tmc-cim-formplugin", new Object[] {}));
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "intdate", intDate);
        }
        // 预期收益金额
        this.callPlanAmount();
    }

    private void initViewModel() {
        String entityName = this.getModel().getDataEntity().getDynamicObjectType().getName();
        // finapply is required only on cim_finscheme, the same entity for which beforeF7Select
        // takes the account org from the application.
        if (StringUtils.equals(entityName, "cim_finscheme")) {
            TmcViewInputHelper.registerMustInput(this.getView(), "finapply");
        }
    }

    /**
     * Copies product attributes onto the bill and locks each copied field when the product
     * supplies a value, leaving it editable when the product's value is empty.
     */
    private void setColumnValueByProduct() {
        DynamicObject product = (DynamicObject) this.getModel().getValue("product");
        // Clearing the product re-enables the four fields but keeps their current values.
        if (EmptyUtil.isEmpty(product)) {
            this.setColumnEnableWhenProductNull(
                    Arrays.asList("revenuetype", "planrevenue", "floatplanrevenue", "redeemway"));
            return;
        }
        this.getModel().setValue("productno", product.getString("number"));
        String entityName = this.getModel().getDataEntityType().getName();
        // The scheme stores the product name in name, and other entities store it in productname.
        if ("cim_finscheme".equals(entityName)) {
            this.getModel().setValue("name", product.getString("name"));
        } else {
            this.getModel().setValue("productname", product.getString("name"));
        }
        this.getModel().setValue("currency", product.getDynamicObject("currency"));

        this.getModel().setValue("revenuetype", product.getString("revenuetype"));
        this.setColumnEnableByProduct(product, "revenuetype", "revenuetype");

        this.getModel().setValue("planrevenue", FinSubscribeHelper.dealPlanRevenue(product.getString("planrevenue")));
        this.setColumnEnableByProduct(product, "planrevenue", "planrevenue");

        this.getModel().setValue("floatplanrevenue", product.getBigDecimal("floatplanrevenue"));
        this.setColumnEnableByProduct(product, "floatplanrevenue", "floatplanrevenue");

        // buyway is copied into redeemway only when it equals one of the two redemption values,
        // which fires redeemWayChgEvt. The lock below depends only on buyway being non-empty.
        String buyway = product.getString("buyway");
        if (StringUtils.equals(RedeemWayEnum.amount_redeem.getValue(), buyway)
                || StringUtils.equals(RedeemWayEnum.copies_redeem.getValue(), buyway)) {
            this.getModel().setValue("redeemway", buyway);
        }
        this.setColumnEnableByProduct(product, "buyway", "redeemway");
    }

    private void setColumnEnableWhenProductNull(List<String> feilds) {
        // Makes every listed field editable, using each field key exactly as given.
        feilds.stream().forEach(r -> this.getView().setEnable(Boolean.TRUE, r));
    }

    private void setColumnEnableByProduct(DynamicObject product, String productField, String applyField) {
        if (EmptyUtil.isEmpty(product)) {
            this.getView().setEnable(Boolean.TRUE, applyField);
            return;
        }
        // applyField is editable exactly when the product's productField is empty; for example a
        // product with planrevenue filled locks planrevenue.
        this.getView().setEnable(Boolean.valueOf(EmptyUtil.isEmpty(product.get(productField))), applyField);
    }

    /**
     * 校验赎回日期不能早于理财开始日
     */
    private boolean checkRedemptionDate() {
        Date redemptionDate = (Date) this.getModel().getValue("redemptiondate");
        Date valueDate = (Date) this.getModel().getValue("valuedate");
        // A redemption date on the start date is accepted; an earlier one shows a tip and is
        // cleared without an event.
        if (EmptyUtil.isNoEmpty(redemptionDate) && EmptyUtil.isNoEmpty(valueDate) && valueDate.after(redemptionDate)) {
            this.getView().showTipNotification(ResManager.loadKDString("赎回日期必须大于等于理财开始日。","FinApplySchemeBillEdit_4",
                    "tmc-cim-formplugin",new Object[]{}));
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "redemptiondate", null);
            return false;
        }
        return true;
    }

}
