// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.webapi.ebentity.biz.paystatus;

import java.util.List;

/** Body of a status-change request. */
public class PayStatusBody {
    private int totalCount;
    private List<PayStatusDetail> details;

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public List<PayStatusDetail> getDetails() {
        return details;
    }

    public void setDetails(List<PayStatusDetail> details) {
        this.details = details;
    }
}
