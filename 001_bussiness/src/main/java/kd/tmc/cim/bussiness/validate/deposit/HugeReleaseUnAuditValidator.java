/*
 * Stops un-auditing a large-denomination certificate release once the deposit bill it produced
 * downstream has moved past the saved state. Only releases for which
 * DepositHelper.isHugeAndNeedDoBusiness holds are checked. For those, the downstream cim_deposit
 * bill is looked up through the push-down link.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class HugeReleaseUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {

        List<String> selector = super.getSelector();
        selector.add("accepttransfer");
        selector.add("transferertype");
        selector.add("transfererid");
        selector.add("org");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject hugeRelease = extData.getDataEntity();
            // 大额存单是否需生成后续单据
            if (DepositHelper.isHugeAndNeedDoBusiness(hugeRelease)) {
                // Finds the cim_deposit bill pushed down from this release, using this bill's
                // entity name and primary key.
                DynamicObject targetDeposit = TmcBotpHelper.getTargetBill(hugeRelease.getDynamicObjectType().getName(), hugeRelease.getPkValue(), "cim_deposit");
                // With no downstream deposit, un-audit is allowed; only a deposit that is no
                // longer in the saved state blocks it.
                if (EmptyUtil.isNoEmpty(targetDeposit) && !BillStatusEnum.isSave(targetDeposit.getString("billstatus"))) {
                    this.addErrorMessage(extData, ResManager.loadKDString("当下游受让的存款单非暂存状态时，不允许反审核。",
                            "HugeReleaseUnAuditValidator_1", "tmc-cim-business"));
                }
            }
        }


    }
}
