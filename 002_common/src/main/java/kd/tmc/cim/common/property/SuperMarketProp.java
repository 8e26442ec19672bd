package kd.tmc.cim.common.property;

import kd.tmc.fbp.common.property.TmcBillDataProp;

/**
 * 理财超市prop
 */
public class SuperMarketProp extends TmcBillDataProp {

    /**
     * 分页拉取理财产品时的默认每页条数（未配置分页条数时使用）
     */
    public static final Integer CONST_PAGESIZE = 50;
}
