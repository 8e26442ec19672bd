/*
 * Holds the two kinds of financial application, purchase and redemption. The stored value is the
 * lower-case code.
 */
package kd.tmc.cim.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 理财申请类型
 */
public enum FinApplyTypeEnum {

    PURCHASE("purchase", "申购申请", "FinApplyTypeEnum_0"),
    REDEEM("redeem", "赎回申请", "FinApplyTypeEnum_1");

    private final String value;
    private final String name;
    private final String resKey;

    FinApplyTypeEnum(String value, String name, String resKey) {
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
