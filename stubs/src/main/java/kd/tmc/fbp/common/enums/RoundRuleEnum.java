// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.enums;

/** Rounding of interest amounts: rounded is half-up. */
public enum RoundRuleEnum {
    rounded
}
