// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.enums;

/** Repayment way: dqhbdqhx principal and interest at maturity, zdyhk custom repayment. */
public enum RepaymentWayEnum {
    dqhbdqhx, zdyhk
}
