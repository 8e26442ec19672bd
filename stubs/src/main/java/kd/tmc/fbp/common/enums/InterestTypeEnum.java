// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.enums;

/** Interest type of a deposit: fixed rate, floating rate, or a rate range. */
public enum InterestTypeEnum {
    FIXED("fixed", "固定利率"), FLOAT("float", "浮动利率"), RANGE("range", "区间利率");

    private final String value;
    private final String name;

    InterestTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /** Display name of the type with the given value, or null for an unknown value. */
    public static String getName(String value) {
        for (InterestTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e.name;
            }
        }
        return null;
    }

    public static boolean isFixed(String value) {
        return FIXED.value.equals(value);
    }

    public static boolean isFloat(String value) {
        return FLOAT.value.equals(value);
    }

    public static boolean isRange(String value) {
        return RANGE.value.equals(value);
    }
}
