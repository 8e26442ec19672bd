package kd.tmc.cim.bussiness.opservice.deposit;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cim.common.enums.ExpireRedepositTypeEnum;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 存款续存/转存服务：定期存款与通知存款的"redeposit"操作，复制源存款单生成重定单（见 AbstractReDepositService）。
 * The new bill starts where the source ends (a notice deposit, which has no expiry, on the day of
 * the redeposit), with the source's interest up to then and its redeposit way, as the deposit
 * forms fill them for a redeposit bill.
 */
public class DepositReDepositService extends AbstractReDepositService {

    @Override
    void setExtValue(DynamicObject newDepositBill, DynamicObject depositBill) {
        Date expireDate = depositBill.getDate("expiredate");
        Date intDate = expireDate == null ? DateUtils.getCurrentDate() : expireDate;
        // 源单利息：定期自上次收益日次日起，否则自起息日起（同到期解活，DepositHelper.getIntCalcStartDate）；
        // 通知存款部分解活时自上次解活日起，否则自起息日起（同 NoticeDepositEdit.handleIntDateChange）
        boolean notice = DepositHelper.isNoticeDeposit(depositBill);
        Date beginDate = notice ? depositBill.getDate("intdate") : DepositHelper.getIntCalcStartDate(depositBill);
        if (notice && FinServiceStatusEnum.subscribe_part.getValue().equals(depositBill.getString("bizstatus"))
                && depositBill.getDate("lastredeemdate") != null) {
            beginDate = depositBill.getDate("lastredeemdate");
        }
        IntBillInfo intBillInfo = DepositHelper.calcDepositBillInt(depositBill, beginDate, intDate);
        BigDecimal srcInterest = intBillInfo == null ? BigDecimal.ZERO : intBillInfo.getAmount();
        String srcExpireRedeposit = depositBill.getString("expireredeposit");
        newDepositBill.set("intdate", intDate);
        // 到期日：线下按存款期限，线上按期限类型（同 DepositDealEdit.calExpireDate）
        newDepositBill.set("expiredate", TradeChannelEnum.isOnLine(depositBill.getString("tradechannel"))
                ? DepositHelper.calEndDate(intDate, depositBill.getString("deadline"))
                : TermHelper.getDateByBaseDate4ymd(depositBill.getString("term"), intDate));
        newDepositBill.set("srcexpireredeposit", srcExpireRedeposit);
        newDepositBill.set("srcinterest", srcInterest);
        // 本息续存时与通知存款：存款金额 = 源单剩余本金 + 源单利息（同 DepositDealEdit.reCalcDepositAmt、
        // NoticeDepositEdit.handleSrcInterestChange）
        BigDecimal principal = depositBill.getBigDecimal("surplusamount");
        newDepositBill.set("amount", notice || ExpireRedepositTypeEnum.isPrincipalInt(srcExpireRedeposit)
                ? principal.add(srcInterest) : principal);
    }
}
