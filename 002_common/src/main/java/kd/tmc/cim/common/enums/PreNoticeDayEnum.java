/*
 * Holds the advance-notice options of a notice deposit. Each option pairs a stored code with a day
 * count: "01" is 1 day, "07" is 7 days, and "other" is 0.
 */
package kd.tmc.cim.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 通知存款提前通知天数
 */
public enum PreNoticeDayEnum {

    ONEDAY("01", 1, "一天", "PreNoticeDayEnum_0"),
    SEVENDAY("07", 7, "七天", "PreNoticeDayEnum_1"),
    OTHER("other", 0, "其他", "PreNoticeDayEnum_2");

    private final String value;
    private final int days;
    private final String name;
    private final String resKey;

    PreNoticeDayEnum(String value, int days, String name, String resKey) {
        this.value = value;
        this.days = days;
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
     * Use this check to recognise OTHER, since getDays cannot tell it apart from an unknown code.
     */
    public static boolean isOther(String value) {
        return OTHER.value.equals(value);
    }

    /**
     * 提前通知天数对应的天数，未知值为0
     */
    public static int getDays(String value) {
        // Example: getDays("07") returns 7 and getDays("01") returns 1.
        for (PreNoticeDayEnum day : values()) {
            if (day.value.equals(value)) {
                return day.days;
            }
        }
        // Both "other" and an unknown or null code end at 0.
        return 0;
    }
}
