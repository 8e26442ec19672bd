// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.model.interest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Input of an interest calculation: the bill, its rates and its principal repayments. */
public class IntCalRequest {
    private BizBillInfo bizBill;
    private Set<RateInfo> rateList = new HashSet<>();
    private List<PlanCallResult> repayList = new ArrayList<>();

    public BizBillInfo getBizBill() {
        return bizBill;
    }

    public void setBizBill(BizBillInfo bizBill) {
        this.bizBill = bizBill;
    }

    public Set<RateInfo> getRateList() {
        return rateList;
    }

    public void setRateList(Set<RateInfo> rateList) {
        this.rateList = rateList;
    }

    public List<PlanCallResult> getRepayList() {
        return repayList;
    }

    public void setRepayList(List<PlanCallResult> repayList) {
        this.repayList = repayList;
    }
}
