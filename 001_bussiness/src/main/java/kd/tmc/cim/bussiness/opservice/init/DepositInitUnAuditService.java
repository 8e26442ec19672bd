/*
 * Reverses the effect of making deposit initialization bills effective. The work happens in
 * beforeCommit. First, the audited initialization release and revenue bills generated from each
 * bill are unaudited and deleted. Then the bills are reloaded, their running fields are restored
 * from the hand-entered values, and the attachments are deleted. The entity names come from one
 * Triple looked up from the first bill's type.
 */
package kd.tmc.cim.bussiness.opservice.init;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.helper.BusinessHelper;
import kd.tmc.cim.common.helper.DepositInitHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Triple;

/**
 * @Description: 定期存款初始化单反生效服务
 */
public class DepositInitUnAuditService extends AbstractTmcBizOppService {

    /**
     * Only the two hand amounts are needed, to pick which bills have downstream bills to cancel;
     * resetInitBill reloads the bills itself.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("handredeemamt");
        selector.add("handrevenueamt");
        return selector;
    }

    /**
     * Left empty; all changes are made in beforeCommit.
     */
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        Triple<String, String, String> entityTriple = DepositInitHelper.getEntityTriple(dataEntities[0].getDynamicObjectType().getName());
        cancelInitReleaseBill(dataEntities, entityTriple);
        cancelInitRevenueBill(dataEntities, entityTriple);
        resetInitBill(dataEntities);
        BusinessHelper.deleteAttachment(dataEntities, entityTriple.getLeft());
    }

    private void cancelInitReleaseBill (DynamicObject[] dataEntities, Triple<String, String, String> entityTriple) {
        // Release bills are searched for only where a hand redeem amount exists. The bills are
        // reloaded as the Left entity and searched for in the Middle entity.
        Object[] cancelReleaseIds =  Arrays.stream(dataEntities).filter(r -> EmptyUtil.isNoEmpty(r.getBigDecimal("handredeemamt"))).map(r -> r.getPkValue()).toArray();
        if (EmptyUtil.isEmpty(cancelReleaseIds)) {
            return;
        }
        DynamicObject[] depositBills = TmcDataServiceHelper.load(cancelReleaseIds,
                MetadataServiceHelper.getDataEntityType(entityTriple.getLeft()));
        for (DynamicObject depositBill : depositBills) {
            cancelDownStreamBill(depositBill, entityTriple.getMiddle());
        }
    }

    private void cancelInitRevenueBill (DynamicObject[] dataEntities, Triple<String, String, String> entityTriple) {
        // Revenue bills are searched for only where a hand revenue amount exists, in the Right
        // entity.
        Object[] cancelRevenueIds =  Arrays.stream(dataEntities).filter(r -> EmptyUtil.isNoEmpty(r.getBigDecimal("handrevenueamt"))).map(r -> r.getPkValue()).toArray();
        if (EmptyUtil.isEmpty(cancelRevenueIds)) {
            return;
        }
        DynamicObject[] depositBills = TmcDataServiceHelper.load(cancelRevenueIds,
                MetadataServiceHelper.getDataEntityType(entityTriple.getLeft()));
        for (DynamicObject depositBill : depositBills) {
            cancelDownStreamBill(depositBill, entityTriple.getRight());
        }
    }

    private void resetInitBill(DynamicObject[] dataEntities) {
        // Reloads every bill in the batch, not only those with downstream bills, all as the type
        // of the first one.
        Object[] initBillIds= Arrays.stream(dataEntities).map(r->r.getPkValue()).toArray();
        DynamicObject[] initBills = TmcDataServiceHelper.load(initBillIds,
                MetadataServiceHelper.getDataEntityType(dataEntities[0].getDynamicObjectType().getName()));
        for (DynamicObject initBill : initBills) {
            BigDecimal handRedeemAmt=initBill.getBigDecimal("handredeemamt");
            initBill.set("redeemamount",handRedeemAmt);
            initBill.set("lastredeemdate",initBill.getDate("handlastredeemdate"));
            // These are the same figures the save step writes, but without the zero default or the
            // lower limit of zero; for example, an amount of 100 with 30 hand redeemed gives 70.
            // The business status is then set back to the subscribe_ing value.
            initBill.set("surplusamount",initBill.getBigDecimal("amount").subtract(handRedeemAmt));
            initBill.set("totalamount",initBill.getBigDecimal("handrevenueamt"));
            initBill.set("lastrevenuedate",initBill.getDate("handlastrevenuedate"));
            initBill.set("bizstatus", FinServiceStatusEnum.subscribe_ing.getValue());
        }
        SaveServiceHelper.save(initBills);
    }

    private void cancelDownStreamBill(DynamicObject depositBill, String entity) {
        // Matches only bills whose source is this deposit bill, that are flagged as initialization
        // bills and that are currently audited, so downstream bills in other states are left
        // alone.
        QFilter qFilter =new QFilter("sourcebillid","=",depositBill.getPkValue());
        qFilter.and(new QFilter("isinit", "=", Boolean.TRUE));
        qFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        List<Object> releaseIds = QueryServiceHelper.queryPrimaryKeys(entity, new QFilter[]{qFilter}, "", -1);
        if (EmptyUtil.isEmpty(releaseIds)) {
            return;
        }
        OperateOption option= OperateOption.create();
        // The same option, with this variable set, goes to both unaudit and delete; unaudit runs
        // first, then delete on the same ids.
        option.setVariableValue("pass_isinit_validate", "true");
        TmcOperateServiceHelper.execOperate("unaudit", entity, releaseIds.toArray(), option);
        TmcOperateServiceHelper.execOperate("delete", entity, releaseIds.toArray(), option);

    }
}
