/*
 * Holds the business states that subscriptions and deposits move through. The audit of an offline
 * subscription sets subscribe_done. The reversal of a redemption sets subscribe_part while
 * something stays redeemed, else subscribe_done.
 */
package kd.tmc.cim.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 金融业务状态（理财申购单的理财服务状态，存款单的业务状态）
 */
public enum FinServiceStatusEnum {

    subscribe_ing("subscribe_ing", "申购中", "FinServiceStatusEnum_0"),
    subscribe_done("subscribe_done", "已申购", "FinServiceStatusEnum_1"),
    subscribe_part("subscribe_part", "部分赎回", "FinServiceStatusEnum_2"),
    subscribe_norevenue("subscribe_norevenue", "已赎回未收益", "FinServiceStatusEnum_3"),
    subscribe_end("subscribe_end", "已结清", "FinServiceStatusEnum_4"),
    subscribe_fail("subscribe_fail", "申购失败", "FinServiceStatusEnum_5"),
    pledge_ing("pledge_ing", "质押中", "FinServiceStatusEnum_6"),
    hand_end("hand_end", "手工结清", "FinServiceStatusEnum_7");

    private final String value;
    private final String name;
    private final String resKey;

    FinServiceStatusEnum(String value, String name, String resKey) {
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
     * The constant comes first in the comparison, so a null status gives false.
     */
    public static boolean isSubscribeDone(String value) {
        return subscribe_done.value.equals(value);
    }

    /**
     * 已结清：结清或手工结清
     */
    public static boolean isSubscribeEnd(String value) {
        // A manual clearing counts as settled here just as a normal one does. A check against
        // subscribe_end alone would miss hand_end.
        return subscribe_end.value.equals(value) || hand_end.value.equals(value);
    }

    public static boolean isSubscribeNorevenue(String value) {
        // Returns true only for the redeemed-but-no-revenue state. A null status gives false.
        return subscribe_norevenue.value.equals(value);
    }
}
