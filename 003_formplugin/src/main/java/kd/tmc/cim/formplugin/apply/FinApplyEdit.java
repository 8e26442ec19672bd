/*
 * Drives the edit page of a financial product apply bill, which either redeems an existing
 * subscription or requests a purchase, possibly by inquiry with several candidate schemes. It
 * filters three basedata pickers, and on each field change it copies data or recalculates amounts.
 * It also switches which panels are shown and which fields are required. Choosing a subscription
 * copies its product, account and remaining balance into the bill. Inquiry mode turns the saved
 * "entry" scheme rows into "s_entry" cards, each holding one nested "c_entry" row. All state lives
 * in the form model, so value writes here can fire propertyChanged again, and some writes use the
 * helper that suppresses that event.
 */
package kd.tmc.cim.formplugin.apply;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.FinApplyTypeEnum;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.cim.common.helper.FinSubscribeHelper;
import kd.tmc.cim.common.helper.RedeemBillHelper;
import kd.tmc.cim.common.helper.SuperMarketHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 理财申请赎回单编辑界面插件
 */
public class FinApplyEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * 注册监听
     *
     * @param e 事件对象
     */
    @Override
    public void registerListener(EventObject e) {
        // The base registration runs first, then this plugin becomes the F7 listener of three
        // basedata fields, so beforeF7Select must tell them apart by field name.
        super.registerListener(e);
        BasedataEdit finSubscribe = this.getControl("finsubscribe");
        finSubscribe.addBeforeF7SelectListener(this);
        BasedataEdit product = this.getControl("product");
        product.addBeforeF7SelectListener(this);
        BasedataEdit cproduct = this.getControl("c_product");
        cproduct.addBeforeF7SelectListener(this);
    }

    /**
     * 基础资料F7设置过滤
     *
     * @param evt 参数
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only these three field names get a filter; any other picker that reaches this listener
        // opens unfiltered.
        String fieldName = evt.getProperty().getName();
        if ("finsubscribe".equals(fieldName)) {
            setFinSubscribeFilter(evt);
        } else if ("product".equals(fieldName)) {
            // The header product list is narrowed by the header financial institution, while the
            // card product below uses the card's own institution field.
            DynamicObject finOrg = (DynamicObject) this.getModel().getValue("finorginfo");
            FinSubscribeHelper.setProductFilter(evt, finOrg);
        } else if ("c_product".equals(fieldName)) {
            DynamicObject finOrg = (DynamicObject) this.getModel().getValue("c_finorginfo");
            FinSubscribeHelper.setProductFilter(evt, finOrg);
        }
    }

    /**
     * 新建数据后事件
     *
     * @param e 参数
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The currency comes from the organisation first and the product from the page parameter
        // second; productChgEvt then runs even when no product was set, so product-dependent
        // fields are always initialised.
        this.initCurrency();
        this.setProduct();
        FinSubscribeHelper.productChgEvt(this.getModel());
    }

    /**
     * 页面加载后事件
     *
     * @param e 事件参数
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Panel visibility depends on bill status, and required-field marks are view state that is
        // not saved, so both are rebuilt on every bind.
        this.showSchemeSelectView();
        this.setMustInputProps();
        boolean inQuiry = (Boolean) this.getModel().getValue("inquiry");
        if (!inQuiry) {
            // The amount tips are added only outside inquiry mode, because an inquiry bill has no
            // single product to describe.
            SuperMarketHelper.addAmountTips(this.getView(), this.getModel());
        }
    }

    /**
     * 复制事件
     *
     * @param e 复制参数
     */
    @Override
    public void afterCopyData(EventObject e) {
        // A copy starts with no scheme rows, so the new bill holds no links to the source bill's
        // schemes; product fields are then derived again.
        super.afterCopyData(e);
        //移除理财组合
        this.getModel().deleteEntryData("entry");
        FinSubscribeHelper.productChgEvt(this.getModel());
    }

    /**
     * 操作前事件
     *
     * @param args 参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("submit".equals(operateKey) || "save".equals(operateKey)) {
            //添加保存参数用来区分来自卡片组合操作
            operate.getOption().setVariableValue("param_save_bycard", "true");

            // Only submit in inquiry mode needs at least one scheme card, so save still lets an
            // inquiry draft through with none.
            boolean inquiry = (Boolean) this.getModel().getValue("inquiry");
            //如果是询价，提交时校验过来的理财方案不能为空
            if (inquiry && "submit".equals(operateKey)
                    && CollectionUtils.isEmpty(this.getModel().getEntryEntity("s_entry"))) {
                // Cancelling the operation stops both the submit and its server-side steps; the
                // tip explains what is missing.
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请填写理财方案信息。",
                        "FinApplyEdit_0",
                        "tmc-cim-formplugin", new Object[0]));

            }
        }
    }

    /**
     * 属性值改变事件
     *
     * @param args 属性值参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String fieldName = args.getProperty().getName();
        // Some cases chain handlers. Changing copies first validates them and then recalculates
        // the amount, and changing the apply type recalculates the planned amount, which only acts
        // for redemptions.
        switch (fieldName) {
            case "inquiry":
                this.setCurrencyEnable();
                this.inQuiryChgEvt();
                break;
            case "finsubscribe":
                this.finSubscribeChgEvt();
                break;
            case "redemptioncopies":
                this.checkCopies();
                this.calAmount();
                break;
            case "redemptioniopv":
                this.calAmount();
                break;
            case "applytype":
                this.applyTypeChgEvt();
                this.callPlanAmount();
                break;
            case "isrenewal":
                this.checkCanIsRenewal();
                break;
            case "product":
                FinSubscribeHelper.productChgEvt(this.getModel());
                SuperMarketHelper.addAmountTips(this.getView(), this.getModel());
                break;
            case "c_product":
                this.cardProductChgEvt();
                break;
            case "redemptionamount":
            case "redemptiondate":
                this.callPlanAmount();
                break;
            default:
        }
    }

    /**
     * The card's fields live in row 0 of the nested "c_entry" under the currently selected
     * "s_entry" card, so each write passes row 0 and the parent index.
     */
    private void cardProductChgEvt() {
        int parentIndex = this.getModel().getEntryCurrentRowIndex("s_entry");
        DynamicObject product = (DynamicObject) this.getModel().getValue("c_product", 0, parentIndex);
        //未选择产品时币别可编辑
        if (EmptyUtil.isEmpty(product)) {
            // With the product cleared, the currency is unlocked and the card's other fields keep
            // their previous values.
            this.getView().setEnable(Boolean.TRUE, new String[]{"currency"});
            return;
        }
        this.getModel().setValue("c_productno", product.getString("number"), 0, parentIndex);
        this.getModel().setValue("c_name", product.getString("name"), 0, parentIndex);
        //币别带出单据后不可编辑
        this.getModel().setValue("currency", product.getDynamicObject("currency"));
        this.getView().setEnable(Boolean.FALSE, new String[]{"currency"});
        this.getModel().setValue("c_revenuetype", product.getString("revenuetype"), 0, parentIndex);
        String planRevenueStr = product.getString("planrevenue");
        this.getModel().setValue("c_planrevenue", FinSubscribeHelper.dealPlanRevenue(planRevenueStr), 0, parentIndex);
        this.getModel().setValue("c_floatplanrevenue", product.getBigDecimal("floatplanrevenue"), 0, parentIndex);
        String buyway = product.getString("buyway");
        // The purchase way is copied only when it matches one of the two redeem ways, so any other
        // value leaves "c_redeemway" as it was.
        if (StringUtils.equals(RedeemWayEnum.amount_redeem.getValue(), buyway)
                || StringUtils.equals(RedeemWayEnum.copies_redeem.getValue(), buyway)) {
            this.getModel().setValue("c_redeemway", buyway, 0, parentIndex);
        }
    }

    /**
     * 操作执行后事件
     *
     * @param args 事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (Arrays.asList("submit", "unsubmit", "unaudit").contains(args.getOperateKey()) &&
                args.getOperationResult().isSuccess()) {
            // The view is reloaded only after a successful submit, unsubmit or unaudit. Reloading
            // leaves the model flagged as changed, and without the reset below the page would
            // treat the bill as having unsaved edits.
            this.getView().updateView();
            // 刷新后重置数据变更标识
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * 初始化币种
     */
    private void initCurrency() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (EmptyUtil.isEmpty(org)) {
            return;
        }
        // The organisation's base currency is looked up by id; with no organisation or no currency
        // found, the currency field is left untouched.
        DynamicObject currency = TmcBusinessBaseHelper.getBaseCurrency(org.getLong("id"));
        if (EmptyUtil.isNoEmpty(currency)) {
            this.getModel().setValue("currency", currency.getPkValue());
        }
    }

    /**
     * 展示理财方案面板
     */
    private void showSchemeSelectView() {
        String billstatus = (String) this.getModel().getValue("billstatus");
        // Only a bill in the SAVE status goes through inQuiryChgEvt, which can rebuild the scheme
        // cards; every other status just shows the fixed panels.
        if (StringUtils.equals(billstatus, BillStatusEnum.SAVE.getValue())) {
            //暂存默认展示
            this.inQuiryChgEvt();
        } else {
            boolean inQuiry = (Boolean) this.getModel().getValue("inquiry");
            //非暂存状态隐藏方案面板
            this.getView().setVisible(false, "fs_schemeinfo");
            // Outside the SAVE status, the product panel shows for normal bills and the "advconap"
            // panel shows for inquiry bills.
            this.getView().setVisible(!inQuiry, "productinfo");
            this.getView().setVisible(inQuiry, "advconap");
            if (StringUtils.equals(billstatus, BillStatusEnum.SUBMIT.getValue())) {
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                // A submitted bill keeps its scheme rows editable only when the page was opened
                // with a SCENE or fromselect parameter, and the save-scheme button appears only
                // with fromselect.
                this.getView().setEnable(EmptyUtil.isNoEmpty(customParams.get("SCENE"))
                        || EmptyUtil.isNoEmpty(customParams.get("fromselect")), "entry");
                this.getView().setVisible(EmptyUtil.isNoEmpty(customParams.get("fromselect")), "bar_savescheme");

            }
        }
    }

    /**
     * 询价切换事件
     */
    private void inQuiryChgEvt() {
        boolean inQuiry = (Boolean) this.getModel().getValue("inquiry");
        // In inquiry mode the account picker is not required and the cards are built from saved
        // scheme rows. Leaving inquiry deletes every card and resets the pattern text without
        // marking the bill as changed.
        if (inQuiry) {
            // 理财账户F7取消必录
            TmcViewInputHelper.registerMustInput(this.getView(), false, "finaccountf7");
            this.loadSchemeCardInfo();
        } else {
            // 删除方案卡片组合
            this.getModel().deleteEntryData("s_entry");
            // 重置赎回模式文本
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),
                    "redeempatternstr", "T +");
        }
        // After either branch the "advconap" panel is hidden and the product and scheme panels
        // swap visibility.
        this.getView().setVisible(false, "advconap");
        this.getView().setVisible(!inQuiry, "productinfo");
        //询价模式
        this.getView().setVisible(inQuiry, "fs_schemeinfo");
        //非询价时产品信息必录
        TmcViewInputHelper.registerMustInput(this.getView(), !inQuiry, "productno",
                "investvarieties", "finorginfo", "valuedate", "risklevel", "redeempatternstr", "redeemway",
                "basis", "redeempattern", "bonusway", "redeempattern", "finaccount", "productname",
                "amount", "revenuetype");
    }

    /**
     * 判断能否设置理财续期标识
     */
    private void checkCanIsRenewal() {
        boolean isRenewal = (Boolean) this.getModel().getValue("isrenewal");
        // The checks run only when renewal is switched on. Each failed check sets the flag back to
        // false, which fires this handler again but stops at this test.
        if (isRenewal) {
            //申赎单是否录入
            if (!TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "finsubscribe")) {
                this.getModel().setValue("isrenewal", false);
                return;
            }
            //申购单存在到期日
            DynamicObject finSubscribe = (DynamicObject) this.getModel().getValue("finsubscribe");
            // The subscription must have an expiry date before renewal is allowed.
            Date expireDate = finSubscribe.getDate("expiredate");
            if (EmptyUtil.isEmpty(expireDate)) {
                this.getView().showTipNotification(ResManager.loadKDString("申购单的到期日为空时，不允许打开“理财续期”。",
                        "RedeemBillEdit_3",
                        "tmc-cim-formplugin", new Object[0]));
                this.getModel().setValue("isrenewal", false);
                return;
            }
            //最后一次赎回，需要金额一致，份数一致
            String redeemWay = (String) this.getModel().getValue("redeemway");
            if (RedeemWayEnum.amount_redeem.getValue().equals(redeemWay)) {
                BigDecimal surplusAmount = finSubscribe.getBigDecimal("surplusamount");
                BigDecimal redemptionAmount = (BigDecimal) this.getModel().getValue("redemptionamount");
                // For amount redemption, renewal is refused while any balance would remain. For
                // example, a remaining 1000 with a redemption of 600 leaves 400 and is refused,
                // and a redemption of 1000 leaves 0 and is accepted.
                if (BigDecimal.ZERO.compareTo(surplusAmount.subtract(redemptionAmount)) < 0) {
                    this.getModel().setValue("isrenewal", Boolean.FALSE);
                    this.getView().showTipNotification(ResManager.loadKDString("请在最后一次赎回时开启理财续期。",
                            "RedeemBillEdit_4",
                            "tmc-cim-formplugin", new Object[0]));
                    return;
                }
            } else {
                //最后一次赎回，需要金额一致，份数一致
                BigDecimal surplusCopies = finSubscribe.getBigDecimal("surpluscopies");
                BigDecimal copies = (BigDecimal) this.getModel().getValue("redemptioncopies");
                // Any redeem way other than amount is checked by copies. For example, 10 remaining
                // copies against 8 redeemed is refused, and 10 against 10 is accepted.
                if (surplusCopies.compareTo(copies) > 0) {
                    this.getModel().setValue("isrenewal", Boolean.FALSE);
                    this.getView().showTipNotification(ResManager.loadKDString("请在最后一次赎回时开启理财续期。",
                            "RedeemBillEdit_4",
                            "tmc-cim-formplugin", new Object[0]));
                    return;
                }
            }
        }
    }

    /**
     * 申请类型切换
     */
    private void applyTypeChgEvt() {
        String applyType = (String) this.getModel().getValue("applytype");
        // The map holds only the "text" key used to rename the product panel.
        Map<String, Object> props = new HashMap<>(1);
        //赎回
        if (FinApplyTypeEnum.REDEEM.getValue().equals(applyType)) {
            // A redemption cannot be an inquiry. Writing false raises the inquiry change handlers
            // whenever the value actually changes.
            this.getModel().setValue("inquiry", false);
            //申请信息必录
            TmcViewInputHelper.registerMustInput(this.getView(), true, "finsubscribe",
                    "redemptionamount", "redemptiondate");
            //申赎信息
            props.put("text", new LocaleString(ResManager.loadKDString("理财申购信息", "FinApplyEdit_2",
                    "tmc-cim-formplugin", new Object[0])));
        } else {
            TmcViewInputHelper.registerMustInput(this.getView(), false, "finsubscribe",
                    "redemptionamount", "redemptiondate", "redemptioncopies", "redemptioniopv");
            // Clearing the subscription raises its own change event, whose handler also forces
            // inquiry off, and clearing the remark drops the generated redemption text.
            this.getModel().setValue("finsubscribe", null);
            this.getModel().setValue("remark", null);
            //理财方案
            props.put("text", new LocaleString(ResManager.loadKDString("理财方案信息", "FinApplyEdit_3",
                    "tmc-cim-formplugin", new Object[0])));
        }
        // The panel caption is changed at runtime to match the apply type.
        this.getView().updateControlMetadata("productinfo", props);
    }

    /**
     * 理财申购信息变化事件
     */
    private void finSubscribeChgEvt() {
        // Inquiry is forced off before anything else. If the subscription is cleared, the fields
        // copied earlier keep their values.
        this.getModel().setValue("inquiry", false);
        DynamicObject finSubscribe = (DynamicObject) this.getModel().getValue("finsubscribe");
        if (EmptyUtil.isNoEmpty(finSubscribe)) {
            //申赎信息
            this.getModel().setValue("currency", finSubscribe.get("currency"));
            this.getModel().setValue("redeemway", finSubscribe.get("redeemway"));
            String redeemWay = finSubscribe.getString("redeemway");
            if (RedeemWayEnum.amount_redeem.getValue().equals(redeemWay)) {
                // For amount redemption the whole remaining amount is proposed, and only amount
                // and date are required.
                this.getModel().setValue("redemptionamount", finSubscribe.get("surplusamount"));
                //注册必录
                TmcViewInputHelper.registerMustInput(this.getView(), false, "redemptioncopies", "redemptioniopv");
                TmcViewInputHelper.registerMustInput(this.getView(), true, "redemptionamount", "redemptiondate");
            } else if (RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)) {
                // For copies redemption the remaining copies and the subscription's net value are
                // proposed, and the amount is derived from them by calAmount.
                this.getModel().setValue("redemptioncopies", finSubscribe.get("surpluscopies"));
                this.getModel().setValue("redemptioniopv", finSubscribe.get("iopv"));
                //计算赎回金额
                this.calAmount();
                //收益方式撤销必录
                TmcViewInputHelper.registerMustInput(this.getView(), false, "revenuetype");
                TmcViewInputHelper.registerMustInput(this.getView(), true, "redemptionamount",
                        "redemptiondate", "redemptioncopies", "redemptioniopv");
            }
            // The remark is built from a localized format with the subscription number in place of
            // %s.
            this.getModel().setValue("remark", String.format(ResManager.loadKDString("【%s】赎回申请",
                    "FinApplyEdit_1",
                    "tmc-cim-formplugin", new Object[0]), finSubscribe.get("number")));
            //赎回信息
            this.getModel().setValue("productno", finSubscribe.get("productno"));
            this.getModel().setValue("productname", finSubscribe.get("name"));
            this.getModel().setValue("investvarieties", finSubscribe.get("investvarieties"));
            this.getModel().setValue("productfactory", finSubscribe.get("productfactory"));
            this.getModel().setValue("finorginfo", finSubscribe.get("finorginfo"));
            this.getModel().setValue("finaccount", finSubscribe.get("finaccount"));
            // Fields written through setValWithoutPropChgEvt skip their change handlers. For
            // "product" this keeps productChgEvt and the amount tips from overwriting the values
            // copied from the subscription.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                    "finaccountf7", finSubscribe.get("finaccountf7"));
            this.getModel().setValue("settleaccount", finSubscribe.get("settleaccount"));
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                    "valuedate", finSubscribe.get("valuedate"));
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                    "expiredate", finSubscribe.get("expiredate"));
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                    "term", finSubscribe.get("term"));
            this.getModel().setValue("amount", finSubscribe.get("amount"));
            this.getModel().setValue("buycopies", finSubscribe.get("buycopies"));
            this.getModel().setValue("iopv", finSubscribe.get("iopv"));
            this.getModel().setValue("revenuetype", finSubscribe.get("revenuetype"));
            this.getModel().setValue("planrevenue", finSubscribe.get("planrevenue"));
            this.getModel().setValue("floatplanrevenue", finSubscribe.get("floatplanrevenue"));
            this.getModel().setValue("basis", finSubscribe.get("basis"));
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                    "intdate", finSubscribe.get("intdate"));
            this.getModel().setValue("redeempattern", finSubscribe.get("redeempattern"));
            this.getModel().setValue("bonusway", finSubscribe.get("bonusway"));
            this.getModel().setValue("revenueproject", finSubscribe.get("revenueproject"));
            this.getModel().setValue("risklevel", finSubscribe.get("risklevel"));
            this.getModel().setValue("explain", finSubscribe.get("explain"));
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                    "product", finSubscribe.getDynamicObject("product"));
            // The planned amount is computed once more after every field is filled. Earlier writes
            // such as the redemption amount may have triggered it before the date and rates were
            // present.
            this.callPlanAmount();
        }
    }

    /**
     * 设置必录的字段
     */
    private void setMustInputProps() {
        DynamicObject finSubscribe = (DynamicObject) this.getModel().getValue("finsubscribe");
        // This repeats the required-field marks that finSubscribeChgEvt sets, because a bill
        // opened from storage never raises that change event.
        if (EmptyUtil.isNoEmpty(finSubscribe)) {
            String redeemWay = finSubscribe.getString("redeemway");
            if (RedeemWayEnum.amount_redeem.getValue().equals(redeemWay)) {
                //注册必录
                TmcViewInputHelper.registerMustInput(this.getView(), false, "redemptioncopies", "redemptioniopv");
                TmcViewInputHelper.registerMustInput(this.getView(), true, "redemptionamount", "redemptiondate");
            } else if (RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)) {
                //收益方式撤销必录
                TmcViewInputHelper.registerMustInput(this.getView(), false, "revenuetype");
                TmcViewInputHelper.registerMustInput(this.getView(), true, "redemptionamount",
                        "redemptiondate", "redemptioncopies", "redemptioniopv");
            }
        }
    }

    /**
     * 判断赎回份数
     */
    private void checkCopies() {
        String redeemWay = (String) this.getModel().getValue("redeemway");
        DynamicObject finBillNoF7 = (DynamicObject) this.getModel().getValue("finsubscribe");
        if (EmptyUtil.isEmpty(finBillNoF7)) {
            return;
        }
        // The copies check applies only to copies redemption with a subscription chosen. Anything
        // more than the remaining copies is refused.
        if (RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)) {
            BigDecimal copies = (BigDecimal) this.getModel().getValue("redemptioncopies");
            BigDecimal surplusCopies = finBillNoF7.getBigDecimal("surpluscopies");
            if (copies.compareTo(surplusCopies) > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("赎回份数不允许超过理财剩余份数，请重新输入。",
                        "RedeemBillEdit_1",
                        "tmc-cim-formplugin", new Object[0]));
                // The copies value is reset to 0 without an event, and the caller's calAmount then
                // gives an amount of 0. For example, with 100 copies remaining, entering 120
                // results in 0 copies and an amount of 0.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                        "redemptioncopies", 0);
            }
        }
    }

    /**
     * 计算赎回金额
     */
    private void calAmount() {
        String redeemWay = (String) this.getModel().getValue("redeemway");
        if (RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)) {
            BigDecimal buyCopies = (BigDecimal) this.getModel().getValue("redemptioncopies");
            BigDecimal iopv = (BigDecimal) this.getModel().getValue("redemptioniopv");
            // The amount is net value times copies, for example 1.25 × 800 = 1000.00. Writing it
            // raises the redemptionamount change, which recomputes the planned amount.
            BigDecimal amount = iopv.multiply(buyCopies);
            this.getModel().setValue("redemptionamount", amount);
            this.getView().updateView("redemptionamount");
        }
    }

    /**
     * 加载理财方案卡片信息
     */
    private void loadSchemeCardInfo() {
        // A new bill has no saved scheme rows, so no cards are built for it.
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
            return;
        }
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
        List<Long> schemeIds = (List<Long>) entrys.stream().map(v -> v.getLong("e_schemeid")).collect(Collectors.toList());
        // The first card is selected so that card-level handlers, which read the current "s_entry"
        // row index, have a row to work on.
        if (!CollectionUtils.isEmpty(schemeIds)) {
            this.createSchemeCard(schemeIds);
            if (this.getModel().getEntryRowCount("s_entry") > 0) {
                ((CardEntry) this.getControl("s_entry")).selectCard(0);
            }
        }
    }

    /**
     * 构造卡片组合数据
     *
     * @param schemeIds 理财方案id集合
     */
    private void createSchemeCard(List<Long> schemeIds) {
        //查询出理财方案
        DynamicObjectCollection finSchemeIds = QueryServiceHelper.query("cim_finscheme", "id",
                new QFilter[]{new QFilter("id", "in", schemeIds)});
        // The ids are queried first and then full objects are loaded, so a scheme id with no
        // record is dropped and its row is skipped below.
        DynamicObject[] finSchemes = TmcDataServiceHelper.load(
                finSchemeIds.stream().map(d -> d.get("id")).toArray(),
                EntityMetadataCache.getDataEntityType("cim_finscheme"));
        //申请方案分录
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");
        //缓存方案卡片组合
        DynamicObjectCollection cardEntrys = this.getModel().getEntryEntity("s_entry");
        // The cards are cleared and rebuilt, so switching inquiry on repeatedly never duplicates
        // them.
        cardEntrys.clear();
        // Schemes are keyed by primary key so that each "entry" row can find its scheme. Cards
        // follow the order of the "entry" rows, and a scheme referenced twice gets two cards.
        Map<Object, DynamicObject> dataMap = Arrays.stream(finSchemes).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        for (DynamicObject row : entry) {
            DynamicObject finScheme = dataMap.get(row.get("e_schemeid"));
            if (EmptyUtil.isEmpty(finScheme)) {
                continue;
            }
            DynamicObject cardEntry = cardEntrys.addNew();
            cardEntry.set("s_productno", finScheme.getString("productno"));
            cardEntry.set("s_name", finScheme.getString("name"));
            cardEntry.set("s_finorginfo", finScheme.getDynamicObject("finorginfo"));
            cardEntry.set("s_amount", finScheme.getBigDecimal("amount"));
            cardEntry.set("s_planamount", finScheme.getBigDecimal("planamount"));
            cardEntry.set("selecttag", row.getBoolean("e_isselect"));
            cardEntry.set("s_schemeid", finScheme.getPkValue());
            cardEntry.set("s_number", finScheme.getString("number"));
            // Every card takes the bill's current header currency rather than a currency from the
            // scheme.
            cardEntry.set("s_currency", this.getModel().getValue("currency"));
            DynamicObjectCollection schemeEntry = cardEntry.getDynamicObjectCollection("c_entry");
            //单条关联方案卡片
            DynamicObject newScheme = schemeEntry.addNew();
            DataEntityPropertyCollection properties = newScheme.getDynamicObjectType().getProperties();
            for (IDataEntityProperty prop : properties) {
                String propName = prop.getName();
                // Each nested property whose name starts with "c_" is filled from the scheme field
                // with that text removed, for example "c_amount" from "amount". "c_explain" and
                // "c_schemeid" are the exceptions and come from "comment" and "id".
                if (propName.startsWith("c_")) {
                    if (StringUtils.equals("c_explain", propName)) {
                        newScheme.set(propName, finScheme.get("comment"));
                        continue;
                    }
                    if (StringUtils.equals("c_schemeid", propName)) {
                        newScheme.set(propName, finScheme.getLong("id"));
                        continue;
                    }
                    newScheme.set(propName, finScheme.get(propName.replace("c_", "")));
                }
            }
        }
        // Building cards only presents existing data, so the changed flag is reset to keep the
        // bill from looking modified after loading.
        this.getModel().setDataChanged(false);
        this.getView().updateView("s_entry");
    }

    /**
     * 设置申购单过滤
     *
     * @param evt 参数
     */
    private void setFinSubscribeFilter(BeforeF7SelectEvent evt) {
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        //过滤单据所选的组织
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (EmptyUtil.isNoEmpty(org)) {
            // When an organisation is set, the picker is limited to subscriptions of that
            // organisation.
            QFilter qFilter = new QFilter("org", "=", org.getPkValue());
            listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
        //过滤有权限的组织
        String appId = this.getView().getFormShowParameter().getAppId();
        // The ids come from a lookup by current user, app, this bill's entity name and the fixed
        // permission item string. The filter below is added to the organisation filter and applies
        // even when no organisation is set.
        List<Long> orgIdCollection = TmcOrgDataHelper.getAuthorizedBankOrgId(
                RequestContext.get().getCurrUserId(), appId, this.getModel().getDataEntityType().getName(),
                "47150e89000000ac");
        QFilter qFilter = new QFilter("org.id", "in", orgIdCollection.toArray());
        listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
    }

    /**
     * 币别可编辑设置
     */
    private void setCurrencyEnable() {
        boolean notEnable = (Boolean) this.getModel().getValue("inquiry");
        // Outside inquiry mode the currency is unlocked. In inquiry mode the product is cleared
        // instead, which raises the product change handlers, and the currency lock is left as it
        // was.
        if (!notEnable) {
            this.getView().setEnable(!notEnable, "currency");
        } else {
            this.getModel().setValue("product", null);
        }
    }

    /**
     * 根据超市产品参数默认带出产品
     */
    private void setProduct() {
        Map<String, Object> paraMap = this.getView().getFormShowParameter().getCustomParams();
        Object supermarketId = paraMap.get("supermarketid");
        // The "supermarketid" page parameter is used as the product's primary key; without it the
        // product stays empty.
        if (EmptyUtil.isEmpty(supermarketId)) {
            return;
        }
        // This write raises the product change event, and afterCreateNewData then runs
        // productChgEvt once more.
        this.getModel().setValue("product", supermarketId);
    }

    /**
     * 计算预估赎回收益
     */
    private void callPlanAmount() {
        String applyType = (String) this.getModel().getValue("applytype");
        //赎回时处理
        if (FinApplyTypeEnum.REDEEM.getValue().equals(applyType)) {
            ModelAgent modelAgent = new ModelAgent(this.getModel());
            BigDecimal planAmount = RedeemBillHelper.calPlanAmountByRedemption(modelAgent);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                    "planamount", planAmount);
        }
    }
}
