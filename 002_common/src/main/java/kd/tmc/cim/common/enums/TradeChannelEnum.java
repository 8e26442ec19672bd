/*
 * Marks whether a trade went through the bank-enterprise direct link or offline. isOnLine is the
 * only check; it compares on the constant side, so a null or offline code returns false.
 */
package kd.tmc.cim.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 交易渠道（亦用作数据来源）
 */
public enum TradeChannelEnum {

    ONLINE("online", "银企直联", "TradeChannelEnum_0"),
    OFFLINE("offline", "线下", "TradeChannelEnum_1");

    private final String value;
    private final String name;
    private final String resKey;

    TradeChannelEnum(String value, String name, String resKey) {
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

    public static boolean isOnLine(String value) {
        return ONLINE.value.equals(value);
    }
}
