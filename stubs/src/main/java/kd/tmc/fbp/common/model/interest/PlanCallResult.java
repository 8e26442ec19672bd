// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One plan date. In a repayment list it is a principal repayment on bizDate, with payInt telling
 * whether the repayment settled the repaid part's interest itself; in an interest plan it is a
 * settlement date.
 */
public class PlanCallResult {
    private Date bizDate;
    private BigDecimal principle = BigDecimal.ZERO;
    private boolean payInt;

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public BigDecimal getPrinciple() {
        return principle;
    }

    public void setPrinciple(BigDecimal principle) {
        this.principle = principle;
    }

    public boolean isPayInt() {
        return payInt;
    }

    public void setPayInt(boolean payInt) {
        this.payInt = payInt;
    }
}
