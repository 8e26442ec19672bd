// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.enums;

import java.util.Arrays;

/** Investment type of an investment variety. fixed, structure and huge form the fixed-term group. */
public enum InvestTypeEnum {
    fixed("fixed"), structure("structure"), huge("huge"), notice("notice"), finance("finance");

    private final String value;

    InvestTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

    /** Values of the fixed-term group. */
    public static String[] getFixedGroup() {
        return new String[]{fixed.value, structure.value, huge.value};
    }

    public static boolean isFixed(String value) {
        return Arrays.asList(getFixedGroup()).contains(value);
    }

    public static boolean isNotice(String value) {
        return notice.value.equals(value);
    }

    public static boolean isStructure(String value) {
        return structure.value.equals(value);
    }
}
