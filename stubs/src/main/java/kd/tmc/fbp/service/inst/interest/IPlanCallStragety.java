// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.service.inst.interest;

import java.util.List;

import kd.tmc.fbp.common.model.interest.PlanCallResult;
import kd.tmc.fbp.common.model.interest.RepayPlanCallRequest;

/** Works out the settlement dates of a period. */
public interface IPlanCallStragety {

    List<PlanCallResult> createPlan(RepayPlanCallRequest request);
}
