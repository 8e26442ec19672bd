// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.enums;

/** Applications: value is the application number, id its identifier. */
public enum TmcAppEnum {
    TMC("tmc", "tmc"), CIM("cim", "cim"), IFM("ifm", "ifm");

    private final String value;
    private final String id;

    TmcAppEnum(String value, String id) {
        this.value = value;
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public String getId() {
        return id;
    }
}
