// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.log.enums;

/** Level of a payment trace log entry. */
public enum PayLogLevelEnum {
    INFO("INFO"), ERROR("ERROR");

    private final String value;

    PayLogLevelEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
