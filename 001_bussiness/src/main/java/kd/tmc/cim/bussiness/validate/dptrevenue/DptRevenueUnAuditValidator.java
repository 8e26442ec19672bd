/*
 * Validates unauditing of deposit revenue bills. For each bill it first checks the downstream
 * internal deposit acceptance bill and other downstream bills. Unless the operation variable
 * fromReleaseAudit is set, it then blocks redeem and redeposit revenues and requires the bill to
 * be the latest audited revenue of its deposit. On that same path it blocks initialisation
 * revenues unless pass_isinit_validate is set. A caller that sets fromReleaseAudit therefore skips
 * everything after the two downstream checks.
 */
package kd.tmc.cim.bussiness.validate.dptrevenue;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.RevenueSortEnum;
import kd.tmc.cim.common.helper.BusinessHelper;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 存款收益处理单-反审核校验
 */
public class DptRevenueUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds revenuesort and isinit, read by the checks below, to the inherited selector.
        List<String> selector = super.getSelector();
        selector.add("revenuesort");
        selector.add("isinit");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject revenue = extData.getDataEntity();
            // 校验单据是否存在下游:判断收益单是否下推存款受理单创建业务申请，若流程创建且未撤回则不允许反审核，撤回后方能进行反审核操作
            validateConfirm(extData, revenue);
            validateDownBill(extData, revenue);
            // Operation variables supplied by the caller; this validator reads fromReleaseAudit,
            // pass_isinit_validate, ignorerevenue and fromBatch from them.
            Map<String, String> opMap = getOption().getVariables();
            // Only when fromReleaseAudit is empty do the sort, ordering and initialisation checks
            // run; the two downstream checks above always run.
            if (EmptyUtil.isEmpty(opMap.get("fromReleaseAudit"))) {
                // 反审核校验是否非解活类单据，解活收益单不可反审核
                validateIsReleaseRevenue(extData, revenue);
                // 校验是否是最后一张收益单
                validateIsLastRevenue(extData, revenue);
                // 初始化生成的收益单，只能在存款初始化单操作反审核
                if (revenue.getBoolean("isinit") && EmptyUtil.isEmpty(opMap.get("pass_isinit_validate"))) {
                    addErrorMessage(extData, ResManager.loadKDString("初始化生成的收益单，只能在存款初始化单操作反审核。", "DptRevenueUnAuditValidator_6",
                            "tmc-cim-business"));
                }
            }
        }
    }

    /**
     * 判断收益单是否下推存款受理单创建业务申请，若流程创建且未撤回则不允许反审核，撤回后方能进行反审核操作
     *
     * @param revenue
     */
    private void validateConfirm(ExtendedDataEntity extData, DynamicObject revenue) {
        DynamicObject bizDealBill = TmcBotpHelper.getTargetBill("cim_dptrevenue", revenue.getPkValue(), "ifm_bizdealbill_deposit");
        // No linked acceptance bill means the check passes; a linked one blocks unaudit unless its
        // bizstatus is "D".
        if (EmptyUtil.isNoEmpty(bizDealBill)) {
            String bizStatus = bizDealBill.getString("bizstatus");
            if (!StringUtils.equals(bizStatus, "D")) {
                addErrorMessage(extData, ResManager.loadKDString("下游内部存款受理单的业务状态为待受理或已受理，不能反审核。", "DptRevenueUnAuditValidator_5", "tmc-cim-business"));
            }
        }
    }

    private void validateDownBill(ExtendedDataEntity extData, DynamicObject revenue) {
        // Bills that DepositHelper classifies as settle bills skip this generic downstream check
        // and are covered only by validateConfirm.
        if (DepositHelper.isSettleBill(revenue)) {
            return ;
        }
        // BusinessHelper returns a message describing downstream bills of this revenue; a blank
        // result passes, otherwise the message is added as it is.
        String checkTargetBillsMsg = BusinessHelper.checkDirtTargetBills("cim_dptrevenue", revenue.getLong("id"), null);
        if (org.apache.commons.lang3.StringUtils.isNotBlank(checkTargetBillsMsg)) {
            addErrorMessage(extData, checkTargetBillsMsg);
        }
    }

    /**
     * 校验是否非解活类单据，解活收益单不可反审核
     *
     * @param extData
     * @param revenue
     */
    private void validateIsReleaseRevenue(ExtendedDataEntity extData, DynamicObject revenue) {
        String revenueSort = revenue.getString("revenuesort");
        // Redeem revenue may be unaudited here only when the caller set ignorerevenue; redeposit
        // revenue is always rejected on this path, and other sorts pass.
        if (RevenueSortEnum.redeem_revenue.getValue().equals(revenueSort)) {
            String ignoreRevenue = getOption().getVariables().getOrDefault("ignorerevenue", "");
            if (EmptyUtil.isEmpty(ignoreRevenue)) {
                addErrorMessage(extData, ResManager.loadKDString("解活收益类型的收益单据此处不允许反审核。","DptRevenueUnAuditValidator_1", "tmc-cim-business"));
            }
        } else if (RevenueSortEnum.redeposit_revenue.getValue().equals(revenueSort)) {
            addErrorMessage(extData, ResManager.loadKDString("续存收益类型的收益单据此处不允许反审核。","DptRevenueUnAuditValidator_4", "tmc-cim-business"));
        }
    }

    /**
     * 校验是否是最后一张收益单
     *
     * @param extData
     * @param revenue
     */
    private void validateIsLastRevenue(ExtendedDataEntity extData, DynamicObject revenue) {
        // 同一个存款单生成的收益单，只允许按生成的倒序逐张反审核
        QFilter qFilter = new QFilter("sourcebillid", "=", revenue.getLong("sourcebillid"));
        // Among audited revenues of the same deposit, only the newest by createtime is fetched
        // (limit 1).
        qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        DynamicObjectCollection lastRevenue = QueryServiceHelper.query("cim_dptrevenue", "id,loanbillno", qFilter.toArray(), "createtime desc", 1);
        // Fails when the newest audited revenue is a different bill, e.g. with R1, R2, R3 audited
        // in creation order, unauditing R2 finds R3 and fails, while R3 passes, after which R2
        // becomes the newest.
        if (EmptyUtil.isNoEmpty(lastRevenue) && !lastRevenue.get(0).get("id").equals(revenue.getPkValue())) {
            Map<String, String> opMap = getOption().getVariables();
            // Batch operations put the deposit's loanbillno in the message so the user can tell
            // which row failed.
            if (EmptyUtil.isNoEmpty(opMap.get("fromBatch"))) {
                addErrorMessage(extData, String.format(ResManager.loadKDString("存款单%s的收益单不是最后一张收益单，请根据生成的顺序倒序反审核。", "DptRevenueUnAuditValidator_3",
                        "tmc-cim-business"), lastRevenue.get(0).getString("loanbillno")));
            } else {
                addErrorMessage(extData, ResManager.loadKDString("该收益单不是最后一张收益单，请根据生成的顺序倒序反审核。", "DptRevenueUnAuditValidator_2",
                        "tmc-cim-business"));
            }
        }
    }
}
