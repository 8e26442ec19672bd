package kd.tmc.cim.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 存款收益类型
 */
public enum RevenueSortEnum {

    revenue("revenue", "收益", "RevenueSortEnum_0"),
    redeem_revenue("redeem_revenue", "释放收益", "RevenueSortEnum_1"),
    redeposit_revenue("redeposit_revenue", "续存收益", "RevenueSortEnum_2");

    private final String value;
    private final String name;
    private final String resKey;

    RevenueSortEnum(String value, String name, String resKey) {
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
     * The plain and redeposit revenue sorts are the ones the revenue plan is rebuilt from; a
     * release revenue is handled with its release bill.
     */
    public static boolean isNeedResetProjectEntry(String value) {
        return revenue.value.equals(value) || redeposit_revenue.value.equals(value);
    }
}
