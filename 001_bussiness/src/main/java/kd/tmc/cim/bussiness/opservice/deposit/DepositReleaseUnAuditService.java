package kd.tmc.cim.bussiness.opservice.deposit;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 解活单反审核服务
 * <p>
 * Only the last release of a deposit is unaudited (DepositReleaseUnAuditValidator), so the
 * deposit that its audit wrote to goes back to what its other audited releases that wrote back
 * give (an agreed notice release without auto-draw counts for nothing): their redeemed amount, the
 * surplus, partly redeemed or, with none, subscribed, their last redeem date, no clear date, and
 * its revenue plan again. The revenue bill that its audit audited is unaudited and deleted first.
 */
public class DepositReleaseUnAuditService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject release : dataEntities) {
            if (DepositReleaseAuditService.writesBack(release)) {
                if (release.getBoolean("isrevenue")) {
                    DepositReleaseUnSubmitService.deleteRevenue(release, "unaudit");
                }
                DynamicObject deposit = TmcDataServiceHelper.loadSingle(release.getDynamicObject("finbillno").getPkValue(), "cim_deposit");
                List<DynamicObject> releases = Arrays.stream(TmcDataServiceHelper.load("cim_release",
                                "amount,redeemdate,tradechannel,releasetype,isautodraw,investvarieties",
                                new QFilter[]{new QFilter("finbillno", "=", deposit.getPkValue()),
                                        new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()),
                                        new QFilter("id", "!=", release.getPkValue())}))
                        .filter(DepositReleaseAuditService::writesBack).collect(Collectors.toList());
                BigDecimal redeemAmount = releases.stream().map(r -> r.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                deposit.set("redeemamount", redeemAmount);
                deposit.set("surplusamount", deposit.getBigDecimal("amount").subtract(redeemAmount));
                deposit.set("bizstatus", releases.isEmpty() ? FinServiceStatusEnum.subscribe_done.getValue()
                        : FinServiceStatusEnum.subscribe_part.getValue());
                deposit.set("lastredeemdate", releases.stream().map(r -> r.getDate("redeemdate")).max(Comparator.naturalOrder()).orElse(null));
                deposit.set("cleardate", null);
                DepositHelper.resetRevenueProjectEntry(deposit);
                SaveServiceHelper.save(new DynamicObject[]{deposit});
            }
        }
    }
}
