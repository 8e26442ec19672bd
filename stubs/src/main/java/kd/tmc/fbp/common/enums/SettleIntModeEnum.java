// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.enums;

/** Interest settlement mode: gdpljx settles interest on fixed dates. */
public enum SettleIntModeEnum {
    gdpljx
}
