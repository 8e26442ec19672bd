/*
 * Decides whether a deposit bill or a financial subscription bill may be pushed on to a payment
 * bill. Each static method runs its checks in a fixed order and returns the localized message of
 * the first check that fails, so a caller sees one reason at a time. A null return means every
 * check passed. The two methods share no state and can be called in any order.
 */
package kd.tmc.cim.common.helper;

import java.math.BigDecimal;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.tmc.cim.common.enums.BebankStatusEnum;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class PushPayBillVerifyHelper {

    /**
     * Checks the deposit bill in two groups: general rules first, then transfer rules that run
     * only when accepttransfer is set. Passing innerAutoPushFlag as exactly "true" skips the audit
     * and deposit-status checks. Null or any other value keeps those checks, so a manual push of
     * an unaudited bill is refused at the audit check.
     */
    public static String verifyDepositBill(DynamicObject bizBill, BigDecimal payBillAmt, String innerAutoPushFlag) {
        // 数据校验
        {
            if (bizBill.getBoolean("isredepositgenerate")) {
                return ResManager.loadKDString("续存生成的存款单不能生成付款单。", "PushPayBillVerifyHelper_1", "tmc-cim-common", new Object[0]);
            }
            if (bizBill.getBoolean("isinit")) {
                return ResManager.loadKDString("初始化生成的存款单不能生成付款单。", "PushPayBillVerifyHelper_2", "tmc-cim-common", new Object[0]);
            }
            if (EmptyUtil.isNoEmpty(bizBill.getString("eassrcid"))) {
                return ResManager.loadKDString("EAS同步过来的数据不允许生成付款单。", "PushPayBillVerifyHelper_3",  "tmc-cim-common", new Object[0]);
            }
            // Only online trade channels need the bank-direct submit status to equal TS; bills on
            // other channels skip this test whatever their bebankstatus holds.
            if (TradeChannelEnum.isOnLine(bizBill.getString("tradechannel")) && !BebankStatusEnum.TS.getValue().equals(bizBill.getString("bebankstatus"))) {
                return ResManager.loadKDString("交易渠道为银企互联时，只有“直联提交状态”为成功的才能生成付款单。", "PushPayBillVerifyHelper_4", "tmc-cim-common", new Object[0]);
            }
            if (!StringUtils.equals(innerAutoPushFlag, "true")) {
                if (!BillStatusEnum.isAudit(bizBill.getString("billstatus"))) {
                    return ResManager.loadKDString("未审核单据不允许生成付款单。", "DepositPushPayValidator_3", "tmc-cim-business", new Object[0]);
                }
                if (!FinServiceStatusEnum.isSubscribeDone(bizBill.getString("bizstatus"))) {
                    return ResManager.loadKDString("存款业务状态为已存款才能生成付款单。", "DepositPushPayValidator_4", "tmc-cim-business", new Object[0]);
                }
            }
        }

        // 受让数据校验
        {
            boolean isTransfer = bizBill.getBoolean("accepttransfer");
            if (isTransfer) {
                // A missing deposit variety becomes an empty type, which never matches the
                // large-certificate type, so the bill is refused here instead of failing on null.
                String investType = Optional.ofNullable(bizBill.getDynamicObject("investvarieties"))
                    .map(r -> r.getString("investtype")).orElse("");
                if (!InvestTypeEnum.huge.getValue().equals(investType)) {
                    return ResManager.loadKDString("受让开启时，存款品种必须为大额存单。", "PushPayBillVerifyHelper_5",  "tmc-cim-common", new Object[0]);
                }
                // The amount check runs only when a release bill is found as this bill's source.
                // Without one, a transfer deposit passes once the type check is met.
                DynamicObject releaseBill = TmcBotpHelper.getSourceBill(bizBill.getDynamicObjectType().getName(),
                    bizBill.getPkValue(), "cim_release");
                if (EmptyUtil.isNoEmpty(releaseBill)) {
                    BigDecimal transferAmount = releaseBill.getBigDecimal("transferamount");
                    // Both the bill's own transfer amount and the payment amount must match the
                    // release bill's amount. compareTo ignores scale, so 100.00 and 100 count as
                    // equal, while 100 against 99.99 is refused. An empty release amount skips the
                    // test.
                    if (EmptyUtil.isNoEmpty(transferAmount) && (bizBill.getBigDecimal("transferamount")
                        .compareTo(transferAmount) != 0 || payBillAmt.compareTo(transferAmount) != 0))
                        return ResManager.loadKDString("解活单审核自动生成的受让的存款单，其转让金额必须等于解活单上的转让金额。", "PushPayBillVerifyHelper_6",  "tmc-cim-common", new Object[0]);
                }
            }
        }
        return null;
    }

    /**
     * Has no auto-push bypass, so the audit and subscribe-done checks always run. They run before
     * the init, renewal, EAS and online checks, so an unaudited init bill reports the audit
     * message.
     */
    public static String verifyFinsubBill(DynamicObject bizBill) {
        // 数据校验
        {
            if (!BillStatusEnum.isAudit(bizBill.getString("billstatus"))) {
                return ResManager.loadKDString("未审核单据不允许生成付款单。", "PushPayBillVerifyHelper_10", "tmc-cim-common", new Object[0]);
            }
            if (!FinServiceStatusEnum.isSubscribeDone(bizBill.getString("finservicestatus"))) {
                return ResManager.loadKDString("理财业务状态为已申购才能生成付款单。", "PushPayBillVerifyHelper_11", "tmc-cim-common", new Object[0]);
            }
            if (bizBill.getBoolean("isinit")) {
                return ResManager.loadKDString("初始化生成的理财申购单不能生成付款单。", "PushPayBillVerifyHelper_7", "tmc-cim-common", new Object[0]);
            }
            if (bizBill.getBoolean("isrenewal")) {
                return ResManager.loadKDString("续期生成的申购单不能生成付款单。", "PushPayBillVerifyHelper_8", "tmc-cim-common", new Object[0]);
            }
            if (EmptyUtil.isNoEmpty(bizBill.getString("eassrcid"))) {
                return ResManager.loadKDString("EAS同步过来的数据不允许生成付款单。", "PushPayBillVerifyHelper_3", "tmc-cim-common", new Object[0]);
            }
            if (TradeChannelEnum.isOnLine(bizBill.getString("tradechannel")) && !BebankStatusEnum.TS.getValue().equals(bizBill.getString("bebankstatus"))) {
                return ResManager.loadKDString("交易渠道为银企互联时，只有“在线理财办理状态”为成功的才能生成付款单。", "PushPayBillVerifyHelper_9", "tmc-cim-common", new Object[0]);
            }
        }
        return null;
    }

}
