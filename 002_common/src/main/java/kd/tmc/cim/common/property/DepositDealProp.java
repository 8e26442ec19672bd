package kd.tmc.cim.common.property;

import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.property.TmcBillDataProp;

/**
 * 存款单prop
 */
public class DepositDealProp extends TmcBillDataProp {

    /**
     * 定期存款单可选的投资品种类型：定期、结构性、大额存单
     */
    public static final String[] INVEST_TYPE_ARR = new String[]{InvestTypeEnum.fixed.getValue(),
            InvestTypeEnum.structure.getValue(), InvestTypeEnum.huge.getValue()};
}
