/*
 * Holds the dividend ways of a financial product: cash dividend or reinvestment as copies. The
 * stored value equals the constant's name.
 */
package kd.tmc.cim.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 理财分红方式
 */
public enum BonusWayEnum {

    amount_bonus("amount_bonus", "现金分红", "BonusWayEnum_0"),
    copies_bonus("copies_bonus", "红利再投资", "BonusWayEnum_1");

    private final String value;
    private final String name;
    private final String resKey;

    BonusWayEnum(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    public String getValue() {
        return value;
    }

    /**
     * The localised display name, looked up through ResManager by resource key.
     */
    public String getName() {
        return ResManager.loadKDString(name, resKey, "tmc-cim-common");
    }
}
