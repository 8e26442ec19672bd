// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.enums;

/** Sign applied to a floating rate's float points. */
public enum RateSignEnum {
    ADD("+"),
    SUBTRACT("-");

    private final String value;

    RateSignEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
