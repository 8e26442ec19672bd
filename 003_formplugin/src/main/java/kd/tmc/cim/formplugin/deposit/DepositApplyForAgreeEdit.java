/*
 * Drives the edit form of a deposit application, switching captions, required fields and picker
 * filters between agreement-type applications and the rest according to the applytype value.
 * registerListener routes the pickers for bank account, interest object, financial institution and
 * currency into beforeF7Select, which narrows or blocks each lookup. propertyChanged reacts to
 * edits: a new interest object fills org, bank, account, currency, amount and rate from cached
 * base data, and changes to applytype re-run the caption and required-field switch also run after
 * data binding.
 */
package kd.tmc.cim.formplugin.deposit;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.enums.DepositApplyTypeEnum;
import kd.tmc.cim.formplugin.common.AgreeDepositHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.helper.MarketDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class DepositApplyForAgreeEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Each picker must be registered here, otherwise beforeF7Select is never called for it and
        // its lookup opens unfiltered.
        BasedataEdit bankAcct = this.getControl("bankacct");
        bankAcct.addBeforeF7SelectListener(this);
        BasedataEdit intObj = this.getControl("intobj");
        intObj.addBeforeF7SelectListener(this);
        BasedataEdit finOrg = this.getControl("finorginfo");
        finOrg.addBeforeF7SelectListener(this);
        BasedataEdit currency = this.getControl("currency");
        currency.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Captions and required fields depend on the loaded applytype, so they are set once the
        // bill's data is bound.
        this.setFieldCaption();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String field = e.getProperty().getName();
        switch (field) {
            case "applytype":
                this.setFieldCaption();
                break;
            case "intobj":
                this.setValueByIntObj();
                break;
            case "bankacct":
                AgreeDepositHelper.setCurrencyByBankAcct(this.getModel());
                break;
            case "org":
                AgreeDepositHelper.setBankColumnNull(e, this.getModel());
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String field = evt.getProperty().getName();
        switch (field) {
            case "bankacct":
                // The account picker is filtered by the applying organisation, so an empty
                // organisation cancels the lookup with a tip instead of opening an unfiltered
                // list.
                DynamicObject org = (DynamicObject) this.getModel().getValue("applyorg");
                if (EmptyUtil.isEmpty(org)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择申请组织。", "AgreeDepositEdit_2",
                            "tmc-cim-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                AgreeDepositHelper.setBankAcctF7Filter(evt, org);
                break;
            case "intobj":
                AgreeDepositHelper.setIntObjF7Filter(evt);
                break;
            case "finorginfo":
                // For agreement applications the institution list drops rows whose finorgtype.type
                // equals "1"; other application types keep the full list.
                if (DepositApplyTypeEnum.isAgree((String) this.getModel().getValue("applytype"))) {
                    ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
                    List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
                    qFilters.add(new QFilter("finorgtype.type", QCP.not_equals, "1"));
                }
                break;
            case "currency":
                this.setCurrencyF7Filter(evt);
                break;
        }
    }

    private void setFieldCaption() {
        // Each call passes the non-agreement caption first and the agreement caption second,
        // matching the order setDisplayName chooses from.
        this.setDisplayName("currency", ResManager.loadKDString("存款币种", "DepositApplyForAgreeEdit_1", "tmc-cim-formplugin", new Object[0]), ResManager.loadKDString("币种", "DepositApplyForAgreeEdit_2", "tmc-cim-formplugin", new Object[0]));
        this.setDisplayName("intdate", ResManager.loadKDString("存款起息日", "DepositApplyForAgreeEdit_3", "tmc-cim-formplugin", new Object[0]), ResManager.loadKDString("协议开始日期", "DepositApplyForAgreeEdit_4", "tmc-cim-formplugin", new Object[0]));
        this.setDisplayName("expiredate", ResManager.loadKDString("存款到期日", "DepositApplyForAgreeEdit_5", "tmc-cim-formplugin", new Object[0]), ResManager.loadKDString("协议结束日期", "DepositApplyForAgreeEdit_6", "tmc-cim-formplugin", new Object[0]));
        this.setDisplayName("amount", ResManager.loadKDString("存款金额", "DepositApplyForAgreeEdit_7", "tmc-cim-formplugin", new Object[0]), ResManager.loadKDString("最低留存金额", "DepositApplyForAgreeEdit_8", "tmc-cim-formplugin", new Object[0]));
        this.setDisplayName("interestrate", ResManager.loadKDString("存款利率（%）", "DepositApplyForAgreeEdit_9", "tmc-cim-formplugin", new Object[0]), ResManager.loadKDString("协定利率（%）", "DepositApplyForAgreeEdit_10", "tmc-cim-formplugin", new Object[0]));
        String applyType = (String) this.getModel().getValue("applytype");
        boolean isAgree = DepositApplyTypeEnum.isAgree(applyType);
        // The two calls flip required fields together: non-agreement bills need expiredate and
        // amount, agreement bills need bankacct instead.
        TmcViewInputHelper.registerMustInput(this.getView(), !isAgree, "expiredate", "amount");
        TmcViewInputHelper.registerMustInput(this.getView(), isAgree, "bankacct");
    }

    private void setDisplayName(String fieldProp, String defShowName, String showName) {
        FieldEdit field = this.getControl(fieldProp);
        boolean isAgree = DepositApplyTypeEnum.isAgree((String) this.getModel().getValue("applytype"));
        // The first caption is used whenever applytype is not an agreement type, including when
        // applytype is empty.
        field.setCaption(!isAgree ? new LocaleString(defShowName) : new LocaleString(showName));
    }

    private void setValueByIntObj() {
        DynamicObject intObj = (DynamicObject) this.getModel().getValue("intobj");
        // Clearing the interest object leaves the previously filled fields untouched.
        if (EmptyUtil.isEmpty(intObj))
            return;
        intObj = TmcDataServiceHelper.loadSingleFromCache(intObj.getPkValue(), "ifm_bankacctintobject");
        // Setting org fires its own change event, and it runs before the bank fields are filled
        // below, so that handling cannot undo them.
        this.getModel().setValue("org", intObj.getDynamicObject("accountorg"));
        DynamicObject bankAcct = intObj.getDynamicObject("intobject");
        if (EmptyUtil.isEmpty(bankAcct))
            return;
        // The account is reloaded in full so its bank can fill finorginfo.
        bankAcct = TmcDataServiceHelper.loadSingleFromCache("bd_accountbanks", new QFilter[]{new QFilter("id", QCP.equals, bankAcct.getPkValue())});
        this.getModel().setValue("finorginfo", bankAcct.getDynamicObject("bank"));
        // Written without a change event so the bankacct branch of propertyChanged does not derive
        // the currency; the currency comes from the interest object on the next line instead.
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "bankacct", bankAcct);
        this.getModel().setValue("currency", intObj.getDynamicObject("currency"));
        Pair<BigDecimal, BigDecimal> amtPair = AgreeDepositHelper.getAmtAndBpPoint(intObj);
        // The left part of the pair becomes the amount; the right part is kept as the spread added
        // to the rate below.
        this.getModel().setValue("amount", amtPair.getLeft());
        DynamicObject referrate = intObj.getDynamicObject("referrate");
        if (EmptyUtil.isEmpty(referrate)) {
            this.getView().showTipNotification(ResManager.loadKDString("存款计息对象中的参考利率为空，请检查。", "AgreeDepositEdit_4", "tmc-cim-formplugin", new Object[0]));
            return;
        }
        // The reference rate is looked up by the rate's number as of the interest object's
        // start-interest date; amount is already set, so a missing rate only leaves interestrate
        // unset.
        BigDecimal rate = MarketDataServiceHelper.referRate(referrate.getString("number"), intObj.getDate("startintdate"));
        if (EmptyUtil.isEmpty(rate)) {
            this.getView().showTipNotification(ResManager.loadKDString("请维护基础资料应用下的参考利率数据。", "AgreeDepositEdit_3", "tmc-cim-formplugin", new Object[0]));
            return;
        }
        // The right value is divided by Constants.ONE_HUNDRED at scale 10 with rounding mode 4
        // (half up) and added to the market rate, e.g. with that constant as 100, a rate of 1.5
        // and a right value of 25 give 1.5 + 0.25 = 1.75.
        BigDecimal newRate = rate.add(amtPair.getRight().divide(Constants.ONE_HUNDRED, 10, 4));
        this.getModel().setValue("interestrate", newRate);
    }

    private void setCurrencyF7Filter(BeforeF7SelectEvent evt) {
        // Only agreement applications restrict currencies; without an interest object or its
        // account the picker stays unfiltered.
        if (DepositApplyTypeEnum.isAgree((String) this.getModel().getValue("applytype"))) {
            DynamicObject intObj = (DynamicObject) this.getModel().getValue("intobj");
            if (EmptyUtil.isEmpty(intObj))
                return;
            Optional<Long> bankAcctOp = Optional.ofNullable(intObj.getDynamicObject("intobject")).map(r -> r.getLong("id"));
            if (!bankAcctOp.isPresent())
                return;
            DynamicObject bankAcct = TmcDataServiceHelper.loadSingleFromCache("bd_accountbanks", new QFilter[]{new QFilter("id", QCP.equals, bankAcctOp.get())});
            DynamicObjectCollection currencyCols = bankAcct.getDynamicObjectCollection("currency");
            // Collects the currency ids listed on the account's currency collection, each read
            // through its fbasedataid reference, so the picker offers only currencies that account
            // holds.
            List<Long> bankIdList = currencyCols.stream().map(r -> r.getDynamicObject("fbasedataid")).map(r -> r.getLong("id")).collect(Collectors.toList());
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
            qFilters.add(new QFilter("id", QCP.in, bankIdList));
        }
    }
}
