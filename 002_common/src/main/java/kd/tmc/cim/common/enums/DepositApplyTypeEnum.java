/*
 * Holds the kinds of deposit application: deposit, release, extension and agreed deposit. Only the
 * agreed kind has a check helper.
 */
package kd.tmc.cim.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 存款申请类型
 */
public enum DepositApplyTypeEnum {

    DEPOSIT("deposit", "存款申请", "DepositApplyTypeEnum_0"),
    RELEASE("release", "释放申请", "DepositApplyTypeEnum_1"),
    SUBSIST("subsist", "展期申请", "DepositApplyTypeEnum_2"),
    AGREE("agree", "协定存款申请", "DepositApplyTypeEnum_3");

    private final String value;
    private final String name;
    private final String resKey;

    DepositApplyTypeEnum(String value, String name, String resKey) {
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

    /**
     * The constant comes first in the comparison, so a null or unknown type gives false rather
     * than an exception.
     */
    public static boolean isAgree(String value) {
        return AGREE.value.equals(value);
    }
}
