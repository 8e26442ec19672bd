/*
 * Holds the entity keys of the bills this module loads, queries and operates on. For example,
 * cim_revenue is passed to execOperate and queryPrimaryKeys to submit, unaudit, delete or find
 * revenue bills.
 */
package kd.tmc.cim.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 单据实体标识
 */
public enum CimEntityEnum {

    cim_finsubscribe("cim_finsubscribe", "理财申购", "CimEntityEnum_0"),
    cim_redeem("cim_redeem", "理财赎回", "CimEntityEnum_1"),
    cim_revenue("cim_revenue", "理财收益", "CimEntityEnum_2"),
    cim_release("cim_release", "存款解活", "CimEntityEnum_3"),
    cas_recbill("cas_recbill", "收款单", "CimEntityEnum_4");

    private final String value;
    private final String name;
    private final String resKey;

    CimEntityEnum(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    /**
     * This key is the form identifier that the data and operation service helpers take.
     */
    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, resKey, "tmc-cim-common");
    }
}
