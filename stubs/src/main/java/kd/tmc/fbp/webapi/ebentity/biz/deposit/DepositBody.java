// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.webapi.ebentity.biz.deposit;

import java.util.List;

/** Body of a deposit request or answer: its transaction details. */
public class DepositBody {
    private List<DepositDetail> details;

    public List<DepositDetail> getDetails() {
        return details;
    }

    public void setDetails(List<DepositDetail> details) {
        this.details = details;
    }
}
