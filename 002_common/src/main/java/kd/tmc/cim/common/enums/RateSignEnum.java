/*
 * Gives the two directions a rate can float from its base, stored as the sign characters + and -,
 * each with a display name loaded from tmc-cim-common by its resource key.
 */
package kd.tmc.cim.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 利率浮动方向
 */
public enum RateSignEnum {

    ADD("+", "上浮", "RateSignEnum_0"),
    SUBTRACT("-", "下浮", "RateSignEnum_1");

    private final String value;
    private final String name;
    private final String resKey;

    RateSignEnum(String value, String name, String resKey) {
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
