/*
 * Holds the handling states of a deposit application: unhandled, in handling, partly handled and
 * handled. The lower-case code is stored and the name is localised.
 */
package kd.tmc.cim.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 存款申请处理状态
 */
public enum DepositApplyStatusEnum {

    UNHANDLE("unhandle", "未处理", "DepositApplyStatusEnum_0"),
    HANDING("handing", "处理中", "DepositApplyStatusEnum_1"),
    PARTHANDLED("parthandled", "部分处理", "DepositApplyStatusEnum_2"),
    HANDLED("handled", "已处理", "DepositApplyStatusEnum_3");

    private final String value;
    private final String name;
    private final String resKey;

    DepositApplyStatusEnum(String value, String name, String resKey) {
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
