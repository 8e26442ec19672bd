// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.service.inst.interest;

import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.model.interest.IntCalRequest;

/** Calculates the interest of a bill over its period. */
public interface IIntCallStragety {

    IntBillInfo callInt(IntCalRequest request);
}
