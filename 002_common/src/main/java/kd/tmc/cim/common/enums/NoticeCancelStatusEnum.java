/*
 * Holds the codes "0" to "3" that the bank returns for cancelling a notice-deposit booking.
 */
package kd.tmc.cim.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 通知存款撤销预约状态（银行返回的状态码）
 */
public enum NoticeCancelStatusEnum {

    UNKNOWN("0", "未知", "NoticeCancelStatusEnum_0"),
    SUCCESS("1", "成功", "NoticeCancelStatusEnum_1"),
    PROCESSING("2", "处理中", "NoticeCancelStatusEnum_2"),
    FAIL("3", "失败", "NoticeCancelStatusEnum_3");

    private final String value;
    private final String name;
    private final String resKey;

    NoticeCancelStatusEnum(String value, String name, String resKey) {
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

    /**
     * A code of "0" or "2" is neither success nor failure. Both checks return false for it, as
     * they do for null.
     */
    public static boolean isSuccess(String value) {
        return SUCCESS.value.equals(value);
    }

    /**
     * Compared against the stored code "3", never the display name.
     */
    public static boolean isFail(String value) {
        return FAIL.value.equals(value);
    }
}
