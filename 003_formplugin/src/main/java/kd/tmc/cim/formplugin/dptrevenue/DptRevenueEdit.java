/*
 * Edit-form plugin for a deposit revenue record that ties the form's fields to the source deposit
 * bill named by sourcebillid. When the form opens, it sets the revenue-date picker's lower limit,
 * shows or hides the demand-rate field, and renames a caption for notice deposits. Changing
 * bizdate recomputes interest from prestartdate to the new date, rewrites the entrys detail and
 * amounts, and then recomputes realrate. The receiving account uses a text field whose button
 * opens a basedata picker. That picker's list is filtered by status, org and currency, and its
 * close callback writes the chosen account's number and key back into both fields.
 */
package kd.tmc.cim.formplugin.dptrevenue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.Optional;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.enums.RevenueSortEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>
 * 单据插件-收益记录
 * 插件类型编辑插件
 */
public class DptRevenueEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Both listeners must be registered before use: the text field's button forwards to the
     * picker, and the picker's before-select event installs the list filter and callback.
     */
    @Override
    public void registerListener(EventObject e) {
        TextEdit recAcct = (TextEdit) this.getControl("recaccount");
        recAcct.addButtonClickListener(this);

        BasedataEdit recAcctF7 = (BasedataEdit) this.getControl("recaccountf7");
        recAcctF7.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        String fieldName = ((Control) evt.getSource()).getKey();
        // Only the recaccount button is handled; it opens the recaccountf7 picker so that picker's
        // filter and close callback apply.
        if (StringUtils.equals(fieldName, "recaccount")) {
            ((BasedataEdit) this.getControl("recaccountf7")).click();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldName = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        // Only recaccountf7 gets a filter; any other picker on the form opens without one from
        // this plugin.
        switch (fieldName){
            case "recaccountf7":
                setRecAccountF7Filter(showParameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // 设置收益日可选范围
        setBizDateRange();
        // 控制活期利率字段是否显示
        this.getView().setVisible(getDemandRateBoolean(), "demandrate");
        // 设置到期转存名称
        setExpireRedepositName();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldName = e.getProperty().getName();
        switch (fieldName) {
            // 预计收益日计算明细
            case "bizdate":
                // Order matters: the entry reset writes actpreinstamt and the entrys rows that
                // calRealRate reads next, so the rate follows the new interest figures.
                reSetRevenueEntry();
                this.getView().setVisible(getDemandRateBoolean(), "demandrate");
                this.calRealRate();
                break;
            case "actpreinstamt":
                this.calRealRate();
                break;
            default:
                break;
        }
    }

    /**
     * 关闭弹窗回调函数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // 收款账户
        if ("recaccount".equals(actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (EmptyUtil.isEmpty(returnData)) {
                return;
            }
            // Only the first selected row is used; recaccount gets its number and recaccountf7 its
            // primary key, so both fields point at the same account.
            this.getModel().setValue(actionId, returnData.get(0).getNumber());
            this.getModel().setValue("recaccountf7", returnData.get(0).getPrimaryKeyValue());
        }
    }

    /**
     * 收益日计算明细重置
     */
    private void reSetRevenueEntry() {
        Date endDate = (Date) this.getModel().getValue("bizdate");
        Date startDate = (Date) this.getModel().getValue("prestartdate");
        // Nothing is recomputed until both the start date and the chosen revenue date are set.
        if (EmptyUtil.isAnyoneEmpty(startDate, endDate)) {
            return;
        }
        // 加载来源存款单
        DynamicObject depositBill = TmcDataServiceHelper.loadSingleFromCache("cim_deposit",
            new QFilter[]{new QFilter("id", "=", this.getModel().getValue("sourcebillid"))});
        // Interest is calculated on the source deposit for the span from prestartdate to bizdate;
        // the result replaces the start and end dates, the predicted and actual amounts, and the
        // detail rows.
        IntBillInfo intBillInfo = DepositHelper.calcDepositBillInt(depositBill, startDate, endDate);
        resetRevenueEntry(intBillInfo);
    }


    private void resetRevenueEntry(IntBillInfo intBillInfo) {
        if (EmptyUtil.isEmpty(intBillInfo)) {
            return;
        }
        this.getModel().setValue("prestartdate", intBillInfo.getBeginDate());
        this.getModel().setValue("prestenddate", intBillInfo.getEndDate());
        this.getModel().setValue("predictpreinstamt", intBillInfo.getAmount());
        // actpreinstamt starts equal to the predicted amount; a later user edit of it reaches
        // propertyChanged, which recomputes only the rate.
        this.getModel().setValue("actpreinstamt", intBillInfo.getAmount());
        DepositHelper.setRevenueEntry(this.getModel().getDataEntity(true), intBillInfo);
        this.getView().updateView("entrys");
    }

    /**
     * 设置银行账户F7的过滤条件
     */
    private void setRecAccountF7Filter(ListShowParameter showParameter) {
        // 默认过滤状态正常的账户
        QFilter qFilter = new QFilter("acctstatus", "=", BankAcctStatusEnum.NORMAL.getValue());
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (EmptyUtil.isNoEmpty(org)) {
            // The list is narrowed to the org's banks only when an org is chosen, and to the
            // currency only when one is chosen; with neither, every normal-status account is
            // listed.
            QFilter acctFilter = TmcAccountHelper.getAccountBankFilterByOrg(org.getLong("id"));
            qFilter.and(acctFilter);
        }
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        if (EmptyUtil.isNoEmpty(currency)) {
            qFilter.and(new QFilter("currency.fbasedataid.id", "=", currency.getPkValue()));
        }
        // The callback id recaccount is what closedCallBack matches to copy the selection back.
        showParameter.setCloseCallBack(new CloseCallBack(this, "recaccount"));
        showParameter.getListFilterParameter().getQFilters().add(qFilter);
    }

    /**
     * 获取对应的存款单信息，只获取必要的字段，其他可以从实体中获取
     */
    private DynamicObject getDepositBill() {
        // Loads only the four fields that setBizDateRange and getDemandRateBoolean read.
        return TmcDataServiceHelper.loadSingleFromCache("cim_deposit", "intdate,lastrevenuedate,investvarieties,expiredate",
            new QFilter[]{new QFilter("id", "=", this.getModel().getValue("sourcebillid"))});
    }

    /**
     * 设置收益日进行时间选择控制
     */
    private void setBizDateRange() {
        DateEdit bizDate = (DateEdit)this.getControl("bizdate");
        DynamicObject depositBill = getDepositBill();
        if (EmptyUtil.isEmpty(depositBill)) {
            return;
        }

        // 最早起息日（存款起息日/上次登记收益日）
        Date minDate = DepositHelper.getIntCalcStartDate(depositBill);
        // The earliest selectable revenue date is one day after the start date, e.g. a start on
        // day 10 allows day 11 onward, so a revenue date cannot equal the date interest starts
        // from.
        bizDate.setMinDate(DateUtils.getNextDay(minDate, 1));
    }

    /**
     * 判断是否需要显示输入需段利率信息，判断逻辑如下：
     *     1、收益类型为赎回收益时，显示；
     *     2、收益类型为收益时，且品种为定期，则收益日在到期日后，则也显示
     */
    private boolean getDemandRateBoolean() {
        String revenueSort = (String) this.getModel().getValue("revenuesort");
        boolean scene1 = RevenueSortEnum.redeem_revenue.getValue().equals(revenueSort);

        Date bizDate = (Date) this.getModel().getValue("bizdate");
        if (EmptyUtil.isEmpty(bizDate)) {
            return scene1;
        }
        DynamicObject depositBill = getDepositBill();
        if (EmptyUtil.isEmpty(depositBill)) {
            return scene1;
        }

        String investType = Optional.ofNullable(depositBill.getDynamicObject("investvarieties"))
            .map(r -> r.getString("investtype"))
            .orElse("");
        // Scene two needs bizdate strictly after expiredate: a revenue date one day past expiry
        // shows the demand rate, but one on the expiry day itself does not.
        boolean scene2 = RevenueSortEnum.revenue.getValue().equals(revenueSort)
            && InvestTypeEnum.isFixed(investType)
            && bizDate.compareTo(depositBill.getDate("expiredate")) > 0;
        return scene1 || scene2;
    }

    /**
     * 根据实际收益金额计算实际利率
     */
    private void calRealRate() {
        BigDecimal revenueAmt = (BigDecimal) this.getModel().getValue("actpreinstamt");
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entrys");
        // An empty actual amount or no detail rows clears realrate rather than leaving the
        // previous value.
        if (EmptyUtil.isAnyoneEmpty(revenueAmt, rows)) {
            this.getModel().setValue("realrate", null);
            return;
        }
        this.getModel().setValue("realrate", DepositHelper.calcRealRate(rows, revenueAmt));
    }

    /**
     * 设置到期转存名称
     */
    private void setExpireRedepositName() {
        ComboEdit expireRedeposit = (ComboEdit)this.getControl("expireredeposit");
        if (EmptyUtil.isEmpty(expireRedeposit)) {
            return;
        }
        // The variety is read from this record, not the deposit bill; only a notice-type variety
        // changes the caption, and others keep the default.
        String investType = Optional.ofNullable((DynamicObject) this.getModel().getValue("investvarieties"))
            .map(r -> r.getString("investtype"))
            .orElse("");
        if (InvestTypeEnum.isNotice(investType)) {
            expireRedeposit.setCaption(new LocaleString(ResManager.loadKDString("转存方式", "DptRevenueEdit_1",
                "tmc-cim-formplugin", new Object[0])));
        }
    }

}
