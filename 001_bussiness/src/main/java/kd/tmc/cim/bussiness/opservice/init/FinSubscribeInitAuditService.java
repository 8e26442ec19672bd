/*
 * Runs when an initial financial subscription bill is audited: it clears the computed totals, then
 * before commit it turns the hand-entered history into follow-up bills. Subscriptions with a
 * historical redeemed amount or redeemed copies are pushed in one batch to redemption bills.
 * Subscriptions with a historical revenue amount are pushed to revenue bills. Each pushed bill is
 * filled from its source subscription, then submitted and audited on its own. Redemptions are
 * produced before revenues, and attachments are copied last.
 */
package kd.tmc.cim.bussiness.opservice.init;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.tmc.cim.common.helper.BusinessHelper;
import kd.tmc.cim.common.helper.FinSubscribeInitHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description 理财申购单初始化-审核
 */
public class FinSubscribeInitAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Adds the historical and total fields that process, the push helpers and the date lookup
        // read or clear, so they are loaded on the entities passed in.
        List<String> selector = super.getSelector();
        selector.add("handrevenueamt");
        selector.add("handredeemamt");
        selector.add("handredeemcopies");
        selector.add("endinstdate");
        selector.add("redeemamount");
        selector.add("redeemcopies");
        selector.add("totalamount");
        selector.add("totalcopies");
        selector.add("handiopv");


        selector.add("buycopies");
        selector.add("amount");
        selector.add("handlastredeemdate");
        selector.add("handlastrevenuedate");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // 默认值
        for (DynamicObject finsubBill : dataEntities) {
            // Resets the accrual end date and the redeemed and total amount and copy fields to
            // null on every audited subscription before any follow-up bill is produced.
            finsubBill.set("endinstdate", null);
            finsubBill.set("redeemamount", null);
            finsubBill.set("redeemcopies", null);
            finsubBill.set("totalamount", null);
            finsubBill.set("totalcopies", null);
        }
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        // Maps each subscription id to its entity so that pushed bills can find their source.
        // Collectors.toMap throws IllegalStateException if the array holds the same id twice.
        Map<Long, DynamicObject> finsubMap = Arrays.stream(dataEntities)
                .collect(Collectors.toMap(r -> r.getLong("id"), r ->r));

        // 生成赎回单
        produceRedeemBill(dataEntities, finsubMap);

        // 生成收益单
        produceRevenueBill(dataEntities, finsubMap);

        // 添加附件
        BusinessHelper.addAttachments(dataEntities, "cim_finsubscribe");
    }

    /**
     * Only subscriptions with a non-empty handrevenueamt are pushed, and it returns early when
     * there are none. The batch push can return bills in any order, so each revenue bill finds its
     * subscription through finbillno_id rather than by position.
     */
    private void produceRevenueBill(DynamicObject[] dataEntities, Map<Long, DynamicObject> finsubMap){

        // 生成收益单
        Object[] ids = Arrays.stream(dataEntities)
                .filter(r->EmptyUtil.isNoEmpty(r.getBigDecimal("handrevenueamt")))
                .map(r -> r.getPkValue()).toArray();
        if (EmptyUtil.isEmpty(ids)){
            return;
        }

        // 批量操作
        DynamicObject[] revenueBills = TmcBotpHelper.batchPush(ids,
                "cim_finsubscribe", "cim_revenue");

        for (DynamicObject revenueBill : revenueBills) {
            // 取对应的申购单
            DynamicObject finsubBill = finsubMap.get(revenueBill.getLong("finbillno_id"));
            // 设置字段
            FinSubscribeInitHelper.setRevenueInitBill(revenueBill, finsubBill);
            // Each revenue bill gets a fresh option with variable WF set to TRUE, and the same
            // option is passed to both submit and audit.
            OperateOption option = OperateOption.create();
            option.setVariableValue("WF", "TRUE");
            OperationResult submitResult = TmcOperateServiceHelper.execOperate("submit", "cim_revenue",
                    new DynamicObject[]{revenueBill}, option);
            // Only the primary keys that submit reports as successful are audited, so a bill that
            // fails to submit is left unaudited.
            if (EmptyUtil.isNoEmpty(submitResult)){
                TmcOperateServiceHelper.execOperate("audit", "cim_revenue",
                        (Object[])submitResult.getSuccessPkIds().toArray(), option);
            }
        }
    }

    /**
     * A subscription qualifies if either its historical redeemed amount or its historical redeemed
     * copies is non-empty.
     */
    private void produceRedeemBill(DynamicObject[] dataEntities, Map<Long, DynamicObject> finsubMap){
        // 生成赎回单
        Object[] ids = Arrays.stream(dataEntities)
                .filter(r->EmptyUtil.isNoEmpty(r.getBigDecimal("handredeemamt"))
                        || EmptyUtil.isNoEmpty(r.getBigDecimal("handredeemcopies")))
                .map(r -> r.getPkValue()).toArray();
        if (EmptyUtil.isEmpty(ids)){
            return;
        }

        // 批量操作
        DynamicObject[] redeemBills = TmcBotpHelper.batchPush(ids,
        "cim_finsubscribe", "cim_redeem");

        // Redemption bills find their subscription through sourcebillid. The redemption date
        // passed to the helper is the subscription's handlastredeemdate.
        for (DynamicObject redeemBill : redeemBills) {
            // 取对应的申购单
            DynamicObject finsubBill = finsubMap.get(redeemBill.getLong("sourcebillid"));

            // 赎回单的日期取申购单的 handlastredeemdate

            FinSubscribeInitHelper.setRedeemInitBill(redeemBill, finsubBill,
                    finsubBill.getDate("handlastredeemdate"));

            OperateOption option = OperateOption.create();
            option.setVariableValue("WF", "TRUE");
            OperationResult submitResult = TmcOperateServiceHelper.execOperate("submit", "cim_redeem",
                    new DynamicObject[]{redeemBill}, option);
            if (EmptyUtil.isNoEmpty(submitResult)){
                TmcOperateServiceHelper.execOperate("audit", "cim_redeem",
                        (Object[])submitResult.getSuccessPkIds().toArray(), option);
            }
        }
    }
}
