package kd.tmc.cim.bussiness.opservice.deposit;

import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.ReleaseTypeEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 解活单审核服务
 * <p>
 * A release that is not sent to the bank writes back to its deposit on audit what the bank's
 * success writes back for an online one (DepositHelper.setSrcDepositBillValues): redeemed amount,
 * surplus, status and last redeem date. An agreed release of a notice deposit without auto-draw
 * leaves the deposit as it is, as on the bank's success.
 */
public class DepositReleaseAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("finbillno");
        selector.add("tradechannel");
        selector.add("releasetype");
        selector.add("isautodraw");
        selector.add("investvarieties");
        selector.add("redeemdate");
        selector.add("amount");
        selector.add("isrevenue");
        selector.add("realrevenue");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject release : dataEntities) {
            if (writesBack(release)) {
                DynamicObject deposit = TmcDataServiceHelper.loadSingle(release.getDynamicObject("finbillno").getPkValue(), "cim_deposit");
                DepositHelper.setSrcDepositBillValues(deposit, release);
                SaveServiceHelper.save(new DynamicObject[]{deposit});
            }
        }
    }

    /**
     * Whether the release's audit writes back to its deposit: not online, and not an agreed
     * release of a notice deposit without auto-draw.
     */
    static boolean writesBack(DynamicObject release) {
        String investType = Optional.ofNullable(release.getDynamicObject("investvarieties")).map(r -> r.getString("investtype")).orElse("");
        return !TradeChannelEnum.isOnLine(release.getString("tradechannel"))
                && !(InvestTypeEnum.isNotice(investType) && ReleaseTypeEnum.isAgreeon(release.getString("releasetype"))
                && !release.getBoolean("isautodraw"));
    }
}
