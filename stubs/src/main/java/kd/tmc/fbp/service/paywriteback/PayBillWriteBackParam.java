// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.service.paywriteback;

import java.io.Serializable;
import java.math.BigDecimal;

/** What a pay bill operation tells the source bill's write-back: the operation and the pay bill. */
public class PayBillWriteBackParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String operate;
    private final PayBillInfo payBill;

    /** operate: save, submit, pay, delete, chargeback or renote. */
    public PayBillWriteBackParam(String operate, PayBillInfo payBill) {
        this.operate = operate;
        this.payBill = payBill;
    }

    public String getOperate() {
        return operate;
    }

    public PayBillInfo getPayBill() {
        return payBill;
    }

    /** The pay bill: its id, its source bill, its amount and currency, and whether it is paid through the bank interface. */
    public static class PayBillInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        private final Long payBillId;
        private final Long sourceBillId;
        private final BigDecimal amount;
        private final Long currencyId;
        private final boolean onlinePay;

        public PayBillInfo(Long payBillId, Long sourceBillId, BigDecimal amount, Long currencyId, boolean onlinePay) {
            this.payBillId = payBillId;
            this.sourceBillId = sourceBillId;
            this.amount = amount == null ? BigDecimal.ZERO : amount;
            this.currencyId = currencyId == null ? 0L : currencyId;
            this.onlinePay = onlinePay;
        }

        public Long getPayBillId() {
            return payBillId;
        }

        public Long getSourceBillId() {
            return sourceBillId;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public Long getCurrencyId() {
            return currencyId;
        }

        public boolean isOnlinePay() {
            return onlinePay;
        }
    }
}
