// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.service.factory;

import kd.tmc.fbp.service.inst.interest.IPlanCallStragety;
import kd.tmc.fbp.service.inst.interest.RevenuePlanCallStragety;

/** Gives plan strategies. */
public final class PlanCallStragetyFactory {

    private PlanCallStragetyFactory() {
    }

    public static IPlanCallStragety createRevenuePlanCallStragety() {
        return new RevenuePlanCallStragety();
    }
}
