// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.enums;

/** Type code of a financial institution type; the clearing house (settlement centre) is type 1. */
public enum FinOrgTypeEnum {
    CLEARINGHOUSE("1");

    private final String value;

    FinOrgTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
