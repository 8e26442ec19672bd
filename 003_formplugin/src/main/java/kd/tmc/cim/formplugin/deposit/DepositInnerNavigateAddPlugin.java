/*
 * Backs the navigation page for batch interest accrual of inner deposits. It tells the base
 * navigation class to pick bills from "ifm_deposit", to open "ifm_depositprebatch", how to filter
 * pickable deposits, and where interest starts for each deposit. The settlement center F7 is
 * limited to finance orgs of the user's authorized settlement centers. Clicking finbillno checks
 * settlecenter and endintdate, then opens the deposit picker filtered by setOpenFinBillFilter. The
 * next operation is cancelled while settlecenter is empty, so the filter is only built once a
 * settlement center exists.
 */
package kd.tmc.cim.formplugin.deposit;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.common.helper.IntBillBatchHelper;
import kd.tmc.cim.formplugin.intbatch.AbstractNavigateAddPlugin;
import kd.tmc.fbp.common.helper.SettleCenterHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 内部存款批量预提导航页
 *
 */

public class DepositInnerNavigateAddPlugin extends AbstractNavigateAddPlugin implements BeforeF7SelectListener {

    @Override
    protected String chooseOpenFinBillId() {
        return "ifm_deposit";
    }

    @Override
    protected Map<String, Object> buildReturnData() {
        // Adds formid to the map from the base class so the receiver knows the batch form is
        // "ifm_depositprebatch".
        Map<String, Object> valMap = super.buildReturnData();
        valMap.put("formid", "ifm_depositprebatch");
        return valMap;
    }

    /**
     * Combines every condition with AND: subscription done or partly done, not resubmitted,
     * allowed org, finance org of the chosen settlement center, selected currencies, the accrual
     * date window, and not already chosen.
     */
    @Override
    protected QFilter setOpenFinBillFilter() {
        List<String> finStatus = Arrays.asList(FinServiceStatusEnum.subscribe_done.getValue(),FinServiceStatusEnum.subscribe_part.getValue());
        QFilter qFilter = new QFilter("bizstatus","in",finStatus);
        qFilter.and(new QFilter("isresubmit","!=", Boolean.TRUE));
        //组织
        addOrgFilter(qFilter);
        //结算中心--资金组织
        DynamicObject settlecenter = (DynamicObject) this.getModel().getValue("settlecenter");
        // settlecenter must be set; a null value would throw here. setDepositNumberFilter checks
        // it before building this filter.
        qFilter.and("finorginfo.number", "=", settlecenter.get("number"));
        //币别
        DynamicObjectCollection currency = (DynamicObjectCollection)getModel().getValue("currency");
        if (EmptyUtil.isNoEmpty(currency)){
            // Collects the id of each selected currency base data row. An empty selection adds no
            // currency condition at all.
            Set<Long> ids = currency.stream().map(c -> c.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
            qFilter.and("currency","in",ids);
        }
        //预提结束日期
        Date endintdate = (Date)getModel().getValue("endintdate");
        // A deposit that was accrued before is kept only if its endpreinstdate is strictly before
        // DateUtils.getLastDay(endintdate, 1). A deposit that was never accrued is kept if its
        // intdate is on or before that same bound.
        qFilter.and(QFilter.isNotNull("endpreinstdate").and("endpreinstdate", "<", DateUtils.getLastDay(endintdate, 1))
                .or(QFilter.isNull("endpreinstdate").and("intdate", "<=", DateUtils.getLastDay(endintdate, 1))));
        //已选择的单据不带出
        Object loanIds = this.getView().getFormShowParameter().getCustomParams().get("loanIds");
        if (EmptyUtil.isNoEmpty(loanIds)) {
            qFilter.and("id", "not in", loanIds);
        }
        return qFilter;
    }

    /**
     * Restricts org to the selected companies. When no company is chosen, it uses the org ids that
     * TmcOrgDataHelper authorizes for the current user, app and "ifm_depositprebatch".
     */
    private void addOrgFilter(QFilter qFilter) {
        DynamicObjectCollection company = (DynamicObjectCollection)getModel().getValue("company");
        if (EmptyUtil.isNoEmpty(company)) {
            Set<Object> companyIds = company.stream().map(v -> v.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());
            qFilter.and("org", "in", companyIds);
        } else {//单据的公司为空时，根据银企联具备银行账户权限进行控制
            String appId = this.getView().getFormShowParameter().getAppId();
            // The user id arrives as a string and is parsed to Long for the helper call.
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            List<Long> companyIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId,
                    "ifm_depositprebatch", "47150e89000000ac");
            qFilter.and("org", "in", companyIds);
        }
    }

    /*
     * 选择批量预提时打开的单据
     */
    @Override
    protected String chooseBatchPreFormId() {
        return "ifm_depositprebatch";
    }

    @Override
    protected Date getStartIntDate(DynamicObject finBill) {
        // Auto write-red bills take their start date from DepositHelper. Other bills resume the
        // day after the last accrual end (last end on day 10 gives day 11), or start at intdate if
        // they were never accrued.
        if (IntBillBatchHelper.isAutoWriteRed(finBill)){
            return DepositHelper.getIntCalcStartDate(finBill);
        }
        Date lastPayinstDate = finBill.getDate("endpreinstdate");
        if (EmptyUtil.isNoEmpty(lastPayinstDate)) {
            return DateUtils.getNextDay(lastPayinstDate, 1);
        }
        return finBill.getDate("intdate");
    }

    @Override
    protected String getFunction() {
        return "preint";
    }

    /**
     * The settlecenter control must exist on the form, since the listener is added without a null
     * check.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 添加结算中心选择的监听事件,根据权限组与结算中心是否包含，过滤资金组织。
        BasedataEdit settlecenter = this.getControl("settlecenter");
        settlecenter.addBeforeF7SelectListener(this);
    }

    /**
     * Only the settlecenter field gets the finance org restriction; other F7 fields keep only the
     * base class handling.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String fieldName = event.getProperty().getName();
        if (StringUtils.equals(fieldName, "settlecenter")) {
            setFinOrgFilter(event);
        }
    }

    /**
     * Reads the ids of the authorized settlement centers and loads enabled finance orgs of type
     * "1" among those ids. It then limits the F7 list to the ids of the loaded orgs, which are the
     * map keys.
     */
    private void setFinOrgFilter(BeforeF7SelectEvent event){
        // 获取有权限的结算中心
        Set<DynamicObject> settleCenters = SettleCenterHelper.getAuthorizedSettleCenters("ifm", "ifm_depositprebatch", "47150e89000000ac");
        List<Long> settleCenterIdList = settleCenters.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
        // 获取有权限的资金组织
        Map<Object, DynamicObject> finOrgInfoMap = TmcDataServiceHelper.loadFromCache("bd_finorginfo",
                new QFilter[]{new QFilter("enable", "=", true),
                new QFilter("finorgtype.type", "=", "1"),
                new QFilter("id", "in", settleCenterIdList)});
        List<Object> centerFinOrgIds = finOrgInfoMap.entrySet().stream().map(Map.Entry::getKey).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", centerFinOrgIds);
        // 设置过滤条件
        ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().getQFilters().add(qFilter);
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        // Events whose source is not a Control are ignored, since no key could be read from them.
        if(!(source instanceof Control)){
            return;
        }
        String key = ((Control) source).getKey();
        switch (key){
            // Only a finbillno click opens the deposit picker.
            case "finbillno":{
                this.setDepositNumberFilter();
            }
            break;
            default:
                break;
        }
    }
    /**
     * 操作之前事件
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // For next, an empty settlecenter cancels the operation and returns before super, so the
        // base class never handles it. All other operations go straight to super.
        if (operateKey.equals("next")){
            if(!TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "settlecenter")){
                args.setCancel(true);
                return;
            }
        }
        super.beforeDoOperation(args);
    }
    /**
     * Both checks must pass before the picker opens, because setOpenFinBillFilter reads
     * settlecenter's number and endintdate. The picker gets the built filter, the close callback
     * key "finbill", and the custom parameter dataInclude="fixedAndNotice".
     */
    private void setDepositNumberFilter(){
        DynamicObject settlecenter = (DynamicObject) this.getModel().getValue("settlecenter");
        if (settlecenter == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“结算中心”。",
                    "DepositInnerNavigateAddPlugin_1", "tmc-cim-formplugin"));
            return;
        }

        // 校验结束计息日
        if(!TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "endintdate")){
            return;
        }

        ListShowParameter parameter = (ListShowParameter) ShowFormHelper.createShowListForm
                (chooseOpenFinBillId(), true, 0, true);
        parameter.getListFilterParameter().getQFilters().add(this.setOpenFinBillFilter());
        parameter.setCloseCallBack(new CloseCallBack(this, "finbill"));
        parameter.setCustomParam("dataInclude","fixedAndNotice");
        this.getView().showForm(parameter);
    }


}
