// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Result of an interest calculation: the total, the period, the settlement date and the stretches. */
public class IntBillInfo {
    private BigDecimal amount = BigDecimal.ZERO;
    private Date beginDate;
    private Date endDate;
    private Date bizDate;
    private String remark;
    private List<IntBillDetailInfo> details = new ArrayList<>();

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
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

    /** Date on which the interest is settled. */
    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    /** How the amount was reached, one stretch per line. */
    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public List<IntBillDetailInfo> getDetails() {
        return details;
    }

    public void setDetails(List<IntBillDetailInfo> details) {
        this.details = details;
    }
}
