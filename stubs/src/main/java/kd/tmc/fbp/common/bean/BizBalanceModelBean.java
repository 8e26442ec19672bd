// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.bean;

import java.math.BigDecimal;

/** A running balance of an account in one currency. */
public class BizBalanceModelBean {
    private final BigDecimal amount;

    public BizBalanceModelBean(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getAmount() {
        return amount;
    }
}
