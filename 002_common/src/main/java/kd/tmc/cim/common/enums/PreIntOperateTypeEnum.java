/*
 * Holds the operation type of a deposit accrual bill. It has a single constant, for the accrual.
 */
package kd.tmc.cim.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 存款预提单操作类型
 */
public enum PreIntOperateTypeEnum {

    PREINT("preint", "预提", "PreIntOperateTypeEnum_0");

    private final String value;
    private final String name;
    private final String resKey;

    PreIntOperateTypeEnum(String value, String name, String resKey) {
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
