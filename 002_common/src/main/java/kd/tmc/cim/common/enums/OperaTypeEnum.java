/*
 * Holds the operation type of a revenue bill. It has a single constant, for the expected interval
 * revenue.
 */
package kd.tmc.cim.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 收益单操作类型
 */
public enum OperaTypeEnum {

    INTERESTREV("interestrev", "预计间隔收益", "OperaTypeEnum_0");

    private final String value;
    private final String name;
    private final String resKey;

    OperaTypeEnum(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    public String getValue() {
        return value;
    }

    /**
     * The localised display name, looked up by its resource key with the Chinese text as default.
     */
    public String getName() {
        return ResManager.loadKDString(name, resKey, "tmc-cim-common");
    }
}
