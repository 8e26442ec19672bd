/*
 * Checks a release bill before submission against the deposit bill referenced in finbillno. A
 * missing deposit reference adds one error and skips every other check for that entity. Otherwise
 * validate runs the checks in this order: the demand-rate check (only when isrevenue is set), the
 * pending-release query, the amount and date comparisons, the direct-link failure query, the
 * in-transit redeposit check and the interest range check. Every check only adds messages, so one
 * bill can collect several errors at once. The two queries search cim_release for other bills on
 * the same deposit and exclude this bill by id.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.enums.BebankStatusEnum;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 解活单-提交验证器
 */
public class DepositReleaseSubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // These are the release-bill fields the checks read. Deposit-side values such as intdate,
        // expiredate or interesttype are read through the finbillno reference instead.
        selector.add("finbillno");
        selector.add("surplusamount");
        selector.add("amount");
        selector.add("lastredeemdate");
        selector.add("redeemdate");
        selector.add("isrevenue");
        selector.add("realrevenue");
        selector.add("redepositamount");
        selector.add("releasetype");
        selector.add("tradechannel");
        selector.add("finorginfo");
        selector.add("rangemin");
        selector.add("rangemax");
        selector.add("interestrate");
        selector.add("accepttransfer");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendData : dataEntity) {
            DynamicObject releaseBill = extendData.getDataEntity();
            DynamicObject depositF7 = releaseBill.getDynamicObject("finbillno");
            if (EmptyUtil.isEmpty(depositF7)) {
                addErrorMessage(extendData, ResManager.loadKDString("存款单号不能为空。",
                    "DepositReleaseSubmitValidator_9", "tmc-cim-business"));
                // Skipping here matters because every later check except the amount check reads
                // depositF7.
                continue;
            }
            boolean isRevenue = releaseBill.getBoolean("isrevenue");
            if (isRevenue) {
                // 计算收益时验证
                this.validateWhenOpenIsRevenue(extendData, releaseBill, depositF7);
            }
            // 是否存在未审核的解活单
            this.validateExistsReleaseBill(extendData, releaseBill, depositF7);
            // 验证解活金额
            this.validateRedeemAmount(extendData, releaseBill);
            // 验证解活日期
            this.validateRedeemDate(extendData, releaseBill, depositF7);
            // 存在直连提交异常
            this.validateExistsFailNotReDo(extendData, releaseBill, depositF7);
            // 存在在途续存单时不允许提交
            if (DepositHelper.isExistsRedepositBill(depositF7.getString("number"))) {
                // The redeposit lookup is keyed by the deposit bill's number field, not by its
                // primary key.
                addErrorMessage(extendData, ResManager.loadKDString("该存款单存在在途的续存单，请将续存单删除后再操作。",
                    "DepositReleaseSubmitValidator_11", "tmc-cim-business"));
            }

            // 当存款类型为区间时，验证存款利率是否在最小利率和最大利率区间范围内
            this.validateRangeRate(extendData, releaseBill, depositF7);
        }
    }

    // 是否存在未审核的解活单
    private void validateExistsReleaseBill(ExtendedDataEntity extendData, DynamicObject releaseBill,
                                           DynamicObject depositF7) {
        // Matches unaudited release bills on the same deposit. Excluding this bill's own id keeps
        // it from finding itself. Example: deposit D has audited R1 and saved R2 being submitted.
        // R1 fails the status filter and R2 fails the id filter, so no error is added.
        QFilter qFilter = new QFilter("finbillno", "=", depositF7.getPkValue());
        qFilter.and("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
        qFilter.and("id", "!=", releaseBill.getPkValue());
        boolean exists =
            TmcDataServiceHelper.exists(CimEntityEnum.cim_release.getValue(), qFilter.toArray());
        if (exists) {
            addErrorMessage(extendData, ResManager.loadKDString(
                "存款单下存在流程中的解活单记录未处理，不能提交。", "DepositReleaseSubmitValidator_2",
                "tmc-cim-business"));
        }
    }

    // 验证解活金额
    private void validateRedeemAmount(ExtendedDataEntity extendData, DynamicObject releaseBill) {
        // Equal amounts pass: an amount of 100 against a surplus of 100 gives compareTo 0 and no
        // error, while 100.01 gives 1 and an error.
        BigDecimal surplusAmount = releaseBill.getBigDecimal("surplusamount"); // 可解活金额
        BigDecimal releaseAmount = releaseBill.getBigDecimal("amount");// 解活金额
        // 解活金额大于可解活金额, 不满足
        if (releaseAmount.compareTo(surplusAmount) > 0) {
            addErrorMessage(extendData, ResManager.loadKDString("解活金额不允许超过可解活金额。",
                "DepositReleaseSubmitValidator_3", "tmc-cim-business"));
        }
    }

    // 验证解活日期
    private void validateRedeemDate(ExtendedDataEntity extendData, DynamicObject releaseBill, DynamicObject depositF7) {
        Date redeemDate = releaseBill.getDate("redeemdate");// 解活日期
        // Without a redeem date none of the date rules apply, so the method returns before any
        // comparison.
        if (EmptyUtil.isEmpty(redeemDate)) {
            return;
        }

        // lastredeemdate is optional, and the comparison runs only when it is set. A release on
        // the same day as the previous one passes, because only strictly earlier dates are
        // rejected.
        Optional.ofNullable(releaseBill.getDate("lastredeemdate")).ifPresent(lastDate -> {
            // 解活日期小于上次解活日期, 不满足
            if (redeemDate.compareTo(lastDate) < 0) {
                this.addErrorMessage(extendData, ResManager.loadKDString("解活日期需大于或等于上次解活时间。",
                        "DepositReleaseSubmitValidator_4", "tmc-cim-business"));
            }
        });

        // A redeem date equal to the value date passes; only an earlier one is rejected.
        Date intDate = depositF7.getDate("intdate"); // 存款起息日
        // 解活日期小于存款起息日, 不满足
        if (redeemDate.compareTo(intDate) < 0) {
            this.addErrorMessage(extendData, ResManager.loadKDString("解活日期不能小于存款起息日。",
                    "DepositReleaseSubmitValidator_6", "tmc-cim-business"));
        }

        Date lastRevenueDate = depositF7.getDate("lastrevenuedate");
        // lastrevenuedate is compared only when present, so a deposit with no recorded revenue
        // skips this rule.
        if (EmptyUtil.isNoEmpty(lastRevenueDate) && redeemDate.compareTo(lastRevenueDate) < 0) {
            this.addErrorMessage(extendData, ResManager.loadKDString("解活日期需大于等于上次收益时间。",
                    "DepositReleaseSubmitValidator_12", "tmc-cim-business"));
        }

        // For accepttransfer bills the bound is strict. A redeem date equal to expiredate gives
        // compareTo 0, which satisfies >= 0 and adds the error, whereas the other date rules here
        // accept equality.
        if (releaseBill.getBoolean("accepttransfer") && redeemDate.compareTo(depositF7.getDate("expiredate")) >= 0) {
            this.addErrorMessage(extendData, ResManager.loadKDString("大额存单场景下解活日期需小于存款到期日。",
                    "DepositReleaseSubmitValidator_14", "tmc-cim-business"));
        }
    }

    // 计算收益时验证
    private void validateWhenOpenIsRevenue(ExtendedDataEntity extendData, DynamicObject releaseBill,
                                           DynamicObject depositF7) {
        // If the deposit reference, the release type or the redeem date is empty, the method
        // returns without error, since all three are passed to DepositHelper.judgeUseDemandRate.
        Date redeemDate = releaseBill.getDate("redeemdate");
        String releaseType = releaseBill.getString("releasetype");
        // 存款单,解活类型,解活日期 有为空的,跳过验证
        if (EmptyUtil.isAnyoneEmpty(depositF7, releaseType, redeemDate)) {
            return;
        }

        // 受让转让时，无需填写活期利率
        if(releaseBill.getBoolean("accepttransfer")){
            return;
        }

        // 需使用活期利率计算收益时，必须填写活期利率
        if (DepositHelper.judgeUseDemandRate(depositF7, releaseType, redeemDate)
                && EmptyUtil.isEmpty(releaseBill.getBigDecimal("demandrate"))) {
            // The error is added only when the helper reports that the demand rate applies and
            // demandrate on the release bill is empty.
            this.addErrorMessage(extendData, ResManager.loadKDString("请填写“活期利率（%）”。",
                "DepositReleaseSubmitValidator_5", "tmc-cim-business"));
        }
    }

    // 存在直连提交异常
    private void validateExistsFailNotReDo(ExtendedDataEntity extendData, DynamicObject releaseBill,
        DynamicObject depositF7) {
        // Only bills on the ONLINE trade channel are checked; for any other channel this method
        // adds nothing.
        String tradeChannel = releaseBill.getString("tradechannel");
        // 交易渠道为银企直联
        if (StringUtils.equals(TradeChannelEnum.ONLINE.getValue(), tradeChannel)) {
            // 存在直连状态不等于成功状态的解活单
            QFilter beiFilter = new QFilter("finbillno", "=", depositF7.getPkValue());
            // Matches other release bills on the same deposit whose bebankstatus differs from TS
            // and whose isresubmit is not true. A single match blocks this submission.
            beiFilter.and("id", "!=", releaseBill.getPkValue());
            beiFilter.and("bebankstatus", "!=", BebankStatusEnum.TS.getValue());
            // 已失败重提的不验证
            beiFilter.and("isresubmit","!=",Boolean.TRUE);
            boolean beiExists =
                TmcDataServiceHelper.exists(CimEntityEnum.cim_release.getValue(), beiFilter.toArray());
            if (beiExists) {
                this.addErrorMessage(extendData, ResManager.loadKDString(
                    "存款单下存在\"直连提交状态\"不等于成功且未发起失败重提的解活单，请先进行失败重提。",
                    "DepositReleaseSubmitValidator_10", "tmc-cim-business"));
            }
        }

    }

    // 当存款类型为区间时，验证存款利率是否在最小利率和最大利率区间范围内
    private void validateRangeRate(ExtendedDataEntity extendData, DynamicObject releaseBill,
        DynamicObject depositF7) {
        // Only range-type deposits are checked. The bounds and the rate come from the release
        // bill, not from the deposit.
        if (InterestTypeEnum.isRange(depositF7.getString("interesttype"))) {
            BigDecimal rangeMin = releaseBill.getBigDecimal("rangemin");
            BigDecimal rangeMax = releaseBill.getBigDecimal("rangemax");
            BigDecimal interestRate = releaseBill.getBigDecimal("interestrate");

            // Both bounds are inclusive: with rangemin 1.5 and rangemax 2.5, a rate of 2.5 passes
            // and 2.6 fails. The message key reuses the DepositApplySubmitValidator prefix.
            if (interestRate.compareTo(rangeMin) < 0 || interestRate.compareTo(rangeMax) > 0) {
                this.addErrorMessage(extendData, ResManager.loadKDString("存款利率需在利率区间范围内。",
                    "DepositApplySubmitValidator_17", "tmc-cim-business"));
            }
        }
    }

}
