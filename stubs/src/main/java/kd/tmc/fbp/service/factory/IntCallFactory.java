// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.service.factory;

import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.service.inst.interest.IIntCallStragety;
import kd.tmc.fbp.service.inst.interest.SimpleIntCallStragety;

/** Gives the interest strategy of a repayment way. */
public final class IntCallFactory {

    private IntCallFactory() {
    }

    /**
     * Both repayment ways accrue simple interest on the outstanding principal, so both get the
     * simple-interest strategy; repayments are taken from the request.
     */
    public static IIntCallStragety getInstance(RepaymentWayEnum repayWay) {
        return new SimpleIntCallStragety();
    }
}
