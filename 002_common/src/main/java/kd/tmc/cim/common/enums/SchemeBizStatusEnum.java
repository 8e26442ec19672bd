/*
 * Lists the business states a scheme can be in, namely undetermined, accepted or abandoned. Each
 * pairs a stored lowercase code with a display name localized through ResManager under its own
 * resource key.
 */
package kd.tmc.cim.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 方案业务状态
 */
public enum SchemeBizStatusEnum {

    UNDETERMINED("undetermined", "待定", "SchemeBizStatusEnum_0"),
    ACCEPT("accept", "采纳", "SchemeBizStatusEnum_1"),
    ABANDON("abandon", "放弃", "SchemeBizStatusEnum_2");

    private final String value;
    private final String name;
    private final String resKey;

    SchemeBizStatusEnum(String value, String name, String resKey) {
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
