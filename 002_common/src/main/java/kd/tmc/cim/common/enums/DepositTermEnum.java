/*
 * Holds one term, six months, whose value "6" must parse as a whole month count when the due date
 * is derived.
 */
package kd.tmc.cim.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 存期（值为月数，按月数推算到期日）
 */
public enum DepositTermEnum {

    SIXMONTH("6", "六个月", "DepositTermEnum_0");

    private final String value;
    private final String name;
    private final String resKey;

    DepositTermEnum(String value, String name, String resKey) {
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
