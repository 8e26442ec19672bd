/*
 * Names the two ways a financial product is redeemed, by amount or by copies, with each stored
 * code equal to the constant's name. Both checks compare on the constant side, so a null code
 * gives false; getName loads the label from tmc-cim-common.
 */
package kd.tmc.cim.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 理财赎回方式
 */
public enum RedeemWayEnum {

    amount_redeem("amount_redeem", "金额赎回", "RedeemWayEnum_0"),
    copies_redeem("copies_redeem", "份额赎回", "RedeemWayEnum_1");

    private final String value;
    private final String name;
    private final String resKey;

    RedeemWayEnum(String value, String name, String resKey) {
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

    public static boolean isAmountRedeem(String value) {
        return amount_redeem.value.equals(value);
    }

    public static boolean isCopiesRedeem(String value) {
        return copies_redeem.value.equals(value);
    }
}
