// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.enums;

/** Status of a bill at the bank interface: OS sent, TS succeeded, NC not confirmed, BP being processed, TF failed. */
public enum BeBillStatusEnum {
    OS("OS"),
    TS("TS"),
    NC("NC"),
    BP("BP"),
    TF("TF");

    private final String value;

    BeBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
