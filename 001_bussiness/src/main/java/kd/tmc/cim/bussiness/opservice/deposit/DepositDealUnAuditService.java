/*
 * Handles unaudit of deposit bills. process resets each bill to subscribe_ing and deletes the
 * cim_deposit bills whose srcdepositid points at it, plus its target cas_recbill bills. For bills
 * generated by redeposit and not created on release, it resets the source deposits' status and
 * amounts, then unaudits and deletes their redeposit revenue records. beforeCommit runs after
 * process: it writes back deposit applications for bills not on the online channel and queues one
 * async message to delete downstream transfer and pay bills.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.enums.RevenueSortEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.mq.TmcMQParam;
import kd.tmc.fbp.common.mq.TmcMQTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @desc 存款反审核单据处理
 */
public class DepositDealUnAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // bizstatus is written in process; the other fields feed the filters in process and
        // beforeCommit.
        List<String> selector = super.getSelector();
        selector.add("bizstatus");
        selector.add("apply");//存款申请单
        selector.add("finorginfo");
        selector.add("amount");
        selector.add("isredepositgenerate");
        selector.add("srcdepositno");
        selector.add("tradechannel");
        selector.add("handredeemamt");
        selector.add("iscreatewhenrelease");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject depositBill : dataEntities) {
            // Each bill returns to subscribe_ing before the deposits generated from it are
            // deleted.
            depositBill.set("bizstatus", FinServiceStatusEnum.subscribe_ing.getValue());//业务状态认购中
            // 重开单要在反审核的时候处理下
            dealReDepositBill(depositBill);
        }
        updateSrcDepositBill(dataEntities);
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        super.beforeCommit(dataEntities);
        //存款申请单处理
        DynamicObject[] depositArr = Arrays.stream(dataEntities)
                .filter(r -> !StringUtils.equals(TradeChannelEnum.ONLINE.getValue(), r.getString("tradechannel")))
                .toArray(DynamicObject[]::new);
        // Only bills whose trade channel is not online reach the application write-back, with the
        // flag passed as true.
        DepositHelper.writeBackDepositApply(depositArr, true);
        // 删除自动付款单
        asyncDeletePayInfo(dataEntities);
    }

    private void asyncDeletePayInfo(DynamicObject[] depositBills) {
        // 非重开生成的结算中心单据，异步删除其下游汇划单、付款单
        List<Object> autoPushBillIds = Arrays.stream(depositBills).filter(v -> !v.getBoolean("isredepositgenerate"))
                .filter(DepositHelper::isSettleCenterBill).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        // Collects ids of settlement-center bills not generated by redeposit. When none match,
        // both queries and the message are skipped.
        if (EmptyUtil.isEmpty(autoPushBillIds)) {
            return;
        }
        Map<String, Object> msgParamMap = new HashMap<>();
        // The same filter serves both queries. The transfer bills are queried before the
        // billstatus condition is added, so status G is excluded only from the pay bills.
        QFilter filter = new QFilter("sourcebillid", "in", autoPushBillIds);
        DynamicObjectCollection transHandleBills = QueryServiceHelper.query("ifm_transhandlebill", "id", filter.toArray());
        if (EmptyUtil.isNoEmpty(transHandleBills)) {
            Object[] transBillIds = transHandleBills.stream().map(v -> v.get("id")).toArray();
            msgParamMap.put("ifmentityname", "ifm_transhandlebill");
            msgParamMap.put("transbillids", transBillIds);
        }
        // 排除单据状态为G的付款单
        filter.and("billstatus", "!=", "G");
        DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill", "id,billstatus", filter.toArray());
        if (EmptyUtil.isNoEmpty(payBills)) {
            Object[] payBillIds = payBills.stream().map(v -> v.get("id")).toArray();
            msgParamMap.put("casentityname", "cas_paybill");
            msgParamMap.put("recpayids", payBillIds);
        }
        // Both id lists travel in one message, which is sent only when at least one query returned
        // rows.
        if (!CollectionUtils.isEmpty(msgParamMap)) {
            TmcMQParam.build(TmcMQTypeEnum.AUTO_ASYNC_DEL_RECPAY, msgParamMap).sendMessageInDbTranscation("kd.tmc.ifm.trans");
        }
    }

    /**
     * 反审核时，将源单更新为已认购
     */
    private void updateSrcDepositBill(DynamicObject[] dataEntities) {
        // Source bill numbers come only from bills generated by redeposit whose
        // iscreatewhenrelease is false.
        List<String> srcBillNos = Arrays.stream(dataEntities)
                .filter(r -> r.getBoolean("isredepositgenerate"))
                .filter(r -> !r.getBoolean("iscreatewhenrelease"))
                .map(r -> r.getString("srcdepositno"))
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(srcBillNos)) return;
        dealSrcDeposit(dataEntities, srcBillNos);
        // The entity name of the first bill is used for the whole batch, as the source deposits
        // and revenue entity are looked up from it.
        String dptDealName = dataEntities[0].getDynamicObjectType().getName();
        dealRevenueOfSrcDeposit(srcBillNos, dptDealName);
    }

    private void dealRevenueOfSrcDeposit(List<String> srcBillNos, String dptDealName) {
        QFilter qFilter = new QFilter("loanbillno", "in", srcBillNos);
        qFilter.and("revenuesort", "=", RevenueSortEnum.redeposit_revenue.getValue());
        // An entity name starting with "ifm" selects ifm_dptrevenue; any other name selects
        // cim_dptrevenue.
        String entityName = dptDealName.startsWith("ifm") ? "ifm_dptrevenue" : "cim_dptrevenue";
        List<Object> revenueIds = QueryServiceHelper.queryPrimaryKeys(entityName, new QFilter[]{qFilter}, "", -1);
        if (EmptyUtil.isEmpty(revenueIds)) {
            return;
        }

        OperateOption option = OperateOption.create();
        option.setVariableValue("fromReleaseAudit", "true");
        // Unaudit runs first, then delete, on the same ids; both receive the fromReleaseAudit
        // variable through the same option.
        TmcOperateServiceHelper.execOperate("unaudit", entityName, revenueIds.toArray(), option);
        TmcOperateServiceHelper.execOperate("delete", entityName, revenueIds.toArray(), option);
    }

    private void dealSrcDeposit(DynamicObject[] dataEntities, List<String> srcBillNos) {
        // Source deposits are loaded by bill number from the same entity type as the bills being
        // unaudited.
        DynamicObject[] srcDepositBills = TmcDataServiceHelper.load(dataEntities[0].getDynamicObjectType().getName(),
                "id,bizstatus,amount,redeemamount,surplusamount,cleardate,billno,lastredeemdate,isinit,handredeemamt",
                new QFilter[]{new QFilter("billno", "in", srcBillNos)});

        for (DynamicObject srcDepositBill : srcDepositBills) {
            // The default reset marks the source as fully subscribed, with nothing redeemed and
            // the full amount remaining.
            srcDepositBill.set("bizstatus", FinServiceStatusEnum.subscribe_done.getValue());
            srcDepositBill.set("redeemamount", 0);
            srcDepositBill.set("surplusamount", srcDepositBill.getBigDecimal("amount"));
            // 已有支取时，按已释放金额重算；初始化单据取手工支取金额
            if (EmptyUtil.isNoEmpty(srcDepositBill.getBigDecimal("handredeemamt")) || EmptyUtil.isNoEmpty(srcDepositBill.getDate("lastredeemdate"))) {
                srcDepositBill.set("bizstatus", FinServiceStatusEnum.subscribe_part.getValue());
                BigDecimal releasedAmt = queryReleasedBillAmt(srcDepositBill);
                srcDepositBill.set("redeemamount", releasedAmt);
                srcDepositBill.set("surplusamount", srcDepositBill.getBigDecimal("amount").subtract(releasedAmt));
            }
            //清算日
            srcDepositBill.set("cleardate", null);
        }
        // One batch update writes back all loaded source deposits.
        SaveServiceHelper.update(srcDepositBills);
    }

    /**
     * 处理重开的存款单
     */
    private void dealReDepositBill(DynamicObject deposit) {
        // Generated deposits are found in cim_deposit by srcdepositid, but deleted through the
        // current bill's entity type.
        Object id = deposit.getPkValue();
        // 删除重开单据、收款单
        DynamicObjectCollection reDepositBills = QueryServiceHelper.query("cim_deposit",
                "id", new QFilter[]{new QFilter("srcdepositid", "=", id)});
        if (EmptyUtil.isNoEmpty(reDepositBills)) {
            Object[] reDepositBillIds = reDepositBills.stream().map(d -> d.get("id")).toArray();
            TmcOperateServiceHelper.execOperate("delete", deposit.getDynamicObjectType().getName(), reDepositBillIds, OperateOption.create());
        }
        // Receipt bills are found as cim_deposit targets in cas_recbill; the delete runs only when
        // any exist.
        Long[] recBillIds = TmcBotpHelper.getTargetBillIds("cim_deposit", id, "cas_recbill");
        if (EmptyUtil.isNoEmpty(recBillIds)) TmcOperateServiceHelper.execOperate("delete", "cas_recbill", recBillIds, OperateOption.create(), true);
    }


    private BigDecimal queryReleasedBillAmt(DynamicObject srcDepositBill) {
        // Initialised bills return handredeemamt directly, with no query.
        if (srcDepositBill.getBoolean("isinit")) {
            return srcDepositBill.getBigDecimal("handredeemamt");
        }
        // Sums the audited cim_release amounts for this deposit whose channel is not online, or is
        // online with bank status TS. For example, releases of 200 and 100 give 300; no rows give
        // zero.
        QFilter qFilter = new QFilter("finbillno", "=", srcDepositBill.getPkValue());
        qFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        // 非线上渠道，或线上渠道且银行状态为TS
        QFilter offTradeChannelFilter = new QFilter("tradechannel", "!=", TradeChannelEnum.ONLINE.getValue());
        QFilter onlineTradeChannelFilter = new QFilter("tradechannel", "=", TradeChannelEnum.ONLINE.getValue());
        onlineTradeChannelFilter.and(new QFilter("bebankstatus", "=", BeBillStatusEnum.TS.getValue()));
        QFilter tradeFilter = offTradeChannelFilter.or(onlineTradeChannelFilter);
        qFilter.and(tradeFilter);
        DynamicObjectCollection releaseCols = QueryServiceHelper.query("cim_release",
                "amount", qFilter.toArray());
        return releaseCols.stream().map(r -> r.getBigDecimal("amount"))
                .reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
    }
}
