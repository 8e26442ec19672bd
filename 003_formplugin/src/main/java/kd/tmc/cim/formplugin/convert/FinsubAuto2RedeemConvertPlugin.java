/*
 * Finishes redeem bills converted from scheduled auto subscribe and redeem bills once conversion
 * is complete. Amount-based redemptions with actual revenue enabled get a figure from calRevenue
 * and are flagged to push a receivable. Copies-based renewals copy their copies and iopv into the
 * renewal fields. The renewal amount comes last, because with roll-over it adds the realrevenue
 * set earlier in the same pass.
 */
package kd.tmc.cim.formplugin.convert;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.cim.common.helper.RevenueCalcHelper;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description 定期自动申赎单转赎回
 */
public class FinsubAuto2RedeemConvertPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        ExtendedDataEntity[] extDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey(getTgtMainType().getName());
        for (ExtendedDataEntity extData : extDataEntities) {
            DynamicObject redeemBill = extData.getDataEntity();
            // 按金额赎回，设置实际收益
            if (RedeemWayEnum.amount_redeem.getValue().equals(redeemBill.getString("redeemway"))) {
                // 实际收益
                if (redeemBill.getBoolean("isrevenue")) {
                    // The same calculated figure fills both revenueamount and realrevenue.
                    BigDecimal revenueAmt = calRevenue(redeemBill);
                    redeemBill.set("revenueamount", revenueAmt);
                    redeemBill.set("realrevenue", revenueAmt);
                    // 是否推送应收单，按金额赎回则默认勾选
                    redeemBill.set("ispushrev", Boolean.TRUE);
                }
            } else {
                // 按份赎回，续期时回填续期份额、续期净参考净值
                if (redeemBill.getBoolean("isrenewal")) {
                    redeemBill.set("renewalcopies", redeemBill.getBigDecimal("copies"));
                    redeemBill.set("renewaliopv", redeemBill.getBigDecimal("iopv"));
                }
            }

            // 续期金额
            if (redeemBill.getBoolean("isrenewal")) {
                // The renewal amount is the redeemed amount, plus realrevenue when rolling, e.g.
                // 5000 + 80 = 5080; without isrenewal, renewalamount is left untouched.
                BigDecimal reFinsubAmt = redeemBill.getBigDecimal("amount");
                if (redeemBill.getBoolean("isrollcapital")) {
                    BigDecimal revenueAmt = redeemBill.getBigDecimal("realrevenue");
                    reFinsubAmt = reFinsubAmt.add(revenueAmt);
                }
                redeemBill.set("renewalamount", reFinsubAmt);
            }
        }
    }

    /**
     * @description 计算收益
     * @return: BigDecimal
     */
    private BigDecimal calRevenue(DynamicObject redeemBill) {
        Date redeemDate = redeemBill.getDate("redeemdate");
        DynamicObject finsubBill = redeemBill.getDynamicObject("finbillno");
        Date lastEndIntDate = finsubBill.getDate("endinstdate");
        BigDecimal amount = redeemBill.getBigDecimal("amount");
        BigDecimal surplusAmount = redeemBill.getBigDecimal("surplusamount");
        Long finBillId = finsubBill.getLong("id");
        IntBillInfo intBill;
        //  部分赎回
        if (BigDecimal.ZERO.compareTo(surplusAmount) != 0) {
            intBill = RevenueCalcHelper.callInt(finBillId, redeemDate, amount);
        } else {
            //  全部赎回
            if (EmptyUtil.isNoEmpty(lastEndIntDate)) {
                lastEndIntDate = DateUtils.getNextDay(lastEndIntDate, 1);
            }
            intBill = RevenueCalcHelper.callInt(finBillId, lastEndIntDate, redeemDate);
        }
        // An empty result stops the conversion with a business exception instead of storing a zero
        // revenue.
        if (EmptyUtil.isEmpty(intBill)) {
            throw new KDBizException(ResManager.loadKDString("收益测算为0，请检查。", "FinsubAuto2RedeemConvertPlugin_1", "tmc-cim-formplugin", new Object[0]));
        }
        return intBill.getAmount();
    }
}
