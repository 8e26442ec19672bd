/*
 * Holds the status of an agreed-deposit agreement, either normal or closed. The stored value is
 * the lower-case code and the display name is localised.
 */
package kd.tmc.cim.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 协定存款协议状态
 */
public enum AgreeDepositStatusEnum {

    NORMAL("normal", "正常", "AgreeDepositStatusEnum_0"),
    CLOSED("closed", "已关闭", "AgreeDepositStatusEnum_1");

    private final String value;
    private final String name;
    private final String resKey;

    AgreeDepositStatusEnum(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    public String getValue() {
        return value;
    }

    /**
     * The name is resolved through ResManager by its resource key in tmc-cim-common, with the
     * Chinese text as default.
     */
    public String getName() {
        return ResManager.loadKDString(name, resKey, "tmc-cim-common");
    }

    /**
     * The constant comes first in the comparison, so a null value gives false.
     */
    public static boolean isNormal(String value) {
        return NORMAL.value.equals(value);
    }
}
