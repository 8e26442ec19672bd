package kd.tmc.cim.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.ExpireRedepositTypeEnum;
import kd.tmc.cim.common.enums.RevenueSortEnum;
import kd.tmc.cim.common.property.DptRevenueProp;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

import org.apache.commons.lang3.tuple.Triple;

/**
 * Fills the initial release and revenue bills of a deposit initialization bill from its
 * hand-entered fields.
 */
public class DepositInitHelper {

    /**
     * 按初始化单（或存款单）实体取对应的存款单、释放单、收益单实体
     *
     * @param entityName 初始化单实体，如 cim_deposit_init；存款单实体本身亦可
     * @return Left 存款单实体，Middle 释放单实体，Right 收益单实体；未知实体按定期存款处理
     */
    public static Triple<String, String, String> getEntityTriple(String entityName) {
        switch (entityName) {
            case "cim_noticedeposit_init":
            case "cim_noticedeposit":
                return Triple.of("cim_noticedeposit", "cim_noticerelease", "cim_dptrevenue");
            case "ifm_deposit_init":
            case "ifm_deposit":
                return Triple.of("ifm_deposit", "ifm_release", "ifm_dptrevenue");
            case "ifm_noticedeposit_init":
            case "ifm_notice_deposit":
                return Triple.of("ifm_notice_deposit", "ifm_notice_release", "ifm_dptrevenue");
            default:
                return Triple.of("cim_deposit", "cim_release", "cim_dptrevenue");
        }
    }

    /**
     * The released amount is the hand-entered redeem amount, for example 1000 - 400 leaves a
     * surplus of 600. The bill is an initial record: it releases no interest and does not
     * redeposit, so its total is the released principal.
     *
     * @param releaseBill   下推生成的释放单
     * @param depositBill   存款单
     * @param redeemDate    释放日期
     * @param depositEntity 存款单实体
     */
    public static void setReleaseInitBill(DynamicObject releaseBill, DynamicObject depositBill, Date redeemDate,
                                          String depositEntity) {
        BigDecimal redeemAmt = depositBill.getBigDecimal("handredeemamt");
        releaseBill.set("amount", redeemAmt);
        releaseBill.set("surplusamount", depositBill.getBigDecimal("amount").subtract(redeemAmt));
        releaseBill.set("redeemdate", redeemDate);
        releaseBill.set("accountdate", redeemDate);
        releaseBill.set("lastredeemdate", redeemDate);
        releaseBill.set("isrevenue", Boolean.FALSE);
        releaseBill.set("predictinstamt", BigDecimal.ZERO);
        releaseBill.set("realrevenue", BigDecimal.ZERO);
        releaseBill.set("totalamount", redeemAmt);
        releaseBill.set("expireredeposit", ExpireRedepositTypeEnum.NOREDEPOSIT.getValue());
        releaseBill.set("redepositamount", BigDecimal.ZERO);
        releaseBill.set("sourcebillid", depositBill.getPkValue());
        releaseBill.set("sourcebilltype", depositEntity);
        releaseBill.set("isinit", Boolean.TRUE);
    }

    /**
     * Pushes the deposit to an initial revenue bill through its push2revenue operation: the
     * interest runs from the deposit's interest date to the hand last revenue date, and the
     * hand-entered revenue amount is the actual amount. The option may carry further variables
     * from the caller.
     *
     * @param depositBill    存款单
     * @param handRevenueAmt 手工录入的已收益金额
     * @param revenueEntity  收益单实体
     * @param option         操作参数
     * @return 生成的暂存状态的初始化收益单主键
     */
    public static List<Object> setRevenueInitBill(DynamicObject depositBill, BigDecimal handRevenueAmt,
                                                  String revenueEntity, OperateOption option) {
        Date bizDate = Optional.ofNullable(depositBill.getDate("handlastrevenuedate"))
                .orElseGet(DateUtils::getCurrentDate);
        option.setVariableValue(DptRevenueProp.CONST_FROM_INIT_BILL, "true");
        option.setVariableValue("bizdate", DateUtils.formatString(bizDate, "yyyyMMdd"));
        option.setVariableValue("revenuesort", RevenueSortEnum.revenue.getValue());
        option.setVariableValue("actpreinstamt", handRevenueAmt.toPlainString());
        String depositEntity = depositBill.getDynamicObjectType().getName();
        TmcOperateServiceHelper.execOperate("push2revenue", depositEntity, new Object[]{depositBill.getPkValue()}, option);

        QFilter qFilter = new QFilter("sourcebillid", "=", depositBill.getPkValue());
        qFilter.and(new QFilter("isinit", "=", Boolean.TRUE));
        qFilter.and(new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue()));
        return QueryServiceHelper.queryPrimaryKeys(revenueEntity, qFilter.toArray(), "", -1);
    }
}
