/*
 * Blocks withdrawing the submission of redeem and redeposit deposit revenue bills unless the
 * operation variable fromReleaseAudit is set; other revenue sorts always pass. The selector adds
 * revenuesort so that validateIsReleaseRevenue can read it.
 */
package kd.tmc.cim.bussiness.validate.dptrevenue;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.common.enums.RevenueSortEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 存款收益处理单-撤回校验
 */
public class DptRevenueUnSubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("revenuesort");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject revenue = extData.getDataEntity();
            // 撤销校验：解活、续存收益单不可在此撤销
            Map<String, String> opMap = getOption().getVariables();
            // The double negative means the check runs only when fromReleaseAudit is empty.
            if (!EmptyUtil.isNoEmpty(opMap.get("fromReleaseAudit"))) {
                validateIsReleaseRevenue(extData, revenue);
            }
        }
    }

    /**
     * 校验是否为解活或续存收益单，此类收益单不可在此撤销
     *
     * @param extData
     * @param revenue
     */
    private void validateIsReleaseRevenue(ExtendedDataEntity extData, DynamicObject revenue) {
        String revenueSort = revenue.getString("revenuesort");
        // Unlike the unaudit check, no ignorerevenue variable lets redeem revenue through here.
        if (RevenueSortEnum.redeem_revenue.getValue().equals(revenueSort)) {
            addErrorMessage(extData, ResManager.loadKDString("解活收益类型的收益单据此处不允许撤销。", "DptRevenueUnSubmitValidator_1",
                    "tmc-cim-business"));
        } else if (RevenueSortEnum.redeposit_revenue.getValue().equals(revenueSort)) {
            addErrorMessage(extData, ResManager.loadKDString("续存收益类型的收益单据此处不允许撤销。", "DptRevenueUnSubmitValidator_2",
                    "tmc-cim-business"));
        }
    }
}
