// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.enums;

/** Type of a counterparty; the value is the entity the counterparty is picked from. */
public enum OppUnitTypeEnum {
    BOSORG("bos_org");

    private final String value;

    OppUnitTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
