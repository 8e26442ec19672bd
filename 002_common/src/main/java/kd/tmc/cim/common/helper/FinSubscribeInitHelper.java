/*
 * Fills initial redeem and revenue bills from the manual figures entered on a subscription bill,
 * marking both as initial bills.
 */
package kd.tmc.cim.common.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.fbp.common.util.DateUtils;

public class FinSubscribeInitHelper {

    public static void setRedeemInitBill(DynamicObject redeemBill, DynamicObject finsubBill, Date handRedeemDate) {
        BigDecimal redeemAmt = finsubBill.getBigDecimal("handredeemamt");
        redeemBill.set("amount", redeemAmt);
        String redeemWay = redeemBill.getString("redeemway");
        // The redeem bill's own redeemway must already be set. Example: amount 1000 with
        // handredeemamt 400 gives surplus amount 600.
        if (RedeemWayEnum.isAmountRedeem(redeemWay)) {
            redeemBill.set("surplusamount", finsubBill.getBigDecimal("amount").subtract(redeemAmt));
        } else {
            BigDecimal redeemCopy = finsubBill.getBigDecimal("handredeemcopies");
            redeemBill.set("copies", redeemCopy);
            redeemBill.set("iopv", finsubBill.getBigDecimal("handiopv"));
            redeemBill.set("surpluscopies", finsubBill.getBigDecimal("buycopies").subtract(redeemCopy));
        }
        // Redeem and expire dates are both the manual redeem date.
        redeemBill.set("redeemdate", handRedeemDate);
        redeemBill.set("expiredate", handRedeemDate);
        redeemBill.set("isrevenue", Boolean.FALSE);
        redeemBill.set("isinit", Boolean.TRUE);
        redeemBill.set("isrenewal", Boolean.FALSE);
        redeemBill.set("isrollcapital", Boolean.FALSE);
    }

    public static void setRevenueInitBill(DynamicObject revenueBill, DynamicObject finsubBill) {
        revenueBill.set("amount", finsubBill.getBigDecimal("handrevenueamt"));
        Date revenueEndDate = finsubBill.getDate("handlastrevenuedate");
        revenueBill.set("revenueenddate", revenueEndDate);
        // revenuestartdate must already be set on the revenue bill; days run from it to the last
        // manual revenue date, and the bill expires the next day.
        revenueBill.set("revenuedays", DateUtils.getDiffDays(revenueBill.getDate("revenuestartdate"), revenueEndDate));
        revenueBill.set("expiredate", DateUtils.getNextDay(revenueEndDate, 1));
        revenueBill.set("isinit", Boolean.TRUE);
    }

}
