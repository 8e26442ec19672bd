/*
 * Reverses, for each redemption that is not sent to the bank, what its audit wrote to its
 * subscription. The subscription is loaded, its redeemed and surplus figures and total revenue are
 * recomputed, its status and clear date are reset, and it is saved. Only after that is the
 * redemption's revenue bill unaudited and deleted and the revenue plan recalculated.
 */
package kd.tmc.cim.bussiness.opservice.redeem;

import java.math.BigDecimal;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.RedeemBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 赎回单反审核服务
 * <p>
 * Only the last redemption of a subscription is unaudited (RedeemBillUnAuditValidator), so the
 * subscription gets back what its audit took (RedeemBillHelper.writeBackFinBill): the redeemed
 * amount or copies and the surplus, the revenue that it realised, partly redeemed while other
 * redemptions remain, else subscribed, and no clear date. Its revenue bill is unaudited and
 * deleted, and the subscription's revenue plan is calculated again.
 */
public class RedeemBillUnAuditService extends AbstractTmcBizOppService {

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject redeem : dataEntities) {
            // RedeemBillAuditService writes back only redemptions whose channel is not online, so
            // online ones are skipped here as well and keep their subscription unchanged.
            if (TradeChannelEnum.isOnLine(redeem.getString("tradechannel"))) {
                continue;
            }
            // The subscription is loaded in full from the database, so the save below writes back
            // a complete bill.
            DynamicObject finSubscribe = TmcDataServiceHelper.loadSingle(redeem.getDynamicObject("finbillno").getPkValue(),
                    CimEntityEnum.cim_finsubscribe.getValue());
            String redeemWay = redeem.getString("redeemway");
            if (RedeemWayEnum.amount_redeem.getValue().equals(redeemWay)) {
                // Example: a subscription of 1000 with 600 redeemed, and this redemption of 200,
                // gives redeemamount 400 and surplus 1000 - 400 = 600.
                BigDecimal redeemAmount = finSubscribe.getBigDecimal("redeemamount").subtract(redeem.getBigDecimal("amount"));
                finSubscribe.set("redeemamount", redeemAmount);
                finSubscribe.set("surplusamount", finSubscribe.getBigDecimal("amount").subtract(redeemAmount));
                if (redeem.getBoolean("isrevenue")) {
                    // Only a redemption that realises revenue had its real revenue counted in the
                    // subscription's total, so only then is it subtracted.
                    finSubscribe.set("totalamount", finSubscribe.getBigDecimal("totalamount").subtract(redeem.getBigDecimal("realrevenue")));
                }
            }
            // This is a separate check, not an else. A redeem way that is neither amount nor
            // copies changes no figures, but the status and clear date below are still reset.
            if (RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)) {
                // Example: 10 copies bought, 6 redeemed and 2 in this redemption give redeemcopies
                // 4 and surplus 10 - 4 = 6.
                int redeemCopies = finSubscribe.getInt("redeemcopies") - redeem.getInt("copies");
                finSubscribe.set("redeemcopies", redeemCopies);
                finSubscribe.set("surpluscopies", finSubscribe.getInt("buycopies") - redeemCopies);
            }
            // Status follows what is still redeemed after the reversal. A redeemed amount of 400
            // gives partly redeemed; an amount of 0 with 0 copies gives subscribed.
            boolean redeemed = finSubscribe.getBigDecimal("redeemamount").signum() > 0 || finSubscribe.getInt("redeemcopies") > 0;
            finSubscribe.set("finservicestatus", redeemed ? FinServiceStatusEnum.subscribe_part.getValue()
                    : FinServiceStatusEnum.subscribe_done.getValue());
            // The subscription is open again after the reversal, so it no longer has a clear date.
            finSubscribe.set("cleardate", null);
            // Saved before the revenue bill is removed and the plan recalculated, so those steps
            // run after the restored figures are stored.
            SaveServiceHelper.save(new DynamicObject[]{finSubscribe});
            if (redeem.getBoolean("isrevenue") && redeem.getBoolean("ispushrev")) {
                // The same condition under which RedeemBillSubmitService pushed the revenue bill.
                // That bill is found by the redeemid it was given there.
                Object[] revenueIds = QueryServiceHelper.queryPrimaryKeys(CimEntityEnum.cim_revenue.getValue(),
                        new QFilter[]{new QFilter("redeemid", "=", redeem.getPkValue())}, "", -1).toArray();
                // The bill is unaudited before it is deleted, since the redemption's audit had
                // audited it (RedeemBillHelper.revenueBillAudit).
                TmcOperateServiceHelper.execOperate("unaudit", CimEntityEnum.cim_revenue.getValue(), revenueIds, OperateOption.create());
                TmcOperateServiceHelper.execOperate("delete", CimEntityEnum.cim_revenue.getValue(), revenueIds, OperateOption.create());
            }
            // Recalculated last, once this redemption's revenue bill is gone.
            RedeemBillHelper.calRevenuePlan(redeem);
        }
    }
}
