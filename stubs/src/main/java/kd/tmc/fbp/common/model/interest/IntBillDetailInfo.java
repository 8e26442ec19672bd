// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;
import java.util.Date;

/** One stretch of an interest calculation with a single principal and rate. */
public class IntBillDetailInfo {
    private int seq;
    private Date beginDate;
    private Date endDate;
    private int days;
    private BigDecimal principle = BigDecimal.ZERO;
    private BigDecimal rate = BigDecimal.ZERO;
    private int basisDay;
    private BigDecimal amount = BigDecimal.ZERO;

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /** Interest-bearing days of the stretch. */
    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public BigDecimal getPrinciple() {
        return principle;
    }

    public void setPrinciple(BigDecimal principle) {
        this.principle = principle;
    }

    /** Yearly rate in percent. */
    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    /** Days of a year the yearly rate is spread over (360 or 365). */
    public int getBasisDay() {
        return basisDay;
    }

    public void setBasisDay(int basisDay) {
        this.basisDay = basisDay;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }
}
