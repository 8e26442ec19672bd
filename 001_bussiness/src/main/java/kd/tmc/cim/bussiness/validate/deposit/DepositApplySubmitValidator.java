/*
 * Checks a deposit application on submit, with different rules for each application type. validate
 * reads applytype and sends deposit, release and subsist applications to their own groups of
 * checks. Inquiry deposits are checked only for a scheme entry and then skip the rate-range check,
 * while all other applications end with validateRangeRate. Every check reports through
 * addErrorMessage and none stops the others, so one bill can collect several messages. The
 * in-transit checks query the application, release and deposit entities for unaudited bills that
 * are tied to the same deposit bill.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.enums.DepositApplyTypeEnum;
import kd.tmc.cim.common.enums.ReleaseTypeEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 存款业务申请单提交校验器
 */
public class DepositApplySubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Appends to the parent's selector the fields and entries that the type-specific checks
        // read.
        List<String> selector = super.getSelector();
        selector.add("estimatedate");
        selector.add("releaseamount");
        selector.add("deposit");
        //申请类型
        selector.add("applytype");
        //到期转存
        selector.add("expireredeposit");
        selector.add("investvarieties");
        //解活类型
        selector.add("releasetype");
        // 提前通知天数
        selector.add("prenoticeday");
        // 期限
        selector.add("term");
        // 到期日
        selector.add("deadline");
        //交易渠道
        selector.add("tradechannel");
        //询价标志
        selector.add("inquiry");
        //存款方案
        selector.add("entry");
        //供询价存款方案
        selector.add("s_entry");
        //最小利率
        selector.add("rangemin");
        //最大利率
        selector.add("rangemax");
        //利率
        selector.add("interestrate");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendData : dataEntity) {
            DynamicObject depositApplyBill = (DynamicObject) extendData.getDataEntity();
            // Dispatches on applytype. An application type outside the three listed here goes
            // straight to the rate-range check.
            if (DepositApplyTypeEnum.DEPOSIT.getValue().equals(depositApplyBill.getString("applytype"))) {
                doDepositValidate(extendData);
                // validateApplyAmt checks applytype and the inquiry flag again, so for an inquiry
                // deposit it returns without checking the amount.
                validateApplyAmt(extendData, depositApplyBill);
                //询价
                boolean isInquiry = depositApplyBill.getBoolean("inquiry");
                if (isInquiry) {
                    // 选择方案号 or 方案卡信息 (二选一必录)
                    DynamicObjectCollection schemeCards = depositApplyBill.getDynamicObjectCollection("s_entry");
                    DynamicObjectCollection entryList = depositApplyBill.getDynamicObjectCollection("entry");
                    // Inquiry deposits need at least one row in either the scheme-card entry or
                    // the scheme entry. An error is raised only when both are empty.
                    if (CollectionUtils.isEmpty(schemeCards) && CollectionUtils.isEmpty(entryList)) {
                        addErrorMessage(extendData, ResManager.loadKDString("请填写存款方案信息。",
                                "DepositApplySubmitValidator_5", "tmc-cim-business"));
                    }
                    // Skips validateRangeRate for inquiry deposits, whether or not the entry check
                    // failed.
                    continue;
                }
            } else if (DepositApplyTypeEnum.RELEASE.getValue().equals(depositApplyBill.getString("applytype"))) {
                doReleaseValidate(extendData);
                validateExistDoingBill(extendData);
            } else if (DepositApplyTypeEnum.SUBSIST.getValue().equals(depositApplyBill.getString("applytype"))) {
                validateExpireRedeposit(extendData);
                validateExistDoingBill(extendData);
            }
            // Reached by non-inquiry deposits, release applications, subsist applications and any
            // other apply type.
            validateRangeRate(extendData, depositApplyBill);
        }
    }

    /**
     * 存款类校验
     */
    private void doDepositValidate(ExtendedDataEntity extendData) {
        // 提前通知天数必录
        validatePrenoticeDay(extendData);
        // 校验 到期转存
        validateExpireRedeposit(extendData);
    }

    /**
     * 解活类校验
     */
    private void doReleaseValidate(ExtendedDataEntity extendData) {
        // Runs the amount, date and pending-release checks against the linked deposit bill, then
        // the expire-redeposit rule, which gives release applications their own case.
        final DynamicObject depositApplyBill = (DynamicObject) extendData.getDataEntity();
        DynamicObject depositBill = (DynamicObject) depositApplyBill.getDynamicObject("deposit");
        checkReleaseAmount(extendData, depositApplyBill, depositBill);
        checkEstimateDate(extendData, depositApplyBill, depositBill);
        checkDepositBill(extendData, depositBill);
        // 校验 到期转存
        this.validateExpireRedeposit(extendData);
    }

    /**
     * Blocks submission while the deposit bill has a release record (cim_release linked through
     * finbillno) that is not yet audited. Nothing is checked when no deposit bill is linked.
     */
    private void checkDepositBill(ExtendedDataEntity extendData, DynamicObject depositBill) {
        // 存款单下存在流程中的解活单记录未处理，不能提交
        if (EmptyUtil.isNoEmpty(depositBill)) {
            QFilter qFilter = new QFilter("finbillno", "=", depositBill.getPkValue());
            qFilter.and("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
            boolean exists = TmcDataServiceHelper.exists(CimEntityEnum.cim_release.getValue(), qFilter.toArray());
            if (exists) {
                addErrorMessage(extendData, ResManager.loadKDString("存款单下存在流程中的解活单记录未处理，不能提交。", "DepositApplySubmitValidator_3", "tmc-cim-business"));
            }
        }
    }

    private void checkReleaseAmount(ExtendedDataEntity extendData, DynamicObject depositApplyBill, DynamicObject depositBill) {
        // 解活本金金额
        BigDecimal releaseAmount = depositApplyBill.getBigDecimal("releaseamount");
        // 解活金额必输且金额大于0
        if (BigDecimal.ZERO.compareTo(releaseAmount) >= 0) {
            addErrorMessage(extendData, ResManager.loadKDString("解活本金金额需大于0。", "DepositApplySubmitValidator_6", "tmc-cim-business"));
        }
        //解活金额小于等于所选择存款单的剩余可解活金额(仅关联了存款单时才需校验)
        if (EmptyUtil.isNoEmpty(depositBill)) {
            BigDecimal surplusAmount = depositBill.getBigDecimal("surplusamount");
            if (releaseAmount.compareTo(surplusAmount) > 0) {
                addErrorMessage(extendData, ResManager.loadKDString("解活本金金额需小于等于所选择存款单的剩余金额。",
                        "DepositApplySubmitValidator_7", "tmc-cim-business"));
            }
        }
    }

    private void checkEstimateDate(ExtendedDataEntity extendData, DynamicObject depositApplyBill, DynamicObject depositBill) {
        // 预计解活日期要≥关联的存款单的存款起息日
        Date estimateDate = depositApplyBill.getDate("estimatedate");
        // Like checkReleaseAmount and checkDepositBill, a missing depositBill gives no value date.
        Date intDate = EmptyUtil.isNoEmpty(depositBill) ? depositBill.getDate("intdate") : null;
        // No error is raised when either date is empty. A release date equal to the value date
        // passes, because only compareTo < 0 fails.
        if (EmptyUtil.isNoEmpty(estimateDate) && EmptyUtil.isNoEmpty(intDate)
                && estimateDate.compareTo(intDate) < 0) {
            addErrorMessage(extendData, ResManager.loadKDString("预计解活日期需大于等于所选存款单的存款起息日。",
                    "DepositApplySubmitValidator_2", "tmc-cim-business"));
        }
    }

    /**
     * 校验到期转存不录
     */
    private void validateExpireRedeposit(ExtendedDataEntity extendData) {
        DynamicObject depositApply = (DynamicObject) extendData.getDataEntity();
        String expireRedeposit = depositApply.getString("expireredeposit");
        // A filled expireredeposit always passes, so the rule below only decides whether an empty
        // value is an error.
        if (EmptyUtil.isNoEmpty(expireRedeposit)) {
            return;
        }
        String applyType = depositApply.getString("applytype");
        String releaseType = depositApply.getString("releasetype");
        // 投资品种为固定期限
        DynamicObject investVarieties = depositApply.getDynamicObject("investvarieties");
        // When the variety or apply type is missing, the field is not required. Deposit and subsist
        // applications have no release type.
        if (EmptyUtil.isAnyoneEmpty(investVarieties, applyType)) {
            return;
        }
        String investType = investVarieties.getString("investtype");
        // The field is required only for fixed-term varieties, and then only for deposit and
        // subsist applications, or for release applications whose release type is expire. For
        // example, an empty field on a fixed-term release with release type expire fails, but with
        // any other release type it passes.
        boolean isMustInput = InvestTypeEnum.isFixed(investType) && (StringUtils.equals(applyType, DepositApplyTypeEnum.DEPOSIT.getValue())
                || StringUtils.equals(applyType, DepositApplyTypeEnum.SUBSIST.getValue()) ||
                (StringUtils.equals(applyType, DepositApplyTypeEnum.RELEASE.getValue()) &&
                        StringUtils.equals(releaseType, ReleaseTypeEnum.expire.getValue())));
        if (isMustInput) {
            addErrorMessage(extendData, ResManager.loadKDString("请按要求填写“到期续存”字段。", "DepositApplySubmitValidator_8", "tmc-cim-business"));
        }
    }

    /**
     * 校验提前通知天数
     */
    private void validatePrenoticeDay(ExtendedDataEntity extendData) {
        DynamicObject depositApply = (DynamicObject) extendData.getDataEntity();
        DynamicObject investVarieties = depositApply.getDynamicObject("investvarieties");
        // Without an investment variety, neither the notice-day nor the term rules can be decided,
        // so both are skipped.
        if (EmptyUtil.isEmpty(investVarieties)) {
            return;
        }
        String investType = investVarieties.getString("investtype");
        String preNoticeDay = depositApply.getString("prenoticeday");
        // Notice-type varieties require prenoticeday.
        if (EmptyUtil.isEmpty(preNoticeDay) && InvestTypeEnum.isNotice(investType)) {
            addErrorMessage(extendData, ResManager.loadKDString("请按要求填写“提前通知天数”字段。",
                    "DepositApplySubmitValidator_9", "tmc-cim-business"));
        }
        if (InvestTypeEnum.isFixed(investType)) {
            String term = depositApply.getString("term");
            String deadLine = depositApply.getString("deadline");
            String tradechannel = depositApply.getString("tradechannel");
            // && binds tighter than ||, so this fails when the channel is not online and term is
            // empty, or when the channel is online and deadline is empty.
            if (!StringUtils.equals(tradechannel, TradeChannelEnum.ONLINE.getValue())
                    && EmptyUtil.isEmpty(term) || StringUtils.equals(tradechannel, TradeChannelEnum.ONLINE.getValue()) && EmptyUtil.isEmpty(deadLine)) {
                addErrorMessage(extendData, ResManager.loadKDString("期限不能为空。", "DepositDealSubmitValidator_2", "tmc-cim-business"));
            }
        }
    }

    private void validateApplyAmt(ExtendedDataEntity extendData, DynamicObject depositApplyBill) {
        String applyType = depositApplyBill.getString("applytype");
        // Only non-inquiry deposit applications need a positive amount. For example, an amount of
        // 0 or -10 fails.
        if (!StringUtils.equals(DepositApplyTypeEnum.DEPOSIT.getValue(), applyType) || depositApplyBill.getBoolean("inquiry")) {
            return;
        }
        BigDecimal amt = depositApplyBill.getBigDecimal("amount");
        if (BigDecimal.ZERO.compareTo(amt) >= 0) {
            addErrorMessage(extendData, ResManager.loadKDString("存款金额需大于0。", "DepositApplySubmitValidator_4", "tmc-cim-business"));
        }
    }

    /**
     * 此存款单下存在非“已审核”的解活申请单、续存申请单、解活单或续存生成的存款单时，不能提交
     */
    private void validateExistDoingBill(ExtendedDataEntity extendData) {
        // Runs four separate existence queries against one linked deposit bill, each adding its
        // own message. Any mix of the four in-transit kinds can therefore be reported together.
        DynamicObject depositApply = (DynamicObject) extendData.getDataEntity();
        DynamicObject depositBill = depositApply.getDynamicObject("deposit");
        // With no linked deposit there are no in-transit bills to look for.
        if (EmptyUtil.isEmpty(depositBill)) {
            return;
        }
        Object depositId = depositBill.getPkValue();
        // statusFilter, which matches bills that are not yet audited, is reused in all four
        // queries.
        QFilter statusFilter = new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
        // Leaves the application being submitted out of its own in-transit search.
        QFilter applyIdFilter = new QFilter("id", "!=", depositApply.getPkValue());
        // 解活
        QFilter releTypeFilter = new QFilter("applytype", "=", DepositApplyTypeEnum.RELEASE.getValue());
        QFilter depositIdFilter = new QFilter("deposit", "=", depositId);
        boolean exists = QueryServiceHelper.exists("cim_deposit_apply",
                new QFilter[]{statusFilter, releTypeFilter, depositIdFilter, applyIdFilter});
        if (exists) {
            addErrorMessage(extendData, ResManager.loadKDString("操作失败，存在在途的解活申请单。",
                    "DepositApplySubmitValidator_10", "tmc-cim-business"));
        }
        // 续存
        QFilter subsistFilter = new QFilter("applytype", "=", DepositApplyTypeEnum.SUBSIST.getValue());
        exists = QueryServiceHelper.exists("cim_deposit_apply",
                new QFilter[]{statusFilter, subsistFilter, depositIdFilter, applyIdFilter});
        if (exists) {
            addErrorMessage(extendData, ResManager.loadKDString("操作失败，存在在途的续存申请单。",
                    "DepositApplySubmitValidator_11", "tmc-cim-business"));
        }
        // Release bills are linked to the deposit through finbillno, not through a deposit field,
        // so the application-id filter does not apply here.
        QFilter depositFilterRe = new QFilter("finbillno", "=", depositId);
        exists = QueryServiceHelper.exists("cim_release", new QFilter[]{statusFilter, depositFilterRe});
        if (exists) {
            addErrorMessage(extendData, ResManager.loadKDString("操作失败，存在在途的解活单。",
                    "DepositApplySubmitValidator_12", "tmc-cim-business"));
        }
        // Matches unaudited deposit bills that were generated by redeposit from this deposit's
        // number.
        QFilter isRedepositFilter = new QFilter("isredepositgenerate", "=", Boolean.TRUE);
        QFilter srcNumFilter = new QFilter("srcdepositno", "=", depositBill.getString("number"));
        exists = QueryServiceHelper.exists("cim_deposit", new QFilter[]{statusFilter, isRedepositFilter, srcNumFilter});
        if (exists) {
            // When the deposit has no investment variety, id 0 is queried. If no row comes back,
            // the message falls to the 续存 wording.
            Long invarId = Optional.ofNullable(depositBill.getDynamicObject("investvarieties")).map(r -> r.getLong("id")).orElse(0L);
            DynamicObject invarDyn = QueryServiceHelper.queryOne("cim_investvarieties", "investtype", new QFilter[]{new QFilter("id", "=", invarId)});
            String tips;
            // Notice-type varieties get the 转存 wording, and every other case gets the 续存 wording.
            if (EmptyUtil.isNoEmpty(invarDyn) && InvestTypeEnum.isNotice(invarDyn.getString("investtype"))) {
                tips = ResManager.loadKDString("操作失败，存在在途的转存单。", "DepositApplySubmitValidator_14", "tmc-cim-business");
            } else {
                tips = ResManager.loadKDString("操作失败，存在在途的续存单。", "DepositApplySubmitValidator_13", "tmc-cim-business");
            }
            addErrorMessage(extendData, tips);
        }
    }

    private void validateRangeRate(ExtendedDataEntity extendData, DynamicObject depositApply) {
        // Every message returned by DepositHelper is added to this entity. The false flag is
        // passed to it unchanged.
        List<String> msgList = DepositHelper.validateRangeRate(depositApply, false);
        if (EmptyUtil.isNoEmpty(msgList)) {
            for (String msg : msgList) {
                addErrorMessage(extendData, msg);
            }
        }
    }
}
