/*
 * Lists how a deposit is released: early or at expiry for fixed deposits, agreed or temporary
 * withdrawal for notice deposits, each with a stored code and a label from tmc-cim-common. Only
 * the two notice-deposit types have checks, which compare on the constant side, so a null code
 * returns false.
 */
package kd.tmc.cim.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 存款释放方式（定期：提前、到期；通知：约定、临时）
 */
public enum ReleaseTypeEnum {

    inadvance("inadvance", "提前释放", "ReleaseTypeEnum_0"),
    expire("expire", "到期释放", "ReleaseTypeEnum_1"),
    agreeon("agreeon", "约定支取", "ReleaseTypeEnum_2"),
    temporary("temporary", "临时支取", "ReleaseTypeEnum_3");

    private final String value;
    private final String name;
    private final String resKey;

    ReleaseTypeEnum(String value, String name, String resKey) {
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

    public static boolean isAgreeon(String value) {
        return agreeon.value.equals(value);
    }

    public static boolean isTemporary(String value) {
        return temporary.value.equals(value);
    }
}
