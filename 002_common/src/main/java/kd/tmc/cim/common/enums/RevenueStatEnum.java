/*
 * Holds the two states of a revenue plan row, stored as the strings 0 and 1 rather than numbers.
 * The revenue plan service compares the DONE code as a string to skip finished rows.
 */
package kd.tmc.cim.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 收益计划行状态
 */
public enum RevenueStatEnum {

    NOTDO("0", "未完成", "RevenueStatEnum_0"),
    DONE("1", "已完成", "RevenueStatEnum_1");

    private final String value;
    private final String name;
    private final String resKey;

    RevenueStatEnum(String value, String name, String resKey) {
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
}
