/*
 * Lists the revenue-scheme cycles, each pairing a stored code, a default set of settlement months
 * and a display name localized through ResManager by its resource key. Only the month, quarter,
 * half-year and year cycles carry default months. The static checks compare a stored code against
 * one constant, and isCycle groups the four month-based cycles. isToCycle and isShowMonthDay both
 * delegate to isCycle, so all three give the same answer for any code.
 */
package kd.tmc.cim.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 收益周期（收益方案的周期）
 * <p>
 * The month, quarter, half-year and year cycles settle on chosen months and a day; their default
 * months are held here. The day cycle runs every given number of days, and the custom cycle takes
 * its dates from hand entry.
 */
public enum ProfitCycleEnum {

    DAY("day", null, "按天", "ProfitCycleEnum_0"),
    /**
     * Default months are a comma-separated string of month numbers from 1 to 12, handed out as-is
     * by getDefValueByType.
     */
    MONTH("month", "1,2,3,4,5,6,7,8,9,10,11,12", "按月", "ProfitCycleEnum_1"),
    QUARTER("quarter", "3,6,9,12", "按季", "ProfitCycleEnum_2"),
    HALFYEAR("halfyear", "6,12", "按半年", "ProfitCycleEnum_3"),
    YEAR("year", "12", "按年", "ProfitCycleEnum_4"),
    CUSTOM("custom", null, "自定义", "ProfitCycleEnum_5");

    private final String value;
    private final String defMonths;
    private final String name;
    private final String resKey;

    ProfitCycleEnum(String value, String defMonths, String name, String resKey) {
        this.value = value;
        this.defMonths = defMonths;
        this.name = name;
        this.resKey = resKey;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // The stored Chinese text is passed as the default text together with the resource key and
        // the tmc-cim-common project.
        return ResManager.loadKDString(name, resKey, "tmc-cim-common");
    }

    public static boolean isDay(String value) {
        // equals is called on the constant's code, so a null argument gives false instead of
        // throwing; the other checks below work the same way.
        return DAY.value.equals(value);
    }

    public static boolean isMonth(String value) {
        return MONTH.value.equals(value);
    }

    public static boolean isQuarter(String value) {
        return QUARTER.value.equals(value);
    }

    public static boolean isHalfYear(String value) {
        return HALFYEAR.value.equals(value);
    }

    public static boolean isYear(String value) {
        return YEAR.value.equals(value);
    }

    public static boolean isCustom(String value) {
        return CUSTOM.value.equals(value);
    }

    /**
     * 按月份周期结息（月、季、半年、年）
     */
    public static boolean isCycle(String value) {
        return isMonth(value) || isQuarter(value) || isHalfYear(value) || isYear(value);
    }

    /**
     * 结息日落在周期内的某一天，付息日按偏移天数顺延
     */
    public static boolean isToCycle(String value) {
        return isCycle(value);
    }

    /**
     * 是否展示月份、日期选择面板
     */
    public static boolean isShowMonthDay(String value) {
        return isCycle(value);
    }

    /**
     * 周期默认结息月份，以逗号分隔；非月份周期返回null
     */
    public static String getDefValueByType(String value) {
        // Scans all six constants in order. DAY and CUSTOM match but hold null months, so they
        // return null, just as an unknown or null code does.
        for (ProfitCycleEnum cycle : values()) {
            if (cycle.value.equals(value)) {
                return cycle.defMonths;
            }
        }
        return null;
    }
}
