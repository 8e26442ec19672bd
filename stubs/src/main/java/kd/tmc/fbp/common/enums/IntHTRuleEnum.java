// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.enums;

/** Head/tail rule of an interest period: whether the first and the last day earn interest. */
public enum IntHTRuleEnum {
    headtail, headnotail, noheadtail, noheadnotail
}
