/*
 * Undoes the follow-up bills that auditing an initial subscription created. Before commit, it
 * finds redemption bills and then revenue bills that are flagged initial, are in audit status and
 * point back to the subscriptions. Each set is unaudited and then deleted with the initial-bill
 * check skipped. Finally, the subscriptions' attachments are deleted.
 */
package kd.tmc.cim.bussiness.opservice.init;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.helper.BusinessHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description 理财申购初始化-反审核
 */
public class FinSubscribeInitUnAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("handredeemamt");
        selector.add("handredeemcopies");
        selector.add("handrevenueamt");
        return selector;
    }

    /**
     * All work happens in beforeCommit; process does nothing.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        // 删的都是赎回单、收益单的初始化的单子
        // 删除赎回单
        cancelInitRedeemBill(dataEntities);

        // 删除收益单
        cancelInitRevenueBill(dataEntities);

        // 删除附件
        BusinessHelper.deleteAttachment(dataEntities, "cim_finsubscribe");

    }

    /**
     * Uses the same test that audit used to push redemptions: a non-empty historical redeemed
     * amount or redeemed copies.
     */
    private void cancelInitRedeemBill(DynamicObject[] dataEntities){

        // 理财申购单
        List<Object> finIdList = Arrays.stream(dataEntities)
                .filter(r->EmptyUtil.isNoEmpty(r.getBigDecimal("handredeemamt"))
                        || EmptyUtil.isNoEmpty(r.getBigDecimal("handredeemcopies")))
                .map(r -> r.getPkValue())
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(finIdList)){
            return;
        }

        // Redemption bills are linked through sourcebillid. Only those flagged isinit and still in
        // audit status are picked, so redemption bills of any other kind are not touched.
        QFilter qFilter = new QFilter("sourcebillid", "in", finIdList);
        qFilter.and(new QFilter("isinit","=",Boolean.TRUE));
        qFilter.and(new QFilter("billstatus","=", BillStatusEnum.AUDIT.getValue()));

        // A limit of -1 is passed along with an empty sort string. If the query returns no keys,
        // the method ends without running any operation.
        List<Object> redeemIdList = QueryServiceHelper.queryPrimaryKeys("cim_redeem",
                new QFilter[]{qFilter}, "", -1);

        if (EmptyUtil.isEmpty(redeemIdList)){
            return;
        }

        // Unaudit and delete share one option with pass_isinit_validate set to true, and they run
        // on the same id list, unaudit first.
        OperateOption option = OperateOption.create();
        option.setVariableValue("pass_isinit_validate","true");

        // 反审核赎回单
        TmcOperateServiceHelper.execOperate("unaudit", "cim_redeem",
                redeemIdList.toArray(),option);

        // 删除赎回单
        TmcOperateServiceHelper.execOperate("delete","cim_redeem",
                redeemIdList.toArray(),option);
    }

    /**
     * Subscriptions with a non-empty handrevenueamt are the ones whose revenue bills are looked
     * for.
     */
    private void cancelInitRevenueBill(DynamicObject[] dataEntities){

        // 理财申购单
        List<Object> finIdList = Arrays.stream(dataEntities)
                .filter(r->EmptyUtil.isNoEmpty(r.getBigDecimal("handrevenueamt")))
                .map(r -> r.getPkValue())
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(finIdList)){
            return;
        }

        // Revenue bills are linked through finbillno and must be initial and audited. Once found,
        // they are unaudited and deleted just as the redemption bills are.
        QFilter qFilter = new QFilter("finbillno", "in", finIdList);
        qFilter.and(new QFilter("isinit","=",Boolean.TRUE));
        qFilter.and(new QFilter("billstatus","=", BillStatusEnum.AUDIT.getValue()));

        List<Object> revenueIdList = QueryServiceHelper.queryPrimaryKeys("cim_revenue",
                new QFilter[]{qFilter}, "", -1);

        if (EmptyUtil.isEmpty(revenueIdList)){
            return;
        }

        OperateOption option = OperateOption.create();
        option.setVariableValue("pass_isinit_validate","true");

        // 反审核收益单
        TmcOperateServiceHelper.execOperate("unaudit", "cim_revenue",
                revenueIdList.toArray(),option);

        // 删除收益单
        TmcOperateServiceHelper.execOperate("delete","cim_revenue",
                revenueIdList.toArray(),option);
    }
}
