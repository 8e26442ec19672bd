/*
 * Holds the rate types fixed, float and range. There is one check method per type, and a lookup
 * from a stored value to its localised name.
 */
package kd.tmc.cim.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 利率类型
 */
public enum InterestTypeEnum {

    FIXED("fixed", "固定利率", "InterestTypeEnum_0"),
    FLOAT("float", "浮动利率", "InterestTypeEnum_1"),
    RANGE("range", "区间利率", "InterestTypeEnum_2");

    private final String value;
    private final String name;
    private final String resKey;

    InterestTypeEnum(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, resKey, "tmc-cim-common");
    }

    /**
     * 按值取显示名称，未知值返回空串
     */
    public static String getName(String value) {
        // The search runs over values() in declaration order. At most one constant can match,
        // since each value is distinct.
        for (InterestTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type.getName();
            }
        }
        // An unknown or null value gives "" rather than null, so callers can show the result
        // directly.
        return "";
    }

    /**
     * The constant comes first in each comparison, so a null value gives false from all three
     * checks.
     */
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
