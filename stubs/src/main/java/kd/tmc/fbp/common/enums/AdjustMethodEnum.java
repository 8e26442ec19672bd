// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.enums;

/** How a date that falls on a non-working day is moved: forward to the next working day, backward to the previous one, the ad_ variants staying inside the month, or not at all. */
public enum AdjustMethodEnum {
    forward("forward"),
    backward("backward"),
    ad_forward("ad_forward"),
    ad_backward("ad_backward"),
    no_adjust("no_adjust");

    private final String value;

    AdjustMethodEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
