// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.enums;

/** How a floating rate is reset. */
public enum RateResetEnum {
    deadline("deadline");

    private final String value;

    RateResetEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
