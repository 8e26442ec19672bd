// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.webapi.ebentity.biz.finsubscribe;

import java.util.List;

/** Body of a subscription or redemption request or answer: its details. */
public class FinsubscribeBody {
    private List<FinsubscribeDetail> details;

    public List<FinsubscribeDetail> getDetails() {
        return details;
    }

    public void setDetails(List<FinsubscribeDetail> details) {
        this.details = details;
    }
}
