/*
 * Prepares an initial financial subscription for saving. It assigns a bill number when none is
 * given, then derives the running totals and dates from the hand-entered history. The redeemed
 * amount, the revenue total and the accrual dates are copied from the history fields. The
 * remaining amount, or the remaining copies, is computed according to the redemption way.
 */
package kd.tmc.cim.bussiness.opservice.init;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description 理财申购单初始化-保存
 */
public class FinSubscribeInitSaveService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("org");


        selector.add("redeemamount");
        selector.add("handredeemamt");
        selector.add("redeemway");

        selector.add("amount");
        selector.add("handredeemamt");
        selector.add("surplusamount");

        selector.add("redeemcopies");
        selector.add("handredeemcopies");

        selector.add("buycopies");
        selector.add("handredeemcopies");
        selector.add("surpluscopies");

        selector.add("totalamount");
        selector.add("handrevenueamt");


        selector.add("handlastrevenuedate");
        selector.add("endinstdate");


        selector.add("lastinstdate");
        selector.add("handendpredate");
        selector.add("lastpayinstdate");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {

        for (DynamicObject initBill : dataEntities) {
            // An empty bill number is generated by the cim_finsubscribe code rule for the bill's
            // organization, with a new blank subscription object as the rule's input.
            if (EmptyUtil.isEmpty(initBill.getString("billno"))) {
                Object orgId = initBill.getDynamicObject("org").getPkValue();
                String billNo = CodeRuleHelper.generateNumber("cim_finsubscribe",
                        TmcDataServiceHelper.newDynamicObject("cim_finsubscribe"),
                        orgId.toString(), "");
                initBill.set("billno", billNo);
            }

            //金额赎回类型
            //金额赎回剩余金额=购买金额-已赎回金额
            //份额赎回类型
            //份额赎回剩余份额=购买份额-已赎回份额
            //累计收益金额=历史收益金额。

            setInitBillColumn(initBill);
        }
    }

    /**
     * Copies the history into the running fields. In amount mode, a null amount or a null redeemed
     * amount counts as zero, and the remainder never drops below zero. For example, 1000 − 300
     * gives 700, while 100 − 150 is stored as 0. Copies mode works the same way with buycopies and
     * handredeemcopies.
     */
    private void setInitBillColumn(DynamicObject initBill){

        // 累计赎回金额
        initBill.set("redeemamount",initBill.getBigDecimal("handredeemamt"));

        String redeemWay = initBill.getString("redeemway");
        if (RedeemWayEnum.isAmountRedeem(redeemWay)){
            // 金额
            BigDecimal finAmt = Optional.ofNullable(initBill.getBigDecimal("amount"))
                    .orElse(BigDecimal.ZERO);
            BigDecimal redeemAmt = Optional.ofNullable(initBill.getBigDecimal("handredeemamt"))
                    .orElse(BigDecimal.ZERO);
            BigDecimal surpAmt = finAmt.subtract(redeemAmt);

            initBill.set("surplusamount",surpAmt.compareTo(BigDecimal.ZERO) > 0 ? surpAmt : BigDecimal.ZERO);
        }else {
            // 份额
            // 累计赎回份额
            initBill.set("redeemcopies",initBill.getBigDecimal("handredeemcopies"));

            BigDecimal buyCopy = Optional.ofNullable(initBill.getBigDecimal("buycopies"))
                    .orElse(BigDecimal.ZERO);
            BigDecimal redeemCopy = Optional.ofNullable(initBill.getBigDecimal("handredeemcopies"))
                    .orElse(BigDecimal.ZERO);
            BigDecimal surpCopy = buyCopy.subtract(redeemCopy);
            initBill.set("surpluscopies",surpCopy.compareTo(BigDecimal.ZERO) > 0 ? surpCopy : BigDecimal.ZERO);
        }

        // The cumulative revenue is the historical revenue amount, and endinstdate becomes the
        // last revenue date.
        initBill.set("totalamount",initBill.getBigDecimal("handrevenueamt"));

        Date handLastRevDate = initBill.getDate("handlastrevenuedate");
        initBill.set("endinstdate", handLastRevDate);

        // 下一计息日 = 截止计息日的下一天
        Date date = Optional.ofNullable(initBill.getDate("endinstdate"))
                .map(r -> DateUtils.getNextDay(r,1)).orElse(null);
        // The next accrual date is the day after endinstdate, or null when there is no last
        // revenue date.
        initBill.set("lastinstdate", date);

        // 上次付息日 = 历史 计息加计到上次应付日期 || 历史收益最后计提日期
        Date handIntPreDate = initBill.getDate("handendpredate");
        // When no historical prepayment date was entered but a last revenue date exists, the last
        // revenue date is written back into handendpredate.
        if (EmptyUtil.isEmpty(handIntPreDate) && EmptyUtil.isNoEmpty(handLastRevDate)){
            initBill.set("handendpredate", handLastRevDate);

            handIntPreDate = handLastRevDate;
        }
        // The last interest payment date is the resulting handendpredate, which may still be null
        // if neither date was entered.
        initBill.set("lastpayinstdate",handIntPreDate);

    }
}
