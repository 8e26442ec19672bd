// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.model.interest;

import java.util.Date;

import kd.tmc.fbp.common.enums.RepaymentWayEnum;

/** Input of a plan calculation: the period, the repayment way and the settlement scheme. */
public class RepayPlanCallRequest {
    private Date beginDate;
    private Date endDate;
    private RepaymentWayEnum repayWay;
    private RepaySchemeInfo schemeInfo;

    public Date getBeginDate() {
        return beginDate;
    }

    public RepayPlanCallRequest setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
        return this;
    }

    public Date getEndDate() {
        return endDate;
    }

    public RepayPlanCallRequest setEndDate(Date endDate) {
        this.endDate = endDate;
        return this;
    }


    public RepayPlanCallRequest setRepayWay(RepaymentWayEnum repayWay) {
        this.repayWay = repayWay;
        return this;
    }

    public RepaySchemeInfo getSchemeInfo() {
        return schemeInfo;
    }

    public void setSchemeInfo(RepaySchemeInfo schemeInfo) {
        this.schemeInfo = schemeInfo;
    }
}
