/*
 * Turns deposit initialization bills into effective ones in two phases. process clears the running
 * redeem and revenue fields on each bill and sets the surplus back to the full amount.
 * beforeCommit then reloads the bills. For each bill with a hand-entered redeem amount it pushes a
 * release bill, and for each bill with a hand-entered revenue amount it builds revenue bills; both
 * kinds are submitted and audited, and the attachments are added last. All entity names come from
 * one Triple looked up from the first bill's type, so a batch is handled as one form.
 */
package kd.tmc.cim.bussiness.opservice.init;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.cim.common.helper.BusinessHelper;
import kd.tmc.cim.common.helper.DepositInitHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Triple;

/**
 * @Description: 定期存款初始化单生效服务
 */
public class DepositInitAuditService extends AbstractTmcBizOppService {

    /**
     * Adds the amount and hand-entered fields that process and the filters in beforeCommit read,
     * plus the running fields that process writes.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("handredeemamt");
        selector.add("handrevenueamt");
        selector.add("amount");
        selector.add("redeemamount");
        selector.add("lastredeemdate");
        selector.add("surplusamount");
        selector.add("totalamount");
        selector.add("lastrevenuedate");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject initBill : dataEntities) {
            resetInitBill(initBill);
        }
    }

    /**
     * Example: an amount of 500 gives a surplus of 500, with the redeemed amount, the total
     * revenue and both last dates empty, whatever the bill held before.
     */
    private void resetInitBill(DynamicObject initBill) {
        initBill.set("redeemamount", null);
        initBill.set("lastredeemdate", null);
        initBill.set("surplusamount", initBill.getBigDecimal("amount"));
        initBill.set("totalamount", null);
        initBill.set("lastrevenuedate", null);
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        // Needs at least one bill, since the type is read from the first. Left is the entity that
        // is loaded and given attachments, Middle is the release bill target and Right is the
        // revenue bill entity. Release bills are generated before revenue bills.
        Triple<String, String, String> entityTriple = DepositInitHelper.getEntityTriple(dataEntities[0].getDynamicObjectType().getName());
        dealInitReleaseBill(dataEntities, entityTriple);
        dealInitRevenueBill(dataEntities, entityTriple);
        BusinessHelper.addAttachments(dataEntities, entityTriple.getLeft());
    }

    private void dealInitReleaseBill(DynamicObject[] dataEntities, Triple<String, String, String> entityTriple) {
        // Only bills with a non-empty hand redeem amount get a release bill; their ids are
        // reloaded as objects of the Left entity before the push.
        Object[] needReleaseIds =  Arrays.stream(dataEntities).filter(r -> EmptyUtil.isNoEmpty(r.getBigDecimal("handredeemamt"))).map(r -> r.getPkValue()).toArray();
        if (EmptyUtil.isEmpty(needReleaseIds)) {
            return;
        }
        DynamicObject[] depositBills = TmcDataServiceHelper.load(needReleaseIds,
                MetadataServiceHelper.getDataEntityType(entityTriple.getLeft()));
        for (DynamicObject depositBill : depositBills) {
            produceReleaseBill(depositBill, entityTriple);
        }
    }

    private void dealInitRevenueBill(DynamicObject[] dataEntities, Triple<String, String, String> entityTriple) {
        // Same selection for revenue: only bills with a non-empty hand revenue amount are reloaded
        // and passed on.
        Object[] needRevenueIds =  Arrays.stream(dataEntities).filter(r -> EmptyUtil.isNoEmpty(r.getBigDecimal("handrevenueamt"))).map(r -> r.getPkValue()).toArray();
        if (EmptyUtil.isEmpty(needRevenueIds)) {
            return;
        }
        DynamicObject[] depositBills = TmcDataServiceHelper.load(needRevenueIds,
                MetadataServiceHelper.getDataEntityType(entityTriple.getLeft()));
        for (DynamicObject depositBill : depositBills) {
            produceRevenueBill(depositBill, entityTriple);
        }
    }

    private void produceReleaseBill(DynamicObject depositBill, Triple<String, String, String> entityTriple) {
        BigDecimal handRedeemAmt = depositBill.getBigDecimal("handredeemamt");
        if (EmptyUtil.isEmpty(handRedeemAmt)) {
            return;
        }
        // Only the first bill the push returns is filled in and processed further; its redeem date
        // is the hand-entered last redeem date.
        DynamicObject[] releaseBills = TmcBotpHelper.push(depositBill,entityTriple.getMiddle());
        DynamicObject releaseBill = releaseBills[0];
        DepositInitHelper.setReleaseInitBill(releaseBill, depositBill, depositBill.getDate("handlastredeemdate"), entityTriple.getLeft());
        OperateOption option = OperateOption.create();
        // The same option, with this variable set, goes to both submit and audit.
        option.setVariableValue("WF", "TRUE");
        OperationResult submitResult = TmcOperateServiceHelper.execOperate("submit", entityTriple.getMiddle(), new DynamicObject[]{releaseBill}, option);
        // Audit runs only on the ids that submit reports as successful, so a bill whose submit
        // fails stays unaudited.
        if (EmptyUtil.isNoEmpty(submitResult)) {
            TmcOperateServiceHelper.execOperate("audit", entityTriple.getMiddle(), (Object[]) submitResult.getSuccessPkIds().toArray(), option);
        }
    }

    private void produceRevenueBill(DynamicObject depositBill, Triple<String, String, String> entityTriple) {
        BigDecimal handRevenueAmt = depositBill.getBigDecimal("handrevenueamt");
        if (EmptyUtil.isEmpty(handRevenueAmt)) {
            return;
        }
        OperateOption option = OperateOption.create();
        // The helper builds the revenue bills from the hand revenue amount and returns their ids.
        // Those ids are then submitted and audited under the Right entity, and the same option
        // instance goes to all three calls.
        List<Object> revenueIds = DepositInitHelper.setRevenueInitBill(depositBill, handRevenueAmt, entityTriple.getRight(), option);
        OperationResult submitResult = TmcOperateServiceHelper.execOperate("submit", entityTriple.getRight(), revenueIds.toArray(), option);
        if (EmptyUtil.isNoEmpty(submitResult)) {
            TmcOperateServiceHelper.execOperate("audit", entityTriple.getRight(), (Object[]) submitResult.getSuccessPkIds().toArray(), option);
        }
    }


}
