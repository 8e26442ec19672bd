/*
 * Gives a bill's write-off state, either not written off or red-reversed, pairing each stored code
 * with a display name loaded from tmc-cim-common by its resource key.
 */
package kd.tmc.cim.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 冲销状态
 */
public enum WriteOffStatusEnum {

    NO_WRITEOFF("no_writeoff", "未冲销", "WriteOffStatusEnum_0"),
    RED_WRITEOFF("red_writeoff", "红字冲销", "WriteOffStatusEnum_1");

    private final String value;
    private final String name;
    private final String resKey;

    WriteOffStatusEnum(String value, String name, String resKey) {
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
