/*
 * Builds the redemption and revenue bills for subscriptions that already exist, marking them
 * audited without running submit or audit. Redemptions are handled first, each one pushed singly
 * from a freshly loaded subscription. Revenues are then pushed in one batch, saved together and
 * forced to audit status. After that, a revenue plan is calculated per subscription. A revenue
 * bill's start date and a redemption bill's date both depend on whether the subscription is
 * redeemed by amount or by copies.
 */
package kd.tmc.cim.bussiness.opservice.init;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.cim.common.helper.FinSubscribeInitHelper;
import kd.tmc.cim.common.helper.RevenuePlanCalHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description 理财申购单初始化-历史数据更新
 */
public class FinSubscribeInitHistoryUpdateService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("handrevenueamt");
        selector.add("handredeemamt");
        selector.add("handlastrevenuedate");
        selector.add("redeemway");
        selector.add("intdate");
        selector.add("valuedate");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // 生成赎回单
        dealInitRedeemBill(dataEntities);

        // 生成收益单
        dealInitRevenueBill(dataEntities);
    }

    // 处理收益更新
    private void dealInitRevenueBill(DynamicObject[] dataEntities){
        // 只有 handrevenueamt 历史收益金额不为空才处理
        Object[] needRevenueIds = Arrays.stream(dataEntities)
                .filter(r->EmptyUtil.isNoEmpty(r.getBigDecimal("handrevenueamt")))
                .map(r -> r.getPkValue()).toArray();
        // Only subscriptions with a non-empty handrevenueamt are handled, and an empty selection
        // leaves no revenue bills or plans behind.
        if (EmptyUtil.isEmpty(needRevenueIds)){
            return;
        }

        Map<Long, DynamicObject> finsubMap = Arrays.stream(dataEntities)
                .collect(Collectors.toMap(r -> r.getLong("id"), r ->r));
        // 下推收益单
        DynamicObject[] revenueBills = TmcBotpHelper.batchPush(needRevenueIds,
                "cim_finsubscribe", "cim_revenue");

        // Pushed revenue bills are matched back to their subscription through finbillno_id, then
        // filled by the shared init helper before the start date is overwritten below.
        for (DynamicObject revenueBill : revenueBills) {
            // 取对应的申购单
            DynamicObject finsubBill = finsubMap.get(revenueBill.getLong("finbillno_id"));
            // 设置字段
            FinSubscribeInitHelper.setRevenueInitBill(revenueBill, finsubBill);

            // 设置收益起算的日期
            String redeemWay = finsubBill.getString("redeemway");
            Date startDate;
            // For amount redemption the revenue starts at intdate; for any other way it starts at
            // valuedate.
            if (RedeemWayEnum.isAmountRedeem(redeemWay)){
                startDate = finsubBill.getDate("intdate");
            }else {
                startDate = finsubBill.getDate("valuedate");
            }
            revenueBill.set("revenuestartdate",startDate);
        }

        // 保存
        OperationResult saveResult = TmcOperateServiceHelper.execOperate("save", "cim_revenue",
                revenueBills, OperateOption.create());

        // 设置状态
        DynamicObject[] dbRevenueBills = TmcDataServiceHelper.load("cim_revenue",
                "billstatus",new QFilter[]{new QFilter("id","in",saveResult.getSuccessPkIds())});
        // Bills that saved successfully are reloaded with only billstatus and set straight to the
        // audit value. SaveServiceHelper stores them without running the audit operation.
        for (DynamicObject revenueBill : dbRevenueBills) {
            revenueBill.set("billstatus",BillStatusEnum.AUDIT.getValue());
        }
        SaveServiceHelper.save(dbRevenueBills);

        // 计算收益计划
        for (Object finBillId : needRevenueIds) {
            // Plans are calculated for each subscription id selected above. The cast requires the
            // primary key to be a Long.
            RevenuePlanCalHelper.calRevenuePlan((Long) finBillId,CimEntityEnum.cim_revenue.getValue(),operationVariable);
        }

    }

    // 处理更新赎回单
    private void dealInitRedeemBill(DynamicObject[] dataEntities){
        // 只有 handredeemamt 历史赎回金额不为空才处理
        Object[] needReleaseIds = Arrays.stream(dataEntities)
                .filter(r->EmptyUtil.isNoEmpty(r.getBigDecimal("handredeemamt")))
                .map(r -> r.getPkValue()).toArray();
        // Only handredeemamt decides here; a subscription with only historical redeemed copies
        // gets no redemption bill in this path.
        if (EmptyUtil.isEmpty(needReleaseIds)){
            return;
        }

        // 取申购单的数据
        DynamicObject[] finsubBills = TmcDataServiceHelper.load(needReleaseIds,
                MetadataServiceHelper.getDataEntityType("cim_finsubscribe"));

        // Each subscription is pushed and saved separately, so one bill's save result does not
        // affect the others.
        for (DynamicObject finBill : finsubBills) {
            produceReleaseBill(finBill);
        }

    }

    private void produceReleaseBill(DynamicObject finBill){
        // 下推赎回单
        DynamicObject[] releaseBills = TmcBotpHelper.push(finBill, "cim_redeem");
        // The first of the pushed bills is the one filled, saved and marked audited.
        DynamicObject releaseBill = releaseBills[0];

        // 设置字段
        String redeemWay = finBill.getString("redeemway");
        Date lastRedeemDate;
        // For amount redemption the date is the day after the last revenue date, so a last revenue
        // on day N gives day N+1. Otherwise the value date is used.
        if (RedeemWayEnum.isAmountRedeem(redeemWay)) {
            Date lastRevenueDate = finBill.getDate("handlastrevenuedate");
            lastRedeemDate = DateUtils.getNextDay(lastRevenueDate, 1);
        }else {
            lastRedeemDate = finBill.getDate("valuedate");
        }

        // 设置字段
        FinSubscribeInitHelper.setRedeemInitBill(releaseBill, finBill, lastRedeemDate);
        // The helper fills the bill first; lastredeemdate is then cleared so that the helper's
        // value is not kept.
        releaseBill.set("lastredeemdate",null);

        // 保存
        OperateOption option = OperateOption.create();
        // 跳过初始化单据校验
        option.setVariableValue("pass_isinit_validate","true");
        // The option variable pass_isinit_validate is set to true for this save.
        OperationResult saveResult = TmcOperateServiceHelper.execOperate("save","cim_redeem",
                releaseBills,option);

        // 设置状态
        DynamicObject[] dbRedeemBills = TmcDataServiceHelper.load("cim_redeem",
                "billstatus",new QFilter[]{new QFilter("id","in",saveResult.getSuccessPkIds())});
        for (DynamicObject redeemBill : dbRedeemBills) {
            redeemBill.set("billstatus",BillStatusEnum.AUDIT.getValue());
        }
        // As with revenues, only successfully saved bills are reloaded, set to audit status and
        // stored directly.
        SaveServiceHelper.save(dbRedeemBills);

    }
}
