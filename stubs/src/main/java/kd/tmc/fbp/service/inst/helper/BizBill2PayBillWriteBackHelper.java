// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.service.inst.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackParam;

/** Checks shared by the business bills' pay bill write-backs. */
public final class BizBill2PayBillWriteBackHelper {
    /** The trade channel value of a bill traded through the bank interface. */
    public static final String ONLINE_TRADE_CHANNEL = "online";

    private BizBill2PayBillWriteBackHelper() {
    }

    /**
     * A bill traded through the bank interface has already had its money moved by the bank, so its
     * pay bill must not be paid through the bank interface again.
     */
    public static void checkPayTypeWhenOnline(PayBillWriteBackParam param, DynamicObject sourceBill) {
        if (ONLINE_TRADE_CHANNEL.equals(sourceBill.getString("tradechannel")) && param.getPayBill().isOnlinePay()) {
            throw new KDBizException("交易渠道为银企互联的单据已由银行划款，付款单不能再通过银企互联支付。");
        }
    }
}
