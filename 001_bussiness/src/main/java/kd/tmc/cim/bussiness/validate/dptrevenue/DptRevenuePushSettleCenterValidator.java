/*
 * Checks each deposit revenue bill before it is pushed down to an internal deposit acceptance bill
 * (ifm_bizdealbill_deposit). validate runs five separate checks per bill, called in sequence with
 * no early exit, so one bill can collect several error messages. The checks use the confirm
 * status, bill status and financial institution fields added in getSelector. They also look up the
 * institution's finorgtype from the bd_finorginfo cache, the downstream acceptance bill found
 * through the bill link, and the bizstatus of the source cim_deposit bill.
 */
package kd.tmc.cim.bussiness.validate.dptrevenue;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 存款收益处理单下推内部存款受理单校验
 */
public class DptRevenuePushSettleCenterValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds the fields that the checks below read to the selector inherited from the parent, so
        // they are loaded on each data entity.
        List<String> selector = super.getSelector();
        selector.add("finorginfo");
        selector.add("billstatus");
        selector.add("confirmstatus");

        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Each check is called in turn for each bill, with nothing between them that skips the
        // later ones after a failure.
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            validateConfirmStatus(extendedDataEntity);
            validateSettleType(extendedDataEntity);
            validateStatus(extendedDataEntity);
            validateDownBill(extendedDataEntity);
            validateBizBill(extendedDataEntity);
        }
    }

    /**
     * 校验单据 待提交 或 已退回
     * @param extendedDataEntity
     */
    private void validateConfirmStatus(ExtendedDataEntity extendedDataEntity) {
        String confirmStatus = extendedDataEntity.getDataEntity().getString("confirmstatus");
        // Only the confirm statuses "waitsubmit" and "yetreturn" pass; any other value is
        // rejected.
        if (!StringUtils.equalsAny(confirmStatus, "waitsubmit", "yetreturn")) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("只能对待提交或已退回的存款收益处理单进行操作，请重新选择数据。", "DptRevenuePushSettleCenterValidator_4", "tmc-cim-business"));
        }
    }

    /**
     * 校验机构是否为结算中心
     * @param extendedDataEntity
     */
    private void validateSettleType(ExtendedDataEntity extendedDataEntity) {
        DynamicObject finOrgInfo = extendedDataEntity.getDataEntity().getDynamicObject("finorginfo");
        // A bill with no financial institution skips this check entirely instead of failing it.
        if (EmptyUtil.isNoEmpty(finOrgInfo)) {
            // The reference on the bill is reloaded by primary key from the bd_finorginfo cache so
            // that the finorgtype sub-object and its type field can be read.
            finOrgInfo = TmcDataServiceHelper.loadSingleFromCache(finOrgInfo.getPkValue(), "bd_finorginfo");
            String type = finOrgInfo.getDynamicObject("finorgtype").getString("type");
            // Any institution type other than "1" is rejected.
            if (!StringUtils.equals(type, "1")) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("只能对存款机构为结算中心的存款收益处理单进行操作，请重新选择数据。", "DptRevenuePushSettleCenterValidator_0", "tmc-cim-business"));
            }
        }
    }

    /**
     * 校验单据状态
     * @param extendedDataEntity
     */
    private void validateStatus(ExtendedDataEntity extendedDataEntity) {
        String billStatus = extendedDataEntity.getDataEntity().getString("billstatus");
        // Requires the bill to be audited, in addition to being in one of the confirm statuses
        // checked above.
        if (!StringUtils.equals(billStatus, BillStatusEnum.AUDIT.getValue())) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("只能对已审核的存款收益处理单进行操作，请重新选择数据。", "DptRevenuePushSettleCenterValidator_1", "tmc-cim-business"));
        }
    }

    /**
     * 校验是否存在下游数据
     * @param extendedDataEntity
     */
    private void validateDownBill(ExtendedDataEntity extendedDataEntity) {
        Object dptRevenueId = extendedDataEntity.getDataEntity().getPkValue();
        // Looks up the linked target bill of type ifm_bizdealbill_deposit; when none is found the
        // check passes.
        DynamicObject bizDealBill = TmcBotpHelper.getTargetBill("cim_dptrevenue", dptRevenueId, "ifm_bizdealbill_deposit");
        if (EmptyUtil.isNoEmpty(bizDealBill)) {
            String bizStatus = bizDealBill.getString("bizstatus");
            // An existing downstream bill blocks the push unless its bizstatus is "D", so a bill
            // whose downstream acceptance bill has status "D" may be pushed again.
            if (!StringUtils.equals(bizStatus, "D")) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("该存款收益处理单已下推内部存款受理单，请重新选择数据。", "DptRevenuePushSettleCenterValidator_2", "tmc-cim-business"));
            }
        }
    }

    /**
     * 校验来源存款单业务状态
     * @param extendedDataEntity
     */
    private void validateBizBill(ExtendedDataEntity extendedDataEntity) {
        Object dptRevenueId = extendedDataEntity.getDataEntity().getPkValue();
        // Linked source cim_deposit bill; when none is linked the check passes.
        DynamicObject dptBill = TmcBotpHelper.getSourceBill("cim_dptrevenue", dptRevenueId, "cim_deposit");
        // The source deposit must be in the subscribe_done or subscribe_part business status,
        // otherwise the bill is rejected.
        if (EmptyUtil.isNoEmpty(dptBill) && !StringUtils.equalsAny(dptBill.getString("bizstatus"), FinServiceStatusEnum.subscribe_done.getValue(), FinServiceStatusEnum.subscribe_part.getValue())) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("只能对已存款或已部分解活业务状态的定期（通知）存款单进行操作，请重新选择数据。","DptRevenuePushSettleCenterValidator_3", "tmc-cim-business"));
        }
    }
}
