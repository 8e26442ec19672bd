/*
 * Drives the helper dialog used when adding deposit revenue confirmations. When a deposit id is
 * passed in, it fills and locks the company, currency, deposit number and settlement-centre fields
 * from that deposit. It also gives the base class the deposit form id, the batch form id, the
 * interest start date and the filter for choosable deposits. setOpenFinBillFilter reads the
 * dialog's company, currency, end date and settlement-centre fields, so its result depends on what
 * beforeBindData filled in or the user changed.
 */
package kd.tmc.cim.formplugin.dptrevenue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.list.IListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.enums.BebankStatusEnum;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.cim.formplugin.intbatch.AbstractNavigateAddPlugin;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 存款收益确认单新增时辅助导航界面插件
 */
public class DptRevenueNavigatePlugin extends AbstractNavigateAddPlugin {

    /**
     * Does nothing unless the caller passed a deposit id under loanbill; otherwise the dialog
     * opens empty and editable.
     */
    public void  beforeBindData(EventObject e){
        super.afterBindData(e);

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> paraMap = showParameter.getCustomParams();

        Object depositId = paraMap.get("loanbill");
        if (EmptyUtil.isEmpty(depositId)){
            return;
        }

        // The deposit is always loaded from cim_deposit, whatever the parent list is. Its org and
        // currency go into multi-valued base data fields as one-element collections.
        DynamicObject depositBill = TmcDataServiceHelper.loadSingle(depositId, "cim_deposit");
        // 公司
        DynamicObject org = depositBill.getDynamicObject("org");
        DynamicObjectCollection companyColls = TmcDataServiceHelper.generateMultiPropValue(
                getModel().getDataEntity(), "company", new DynamicObject[]{org});
        getModel().setValue("company", companyColls);
        // 币种
        DynamicObject currency = depositBill.getDynamicObject("currency");
        DynamicObjectCollection currencyColls = TmcDataServiceHelper.generateMultiPropValue(
                getModel().getDataEntity(), "currency", new DynamicObject[]{currency});
        getModel().setValue("currency", currencyColls);
        // 存款单编号
        getModel().setValue("finbillno", depositBill.getString("billno"));

        // 是否结算中心
        IListView parentView = (IListView) this.getView().getParentView();
        String formId = parentView.getBillFormId();
        if (formId.startsWith("ifm_")) {
            getModel().setValue("settlecenter", depositBill.getDynamicObject("finorginfo"));
        } else {
            boolean isSettleCenter = DepositHelper.isSettleCenterBill(depositBill);
            getModel().setValue("settlecenterdpt", isSettleCenter);
        }

        // The prefilled fields are locked so the chosen deposit's context cannot be edited.
        this.getView().setEnable(Boolean.FALSE, new String[]{"company", "settlecenter", "settlecenterdpt", "currency", "finbillno"});
        List<Object> depositIds = Collections.singletonList(depositBill.getPkValue());
        // The deposit id is stored under finbill in the page cache as a one-element JSON list.
        getPageCache().put("finbill", SerializationUtils.toJsonString(depositIds));

    }

    @Override
    protected String chooseOpenFinBillId() {
        String entityId = this.getView().getEntityId();
        // Only the entity cim_dptrevenue_navigate picks from cim_deposit; every other entity picks
        // from ifm_deposit.
        if (StringUtils.equals(entityId,"cim_dptrevenue_navigate")) {
            return  "cim_deposit";
        }
        return "ifm_deposit";
    }

    @Override
    protected String chooseBatchPreFormId() {
        return "cim_dptrevenuebatch";
    }

    @Override
    protected Date getStartIntDate(DynamicObject finBill) {
        return DepositHelper.getIntCalcStartDate(finBill);
    }

    @Override
    protected String getFunction() {
        return "getint";
    }

    @Override
    protected QFilter setOpenFinBillFilter() {
        // 存款信息过滤条件
        List<String> finStatus = Arrays.asList(FinServiceStatusEnum.subscribe_done.getValue(), FinServiceStatusEnum.subscribe_part.getValue(), FinServiceStatusEnum.subscribe_norevenue.getValue());
        // A deposit must be in one of the three listed subscription statuses and not resubmitted.
        // It must also be either offline, or online with bank status TS.
        QFilter qFilter = new QFilter("bizstatus", QCP.in, finStatus);
        qFilter.and(new QFilter("isresubmit",QCP.not_equals,Boolean.TRUE));
        QFilter offChannelFilter = new QFilter("tradechannel", QCP.not_equals, TradeChannelEnum.ONLINE.getValue());
        QFilter tradeChannleFilter = offChannelFilter.or(new QFilter("tradechannel", QCP.equals, TradeChannelEnum.ONLINE.getValue())
                .and(new QFilter("bebankstatus", QCP.equals, BebankStatusEnum.TS.getValue())));
        qFilter.and(tradeChannleFilter);


        // 公司
        DynamicObjectCollection company = (DynamicObjectCollection)this.getModel().getValue("company");
        if (EmptyUtil.isNoEmpty(company)) {
            // When companies are chosen, only their primary keys restrict org.
            Set<Object> companyIds = (Set)company.stream().map(v -> v.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());
            qFilter.and("org", QCP.in, companyIds);
        } else {
            // 公司为空，通过授权的公司过滤
            String appId = this.getView().getFormShowParameter().getAppId();
            // With no company chosen, org is limited to the companies the current user is
            // authorised for, checked against the revenue batch entity of the same app.
            String currentEntity = StringUtils.equals("cim", appId) ? "cim_dptrevenuebatch" : "ifm_dptrevenuebatch";
            List<Long> comIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, currentEntity, "47150e89000000ac");
            qFilter.and("org", QCP.in, comIdList);
        }

        // 币种
        DynamicObjectCollection currency = (DynamicObjectCollection)this.getModel().getValue("currency");
        // A currency condition is added only when currencies are chosen; with none, any currency
        // passes.
        if (EmptyUtil.isNoEmpty(currency)) {
            Set<Long> ids = (Set)currency.stream().map((c) -> {
                return c.getDynamicObject("fbasedataid").getLong("id");
            }).collect(Collectors.toSet());
            qFilter.and("currency", QCP.in, ids);
        }

        // 收益截止日过滤条件
        Date endIntDate = (Date)this.getModel().getValue("endintdate");

        // A deposit with revenue already recognised qualifies if lastrevenuedate is before the
        // date DateUtils.getLastDay derives from endintdate. A deposit with none qualifies if
        // intdate is on or before that same date.
        qFilter.and(QFilter.isNotNull("lastrevenuedate").and("lastrevenuedate", "<", DateUtils.getLastDay(endIntDate,1))
                .or(QFilter.isNull("lastrevenuedate").and("intdate", "<=", DateUtils.getLastDay(endIntDate,1))));

        // 结算中心 过滤
        this.addSettleCenterFilter(qFilter);

        // 排除已选中的ID范围
        Object loanIds = this.getView().getFormShowParameter().getCustomParams().get("loanIds");
        // Deposits already chosen, passed in under loanIds, are excluded so they cannot be picked
        // twice.
        if (EmptyUtil.isNoEmpty(loanIds)) {
            qFilter.and("id", QCP.not_in, loanIds);
        }

        return qFilter;
    }

    /**
     * settlecenterdpt set to true keeps only institutions of type 1, and false keeps only the
     * others, so the flag always narrows the result. A chosen settlecenter then pins the exact
     * institution.
     */
    private void addSettleCenterFilter(QFilter qFilter) {
        // 是否包含结算中心
        boolean containSettleCenter = (boolean)this.getModel().getValue("settlecenterdpt");
        String compareStr = containSettleCenter ? QCP.equals : QCP.not_equals;
        qFilter.and("finorginfo.finorgtype.type", compareStr, "1");

        // 结算中心
        DynamicObject settleCenter = (DynamicObject)this.getModel().getValue("settlecenter");
        if (EmptyUtil.isNoEmpty(settleCenter)) {
            qFilter.and(new QFilter("finorginfo", QCP.equals, settleCenter.getPkValue()));
        }
    }
}
