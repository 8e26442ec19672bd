/*
 * Audits deposit deal bills and carries the effects to related bills. process runs first and marks
 * every audited bill as subscription done, then, for redeposit-generated bills, closes out their
 * source deposits and audits those sources' redeposit revenue bills. beforeCommit then writes back
 * to the trade applications of non-online bills and pushes transfer handling bills for qualifying
 * settlement-center bills. When the related app is set, it also registers an asynchronous
 * consistency push. The fields added in getSelector are the ones the later steps read from each
 * bill.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.enums.RevenueSortEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.cim.mservice.consistency.bean.CimConsistencyInfo;
import kd.tmc.cim.mservice.consistency.callback.PushCasBillDtxCallback;
import kd.tmc.cim.mservice.consistency.helper.CimConsistencyServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @describe 存款交易单审核
 */
public class DepositDealAuditService extends AbstractTmcBizOppService {
    /**
     * 金融业务状态
     * 认/申购金额
     * 赎回金额
     * 未赎回金额
     * 赎回日期
     * 交易要素.单据编号
     */
    private static final String selectProps = "bizstatus,amount,redeemamount,surplusamount,cleardate,billno";

    @Override
    public List<String> getSelector() {
        // Each field read below from the audited bills is listed here so it is loaded with them.
        List<String> selector = super.getSelector();
        selector.add("bizstatus");
        selector.add("apply");
        selector.add("bankcheckflag");
        selector.add("finorginfo");
        selector.add("tradechannel");
        selector.add("amount");
        selector.add("isredepositgenerate");
        selector.add("srcdepositno");
        selector.add("intdate");
        selector.add("bizdate");
        selector.add("isinit");
        selector.add("handredeemamt");
        selector.add("iscreatewhenrelease");
        selector.add("investvarieties");
        selector.add("currency.id");
        selector.add("org.id");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Only the in-memory audited bills are changed here; no explicit save of them follows in
        // this class.
        this.setCurrentDeposit(dataEntities);

        this.updateSrcDepositBill(dataEntities);
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        super.beforeCommit(dataEntities);
        // 回写交易申请单
        this.writeBackDepositApply(dataEntities);
        // 推送资金结算申请
        this.pushPayInfo(dataEntities);
    }

    /**
     * 推送资金结算申请
     * 并且放入一致性对象，进行一致性校验
     */
    private void pushPayInfo(DynamicObject[] dataEntities) {
        // Only bills that are neither redeposit-generated nor initial, and that DepositHelper
        // reports as settlement-center bills, are pushed; their primary keys are collected in
        // array order.
        List<Object> autoPushBills = Arrays.stream(dataEntities)
                .filter(this::isAutoPushPayInfo)
                .map(DataEntityBase::getPkValue)
                .collect(Collectors.toList());

        // With no qualifying bill, nothing is pushed and no consistency record is built.
        if (EmptyUtil.isNoEmpty(autoPushBills)) {
            // 当前主数据
            Pair<String, String> entityPair = this.getEntityPair(dataEntities[0]);
            // 推送转账业务处理单
            TmcOperateServiceHelper.execOperate("pushtranshandlebill", entityPair.getRight(), autoPushBills.toArray(), OperateOption.create());
            if (DepositHelper.isCimRelateAppSet()) {
                // The consistency record names the same keys, with the ifm entity on the ifm side
                // and the cim entity on the cim side, and carries a PushCasBillDtxCallback for the
                // asynchronous push.
                CimConsistencyInfo consistencyInfo = CimConsistencyInfo.build("deposit_asyncPushPay", "depositBillPushPayService", autoPushBills)
                        .setIfmEntityName(entityPair.getRight())
                        .setCimEntityName(entityPair.getLeft())
                        .setCallback(new PushCasBillDtxCallback());
                CimConsistencyServiceHelper.asyncPush(consistencyInfo);
            }
        }
    }


    /**
     * 非续做生成、非初始化且为结算中心单据时自动推送
     */
    private boolean isAutoPushPayInfo(DynamicObject depositBill) {
        // Example: a bill with isredepositgenerate false, isinit false and a settlement-center
        // result of true is pushed; setting either flag to true excludes it.
        return !depositBill.getBoolean("isredepositgenerate")
                && !depositBill.getBoolean("isinit")
                && DepositHelper.isSettleCenterBill(depositBill);
    }

    /**
     * 非网银渠道单据回写交易申请单
     */
    private void writeBackDepositApply(DynamicObject[] dataEntities) {
        // Bills whose tradechannel equals the online channel value are left out; every other bill
        // is passed to the write-back.
        DynamicObject[] depositArr = Arrays.stream(dataEntities)
                .filter(r -> !StringUtils.equals(TradeChannelEnum.ONLINE.getValue(), r.getString("tradechannel")))
                .toArray(DynamicObject[]::new);
        DepositHelper.writeBackDepositApply(depositArr, false);
    }

    /**
     * 当前单 状态 改为 申/认购指令完成
     */
    private void setCurrentDeposit(DynamicObject[] dataEntities) {
        for (DynamicObject depositBill : dataEntities) {
            // Every bill in the batch gets the same status, with no check of its previous status.
            depositBill.set("bizstatus", FinServiceStatusEnum.subscribe_done.getValue());
        }
    }

    /**
     * 更新来源单据中的赎回金额，未赎回金额，状态
     * 来源： 1. 是否续做生成 且 非 2. 续做生成方式是 到期日实时生成
     */
    private void updateSrcDepositBill(DynamicObject[] dataEntities) {
        // Any non-empty value of this operation variable skips both the source-bill update and the
        // revenue audit.
        String skipFlag = (String) this.getOperationVariable().get("skipredepositvalidate");
        if (EmptyUtil.isNoEmpty(skipFlag)) {
            return;
        }
        // 1. 是否续做生成 且 非 2. 续做生成方式是 到期日实时生成
        List<String> srcBillNos = Arrays.stream(dataEntities)
                .filter(r -> r.getBoolean("isredepositgenerate"))
                .filter(r -> !r.getBoolean("iscreatewhenrelease"))
                .map(r -> r.getString("srcdepositno"))
                .collect(Collectors.toList());
        // Only redeposit-generated bills not created at release time contribute their
        // srcdepositno; if none do, source bills are left untouched.
        if (EmptyUtil.isEmpty(srcBillNos)) return;

        this.updateSrcDeposit(dataEntities, srcBillNos);

        // 来源单据收益审核
        String dptDealName = dataEntities[0].getDynamicObjectType().getName();
        this.doRevenueAudit(srcBillNos, dptDealName);
    }

    /**
     * 更新来源单据
     */
    private void updateSrcDeposit(DynamicObject[] dataEntities, List<String> srcBillNos) {
        // Keys are source deposit numbers; two redeposit bills in one batch with the same
        // srcdepositno make Collectors.toMap throw IllegalStateException.
        Map<String, DynamicObject> srcNo2RedepositMap = Arrays.stream(dataEntities)
                .filter(r -> r.getBoolean("isredepositgenerate"))
                .collect(Collectors.toMap(r -> r.getString("srcdepositno"), r -> r));
        // Source bills are loaded from the same entity type as the first audited bill, matched by
        // bill number, with only the fields in selectProps.
        DynamicObject[] srcDepositBills = TmcDataServiceHelper.load(dataEntities[0].getDynamicObjectType().getName(),
                selectProps, new QFilter[]{new QFilter("billno", "in", srcBillNos)});
        for (DynamicObject srcDepositBill : srcDepositBills) {
            // 业务状态回写为已结束
            srcDepositBill.set("bizstatus", FinServiceStatusEnum.subscribe_end.getValue());
            // Closing out counts the whole amount as redeemed: with amount 500000, redeemamount
            // becomes 500000 and surplusamount becomes 0.
            srcDepositBill.set("redeemamount", srcDepositBill.getBigDecimal("amount"));
            srcDepositBill.set("surplusamount", 0);

            // 赎回日期-当前续做单的起息日
            DynamicObject redepositBill = srcNo2RedepositMap.get(srcDepositBill.getString("billno"));
            // The clear date is the interest start date of the redeposit bill that names this
            // source number.
            srcDepositBill.set("cleardate", redepositBill.getDate("intdate"));
        }
        // The changed source bills are written with one update call after the loop.
        SaveServiceHelper.update(srcDepositBills);
    }

    /**
     * 审核来源单据的续做收益单
     */
    private void doRevenueAudit(List<String> srcBillNos, String dptDealName) {
        // Source ids are always looked up in cim_deposit by bill number, whatever the deal entity
        // is.
        List<Object> srcDepositIds = QueryServiceHelper.queryPrimaryKeys("cim_deposit", new QFilter[]{new QFilter("billno", "in", srcBillNos)}, "", -1);

        // sourcebillid, in
        QFilter qFilter = new QFilter("sourcebillid", "in", srcDepositIds);
        // 收益类型
        qFilter.and(new QFilter("revenuesort", "=", RevenueSortEnum.redeposit_revenue.getValue()));

        // A deal entity name starting with ifm selects ifm_dptrevenue, and any other name selects
        // cim_dptrevenue; the filter matches redeposit-type revenue bills whose sourcebillid is
        // one of the source ids.
        String entityName = dptDealName.startsWith("ifm") ? "ifm_dptrevenue" : "cim_dptrevenue";
        List<Object> revenueIds = QueryServiceHelper.queryPrimaryKeys(entityName, new QFilter[]{qFilter}, "", -1);
        // If no revenue bills match, no audit call is made.
        if (EmptyUtil.isEmpty(revenueIds)) return;
        // 标识来自续做的审核
        OperateOption option = OperateOption.create();
        // This variable lets the revenue audit operation recognise that a redeposit audit started
        // it.
        option.setVariableValue("const_operate_var", "fromRedeposit");
        TmcOperateServiceHelper.execOperate("audit", entityName, revenueIds.toArray(), option);
    }

    /**
     * 取主数据实体名称
     */
    private Pair<String, String> getEntityPair(DynamicObject depositBill) {
        // Left is the cim entity name and right is the ifm entity name; notice deposits get the
        // notice pair, and all others get the ordinary deposit pair.
        if (DepositHelper.isNoticeDeposit(depositBill)) {
            return Pair.of("cim_noticedeposit", "ifm_notice_deposit");
        }
        return Pair.of("cim_deposit", "ifm_deposit");
    }

}
