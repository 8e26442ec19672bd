// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.enums;

/**
 * Settlement cycle of a revenue scheme. month, quarter, halfyear and year settle on chosen
 * months; day settles every given number of days.
 */
public enum RepaySchemeEnum {
    day("day", 0), month("month", 1), quarter("quarter", 3), halfyear("halfyear", 6), year("year", 12);

    private final String value;
    private final int monthStep;

    RepaySchemeEnum(String value, int monthStep) {
        this.value = value;
        this.monthStep = monthStep;
    }

    public String getValue() {
        return value;
    }

    /** Months between two settlements of a month-based cycle, 0 for the others. */
    public int getMonthStep() {
        return monthStep;
    }

    /** The scheme with the given value, or null when none has it. */
    public static RepaySchemeEnum getByValue(String value) {
        for (RepaySchemeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
