// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.enums;

/** Day-count basis: the number of days of a year that a year's rate is spread over. */
public enum BasisEnum {
    Actual_365("Actual_365", 365), Actual_360("Actual_360", 360), DEP_30_360("DEP_30_360", 360);

    private final String value;
    private final int yearDays;

    BasisEnum(String value, int yearDays) {
        this.value = value;
        this.yearDays = yearDays;
    }

    public String getValue() {
        return value;
    }

    /** Days of a year under this basis. */
    public int getYearDays() {
        return yearDays;
    }

    /** The basis with the given value, or null when no basis has it. */
    public static BasisEnum getEnum(String value) {
        for (BasisEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
