package kd.tmc.cim.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 到期续存方式
 * <p>
 * The automatic ways carry the code the bank interface uses for the next deposit type
 * ("0" none, "1" principal, "2" principal and interest); the hand ways have no bank code.
 */
public enum ExpireRedepositTypeEnum {

    NOREDEPOSIT("noredeposit", "0", "不续存", "ExpireRedepositTypeEnum_0"),
    PRINCIPALREDEPOSIT("principalredeposit", "1", "自动本金续存", "ExpireRedepositTypeEnum_1"),
    PRINCIPALINTREDEPOSIT("principalintredeposit", "2", "自动本息续存", "ExpireRedepositTypeEnum_2"),
    HANDPRINCIPAL("handprincipal", null, "本金续存", "ExpireRedepositTypeEnum_3"),
    HANDPRINCIPALINT("handprincipalint", null, "本息续存", "ExpireRedepositTypeEnum_4");

    private final String value;
    private final String ebStatus;
    private final String name;
    private final String resKey;

    ExpireRedepositTypeEnum(String value, String ebStatus, String name, String resKey) {
        this.value = value;
        this.ebStatus = ebStatus;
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
     * 自动本金续存或自动本息续存
     */
    public static boolean isAutoRedeposit(String value) {
        return PRINCIPALREDEPOSIT.value.equals(value) || PRINCIPALINTREDEPOSIT.value.equals(value);
    }

    /**
     * 本息续存（自动或手工）
     */
    public static boolean isPrincipalInt(String value) {
        return PRINCIPALINTREDEPOSIT.value.equals(value) || HANDPRINCIPALINT.value.equals(value);
    }

    /**
     * Maps the bank's next-deposit code to the redeposit value. A value of this enum is accepted
     * as it is; an empty or unknown code means the bank will not redeposit.
     */
    public static String getValueByEbStatus(String ebStatus) {
        for (ExpireRedepositTypeEnum type : values()) {
            if (type.ebStatus != null && type.ebStatus.equals(ebStatus)) {
                return type.value;
            }
        }
        for (ExpireRedepositTypeEnum type : values()) {
            if (type.value.equals(ebStatus)) {
                return type.value;
            }
        }
        return NOREDEPOSIT.value;
    }
}
