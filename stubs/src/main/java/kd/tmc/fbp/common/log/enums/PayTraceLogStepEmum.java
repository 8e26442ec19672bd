// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.log.enums;

/** Step of the payment flow a trace log entry belongs to. */
public enum PayTraceLogStepEmum {
    PAY("PAY");

    private final String value;

    PayTraceLogStepEmum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
