package kd.tmc.cim.bussiness.opservice.deposit;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.common.service.deposit.DepositReleaseHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.PlanCallResult;

/**
 * 解活单反审核服务
 * <p>
 * Only the last release of a deposit is unaudited (DepositReleaseUnAuditValidator), so the
 * deposit that its audit wrote to goes back to what its other releases give
 * (DepositReleaseHelper.getAllReleasePlanList): their redeemed amount, the surplus, partly redeemed
 * or, with none, subscribed, their last redeem date, no clear date, and its revenue plan again.
 */
public class DepositReleaseUnAuditService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject release : dataEntities) {
            if (DepositReleaseAuditService.writesBack(release)) {
                DynamicObject deposit = TmcDataServiceHelper.loadSingle(release.getDynamicObject("finbillno").getPkValue(), "cim_deposit");
                List<PlanCallResult> releases = DepositReleaseHelper.getAllReleasePlanList(deposit);
                BigDecimal redeemAmount = releases.stream().map(PlanCallResult::getPrinciple).reduce(BigDecimal.ZERO, BigDecimal::add);
                deposit.set("redeemamount", redeemAmount);
                deposit.set("surplusamount", deposit.getBigDecimal("amount").subtract(redeemAmount));
                deposit.set("bizstatus", releases.isEmpty() ? FinServiceStatusEnum.subscribe_done.getValue()
                        : FinServiceStatusEnum.subscribe_part.getValue());
                deposit.set("lastredeemdate", releases.stream().map(PlanCallResult::getBizDate).max(Comparator.naturalOrder()).orElse(null));
                deposit.set("cleardate", null);
                DepositHelper.resetRevenueProjectEntry(deposit);
                SaveServiceHelper.save(new DynamicObject[]{deposit});
            }
        }
    }
}
