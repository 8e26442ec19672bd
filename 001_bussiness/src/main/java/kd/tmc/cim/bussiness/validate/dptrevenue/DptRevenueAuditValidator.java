/*
 * Checks revenue bills before audit with two independent rules, and runs both for every bill, so
 * one bill can collect two errors. The source deposit bills for the whole batch are fetched once
 * up front through DepositHelper into a map keyed by deposit id. Each revenue bill is then checked
 * against its own deposit. The first rule rejects redemption and renewal revenue bills unless the
 * operation carries one of two option variables. The second rejects a bill whose recorded last
 * revenue date no longer matches its deposit's.
 */
package kd.tmc.cim.bussiness.validate.dptrevenue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.common.enums.RevenueSortEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description: 存款收益处理单审核校验
 */
public class DptRevenueAuditValidator extends AbstractTmcBizOppValidator {

    /**
     * Loads the fields the two rules read: revenue type, source deposit id, last revenue date and
     * the initial-data flag.
     */
    @Override
    public List<String> getSelector() {
        final List<String> selector = super.getSelector();
        selector.add("revenuesort");
        selector.add("sourcebillid");
        selector.add("lastrevenuedate");
        selector.add("isinit");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        List<DynamicObject> revBills = Arrays.stream(dataEntity).map(r -> r.getDataEntity()).collect(Collectors.toList());
        // One lookup serves all bills instead of one query per bill; each bill finds its deposit
        // by the id held in sourcebillid.
        Map<Long, DynamicObject> idToBillMap = DepositHelper.getDepositId2BillMap(revBills.toArray(new DynamicObject[] {}));
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject revenue = extData.getDataEntity();
            // 解活、续存类型的收益单不允许在此处审核
            validateForReleaseAudit(extData, revenue);
            // 存款单的上次收益日期已变更，请删除后重新生成存款收益处理单。
            validateLastRevenueDate(extData, revenue, idToBillMap);
        }
    }
    private void validateForReleaseAudit(ExtendedDataEntity extData, DynamicObject revenue) {
        // The presence of either key is enough; their values are never read.
        Map<String, String> variables = this.getOption().getVariables();
        if (variables.containsKey("fromReleaseAudit")) {
            // 通过解活的审核操作过来的，可以审核
            return;
        }
        if (variables.containsKey("const_operate_var")) {
            return;
        }
        String revenueSort = revenue.getString("revenuesort");
        if (RevenueSortEnum.redeem_revenue.getValue().equals(revenueSort)) {
            // 解活收益类型的收益单据此处不允许审核
            addErrorMessage(extData, ResManager.loadKDString("解活收益类型的收益单据此处不允许审核。",
                    "DptRevenueAuditValidator_1", "tmc-cim-business"));
        } else if (RevenueSortEnum.redeposit_revenue.getValue().equals(revenueSort)) {
            // 续存收益类型的收益单据此处不允许审核
            addErrorMessage(extData, ResManager.loadKDString("续存收益类型的收益单据此处不允许审核。",
                    "DptRevenueAuditValidator_2", "tmc-cim-business"));
        }

    }

    private void validateLastRevenueDate(ExtendedDataEntity extData, DynamicObject revenue, Map<Long, DynamicObject> idToBillMap) {
        DynamicObject depositBill = idToBillMap.get(revenue.getLong("sourcebillid"));
        // A bill whose deposit is not in the map, or whose deposit has no last revenue date,
        // passes this rule.
        if (EmptyUtil.isEmpty(depositBill) || EmptyUtil.isEmpty(depositBill.getDate("lastrevenuedate"))) {
            return;
        }
        // Fails only when both dates exist, differ and the bill is not initial data. If the
        // deposit's date has moved later than the one copied onto the bill, the bill fails, while
        // equal dates or isinit true pass. compareTo works on the exact instant, so a difference
        // only in time of day also counts.
        if (EmptyUtil.isNoEmpty(revenue.getDate("lastrevenuedate"))
                && depositBill.getDate("lastrevenuedate").compareTo(revenue.getDate("lastrevenuedate")) != 0
                && !revenue.getBoolean("isinit")) {
            // 存款单的上次收益日期已变更，请删除后重新生成存款收益处理单。
            addErrorMessage(extData, ResManager.loadKDString("存款单的上次收益日期已变更，请删除后重新生成存款收益处理单。","DptRevenueSubmitValidator_1", "tmc-cim-business"));
        }
    }
}
