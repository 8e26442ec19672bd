/*
 * Holds the codes for a bank-direct trade status: TS for success, TF for failure and NC for
 * unconfirmed. The code is the stored value.
 */
package kd.tmc.cim.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 银企直联交易状态
 */
public enum BebankStatusEnum {

    TS("TS", "交易成功", "BebankStatusEnum_0"),
    TF("TF", "交易失败", "BebankStatusEnum_1"),
    NC("NC", "交易未确认", "BebankStatusEnum_2");

    private final String value;
    private final String name;
    private final String resKey;

    BebankStatusEnum(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    public String getValue() {
        return value;
    }

    /**
     * The localised display name, looked up by the resource key with the Chinese text as default.
     */
    public String getName() {
        return ResManager.loadKDString(name, resKey, "tmc-cim-common");
    }
}
