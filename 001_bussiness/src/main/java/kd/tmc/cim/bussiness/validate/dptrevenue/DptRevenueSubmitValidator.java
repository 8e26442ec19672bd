/*
 * Validates deposit revenue bills on submit against the deposit bills they came from. validate
 * maps each revenue's sourcebillid to its deposit through DepositHelper in one batch call. For
 * each revenue it then compares the last revenue dates, looks for other unaudited revenue bills of
 * the same deposit, and looks for unaudited, not written-off accrual bills of that deposit. A
 * revenue whose deposit is not in the map gets none of these checks.
 */
package kd.tmc.cim.bussiness.validate.dptrevenue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.PreIntOperateTypeEnum;
import kd.tmc.cim.common.enums.RevenueSortEnum;
import kd.tmc.cim.common.enums.WriteOffStatusEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DptRevenueSubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds the revenue fields read in validate and validateRevenueSave to the inherited
        // selector.
        List<String> selector = super.getSelector();
        selector.add("sourcebillid");
        selector.add("lastrevenuedate");
        selector.add("revenuesort");
        selector.add("isinit");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Collects all entities first so the deposit bills for the whole batch are fetched with a
        // single helper call rather than once per row.
        List<DynamicObject> revBills = Arrays.stream(dataEntity).map(r -> r.getDataEntity()).collect(Collectors.toList());
        // 存款单ID与单据的映射
        Map<Long, DynamicObject> idToBillMap = DepositHelper.getDepositId2BillMap(revBills.toArray(new DynamicObject[0]));
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject revenue = extData.getDataEntity();
            DynamicObject depositBill = idToBillMap.get(revenue.getLong("sourcebillid"));
            // With no matching deposit bill there is nothing to compare or query, so all three
            // checks are skipped for this revenue.
            if (EmptyUtil.isEmpty(depositBill)) {
                continue;
            }
            Date depositLastRevDate = depositBill.getDate("lastrevenuedate");
            Date revenueLastRevDate = revenue.getDate("lastrevenuedate");

            // Dates match when both are empty, or when both are set and compareTo returns 0; one
            // empty and one set counts as changed, e.g. a deposit with a last revenue date against
            // a revenue with none gives false.
            boolean isSame = (EmptyUtil.isEmpty(depositLastRevDate) && EmptyUtil.isEmpty(revenueLastRevDate))
                    || (!EmptyUtil.isAnyoneEmpty(depositLastRevDate, revenueLastRevDate) && depositLastRevDate.compareTo(revenueLastRevDate) == 0);

            // Revenues created by initialisation (isinit) are exempt from the date check, but
            // still go through the two checks below.
            if (!isSame && !revenue.getBoolean("isinit")) {
                //提交时校验，存款单上次收益日期和当前单据“上次收益日期”是否相同
                addErrorMessage(extData, ResManager.loadKDString("存款单的上次收益日期已变更，请删除后重新生成存款收益处理单。", "DptRevenueSubmitValidator_1", "tmc-cim-business"));
            }
            // 校验当前收益单对应的存款单是否存在暂存和已提交的收益单
            validateRevenueSave(extData, revenue, depositBill);
            // 校验当前存款单，对应的存款预提流水是否存在在途数据
            validateExistPreIntBill(extData, depositBill);
        }
    }

    /**
     * 校验当前收益单对应的存款单是否存在暂存和已提交的收益单
     *
     * @param extData
     * @param revenue
     * @param depositBill
     */
    private void validateRevenueSave(ExtendedDataEntity extData, DynamicObject revenue, DynamicObject depositBill) {

        // Only redeem and redeposit revenue sorts are checked here; other sorts return without a
        // query.
        if (RevenueSortEnum.redeem_revenue.getValue().equals(revenue.getString("revenuesort"))
                || RevenueSortEnum.redeposit_revenue.getValue().equals(revenue.getString("revenuesort"))) {
            // 校验是否存在暂存、提交的解活收益单，避免一单多收
            QFilter qFilter = new QFilter("sourcebillid", "=", depositBill.getPkValue());
            qFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()));
            // Excludes the bill being submitted so it does not match itself.
            qFilter.and(new QFilter("id", "!=", revenue.getPkValue()));
            // Any other revenue bill of the same deposit that is not audited, whether saved or
            // submitted, makes exists true.
            boolean exists = QueryServiceHelper.exists("cim_dptrevenue", new QFilter[]{qFilter});
            if (!exists) {
                return;
            }
            // The message differs only by sort: redeem revenue refers to this deposit, redeposit
            // revenue to the source deposit.
            if (RevenueSortEnum.redeem_revenue.getValue().equals(revenue.getString("revenuesort"))) {
                addErrorMessage(extData, ResManager.loadKDString("该存款单存在暂存或已提交的收益单，请先删除或审核。", "DptRevenueSubmitValidator_2", "tmc-cim-business"));
            } else {
                addErrorMessage(extData, ResManager.loadKDString("源存款单存在暂存或已提交的收益单，请先删除或审核。", "DptRevenueSubmitValidator_3", "tmc-cim-business"));
            }
        }
    }

    private void validateExistPreIntBill(ExtendedDataEntity extData, DynamicObject depositBill) {
        // Runs for every revenue that has a mapped deposit, whatever its revenue sort.
        QFilter qFilter = new QFilter("sourcebillid", "=", depositBill.getPkValue());
        qFilter.and("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
        // 暂存、已提交的录入的预提数据
        qFilter.and("operatetype", "=", PreIntOperateTypeEnum.PREINT.getValue());
        // Only accrual entries not yet written off count; unaudited entries that are written off,
        // or of another operate type, do not block the submit.
        qFilter.and("writeoffstatus", "=", WriteOffStatusEnum.NO_WRITEOFF.getValue());
        DynamicObjectCollection preInts = QueryServiceHelper.query("cim_depositpreint", "billno", new QFilter[]{qFilter}, "");
        if (EmptyUtil.isNoEmpty(preInts)) {
            // All matching bill numbers are joined with commas into one message, e.g. two accruals
            // numbered P1 and P2 give "P1,P2".
            List<String> intPreBillList = preInts.stream().map(r -> r.getString("billno")).collect(Collectors.toList());
            addErrorMessage(extData, ResManager.loadKDString("存款单存在在途的预提单【%s】，请先审核或删除。", "DptRevenueSubmitValidator_4", "tmc-cim-business", String.join(",",
                    intPreBillList)));
        }
    }
}
