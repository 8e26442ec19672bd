/*
 * Edit plugin for agreement deposit registration that fills the form from either an interest
 * object or an earlier application, and keeps the agreement dates in order. The F7 pickers for
 * bank account, interest object and application get filters before they open, and the bank account
 * picker needs an applying organisation first. Picking an interest object pulls in the
 * organisation, bank, account, currency, amount, and a rate built from a reference rate plus a
 * spread. Picking an application copies its values without data-change handling. A posted date is
 * rejected when the end date would not fall after the start date, and amount and rate are marked
 * mandatory after data binding.
 */
package kd.tmc.cim.formplugin.deposit;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.cim.formplugin.common.AgreeDepositHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.helper.MarketDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 协定存款登记编辑插件
 */
public class AgreeDepositEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Without these registrations, beforeF7Select is never called for the three fields.
        BasedataEdit bankAcct = this.getControl("bankacct");
        bankAcct.addBeforeF7SelectListener(this);
        BasedataEdit intObj = this.getControl("intobj");
        intObj.addBeforeF7SelectListener(this);
        BasedataEdit apply = this.getControl("apply");
        apply.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String field = evt.getProperty().getName();
        switch (field) {
            case "bankacct":
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                // The bank account filter depends on the organisation, so the picker is cancelled
                // until one is chosen.
                if (EmptyUtil.isEmpty(org)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择申请组织。", "AgreeDepositEdit_2", "tmc-cim-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                AgreeDepositHelper.setBankAcctF7Filter(evt, org);
                break;
            case "intobj":
                AgreeDepositHelper.setIntObjF7Filter(evt);
                break;
            case "apply":
                setApplyF7Filter(evt);
                break;
            default:// 无需处理
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // amount and rate are registered as must-input on every data bind.
        TmcViewInputHelper.registerMustInput(this.getView(), true, new String[] { "amount", "rate" });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String field = e.getProperty().getName();

        switch (field) {
            case "intobj":// 算头下默认带出值
                setValueByIntObj();
                break;
            case "bankacct":// 算头下默认带出值
                AgreeDepositHelper.setCurrencyByBankAcct(this.getModel());
                break;
            case "depositorg":// 清空金融机构信息
                AgreeDepositHelper.setBankColumnNull(e, this.getModel());
                break;
            case "apply":
                setValueByApply();
                break;
            default:// 无需处理
                break;
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Object value = e.getValue();
        Control source = (Control)e.getSource();
        String field = source.getKey();

        // The posted value is parsed as "yyyy-MM-dd" and compared with the stored start date. The
        // same day counts as invalid, so the end date must be at least one day later.
        if (StringUtils.equals("enddate", field)) {
            Date startDate = (Date) this.getModel().getValue("startdate");
            // If either date is blank, no check is made.
            if (EmptyUtil.isAnyoneEmpty(startDate, value)) {
                return;
            }

            if (DateUtils.stringToDate(value.toString(), "yyyy-MM-dd").compareTo(startDate) <= 0) {
                e.setCancel(true);
                this.getView().showTipNotification(
                        ResManager.loadKDString("协议结束日期必须大于协议开始日期。", "AgreeDepositEdit_1", "tmc-cim-formplugin", new Object[0]));
                // Refreshing the field puts back the model value that the cancelled post would
                // have replaced.
                this.getView().updateView(field);
            }
        }
        else if (StringUtils.equals("startdate", field)) {
            Date endDate = (Date) this.getModel().getValue("enddate");
            if (EmptyUtil.isAnyoneEmpty(endDate, value)) {
                return;
            }

            // Mirrors the end-date rule: a start date on or after the stored end date is refused.
            if (DateUtils.stringToDate(value.toString(), "yyyy-MM-dd").compareTo(endDate) >= 0) {
                e.setCancel(true);
                this.getView().showTipNotification(
                        ResManager.loadKDString("协议开始日期必须小于协议结束日期。", "AgreeDepositEdit_6", "tmc-cim-formplugin", new Object[0]));
                this.getView().updateView(field);
            }
        }
    }

    private void setValueByIntObj() {
        DynamicObject intObj = (DynamicObject) this.getModel().getValue("intobj");
        // Clearing the interest object clears every field it would otherwise fill, including
        // amount and rate.
        if (EmptyUtil.isEmpty(intObj)) {
            this.getModel().setValue("depositorg", null);
            this.getModel().setValue("finorginfo", null);
            this.getModel().setValue("bankacct", null);
            this.getModel().setValue("currency", null);
            this.getModel().setValue("amount", null);
            this.getModel().setValue("rate", null);
            return;
        }

        // Reloads the full interest object record by its primary key from the
        // ifm_bankacctintobject cache before reading its fields.
        intObj = TmcDataServiceHelper.loadSingleFromCache(intObj.getPkValue(), "ifm_bankacctintobject");
        // depositorg is set before the bank fields because its change handler clears the
        // institution columns, which would otherwise wipe the values set below.
        this.getModel().setValue("depositorg", intObj.getDynamicObject("accountorg"));

        DynamicObject bankAcct = intObj.getDynamicObject("intobject");
        // When the interest object has no account, only depositorg is filled and the other fields
        // keep their previous values.
        if (EmptyUtil.isEmpty(bankAcct)) {
            return;
        }
        bankAcct = TmcDataServiceHelper.loadSingleFromCache("bd_accountbanks", new QFilter[] { new QFilter("id", "=", bankAcct.getPkValue()) });
        this.getModel().setValue("finorginfo", bankAcct.getDynamicObject("bank"));
        // Set without a property-change event, so the bankacct branch of propertyChanged does not
        // run; the currency is taken from the interest object on the next line instead.
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "bankacct", bankAcct);
        this.getModel().setValue("currency", intObj.getDynamicObject("currency"));
        // The left value of the pair becomes the amount; the right value is the spread used for
        // the rate below.
        Pair<BigDecimal, BigDecimal> amtPair = AgreeDepositHelper.getAmtAndBpPoint(intObj); // 获取金额及点差
        this.getModel().setValue("amount", amtPair.getLeft());

        DynamicObject referrate = intObj.getDynamicObject("referrate"); // 参考利率
        // If the reference rate is missing, or no market value is found for it below, the amount
        // is already set but the rate keeps its old value.
        if (EmptyUtil.isEmpty(referrate)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("存款计息对象中的参考利率为空，请检查。", "AgreeDepositEdit_4", "tmc-cim-formplugin", new Object[0]));
            return;
        }

        // The reference rate's value is looked up by the rate's number as at the interest object's
        // start-interest date.
        BigDecimal rate = MarketDataServiceHelper.referRate(referrate.getString("number"), intObj.getDate("startintdate"));
        if (EmptyUtil.isEmpty(rate)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请维护基础资料应用下的参考利率数据。", "AgreeDepositEdit_3", "tmc-cim-formplugin", new Object[0]));
            return;
        }

        // The rate is the reference rate plus the spread divided by one hundred, to ten places
        // with half-up rounding. For example, a reference rate of 1.5 and a spread of 20 give 1.5
        // + 0.2 = 1.7.
        BigDecimal newRate = rate.add(amtPair.getRight().divide(Constants.ONE_HUNDRED, 10, BigDecimal.ROUND_HALF_UP));
        this.getModel().setValue("rate", newRate);
    }

    private void setValueByApply() {
        DynamicObject apply = (DynamicObject) this.getModel().getValue("apply");
        // Emptying the application changes nothing, unlike the interest object case, which clears
        // fields.
        if (EmptyUtil.isEmpty(apply)) {
            return;
        }

        // Copied without data-change handling so the intobj and depositorg handlers do not
        // overwrite or clear the values taken from the application.
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "intobj", apply.getDynamicObject("intobj"));
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "org", apply.getDynamicObject("applyorg"));
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "depositorg", apply.getDynamicObject("org"));
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "finorginfo", apply.getDynamicObject("finorginfo"));
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "bankacct", apply.getDynamicObject("bankacct"));
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "currency", apply.getDynamicObject("currency"));
        // The application's interest date and expiry date become the agreement's start and end
        // dates.
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "startdate", apply.getDate("intdate"));
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "enddate", apply.getDate("expiredate"));
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "amount", apply.getBigDecimal("amount"));
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "rate", apply.getBigDecimal("interestrate"));
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "autoredeposit", apply.getBoolean("autoredeposit"));
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "comment", apply.getString("remark"));
    }

    private void setApplyF7Filter(BeforeF7SelectEvent e) {
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        String appId = this.getView().getFormShowParameter().getAppId();
        // Keeps only organisations the current user is authorised for in this app and entity,
        // under the given permission item id.
        List<Long> orgIdCollection = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),
                appId, this.getModel().getDataEntityType().getName(), "47150e89000000ac");
        QFilter qFilter = new QFilter("org", "in", orgIdCollection);

        // Collects every application already referenced by an agreement deposit; zero means no
        // application is linked.
        DynamicObjectCollection applys = QueryServiceHelper.query("cim_agreement_deposit", "apply",
                new QFilter[] { new QFilter("apply", "!=", 0) });
        List<Long> applyIds = applys.stream().map(s -> s.getLong("apply")).collect(Collectors.toList());
        // Any application that is already linked is hidden from the picker.
        qFilter.and(new QFilter("id", "not in", applyIds));

        listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
    }

}
