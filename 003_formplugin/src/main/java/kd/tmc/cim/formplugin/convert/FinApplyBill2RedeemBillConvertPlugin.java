/*
 * Completes redeem bills generated from financial apply bills once field mapping is done. Each
 * target reloads its source apply bill by sourcebillid and takes the linked subscription bill from
 * it. From these it derives the remaining copies or amount, the actual revenue, the receiving
 * account, the redemption sequence and the renewal amount. The newest existing redeem bill for the
 * same subscription supplies the sequence. setRenewalAmount runs last because it reads
 * realrevenue, which the earlier steps may have set.
 */
package kd.tmc.cim.formplugin.convert;

import java.math.BigDecimal;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class FinApplyBill2RedeemBillConvertPlugin extends AbstractConvertPlugIn {

    /**
     * 在构造单据转换的查询参数后触发
     */
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        // Adds the source id to the conversion query so it is loaded with the mapped source
        // fields.
        e.addSrcField("id");
    }

    /**
     * 在目标单据填值后触发
     */
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        String descEntity = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(descEntity);
        DynamicObject redeemBill;
        for (ExtendedDataEntity dataEntity : billDataEntitys) {
            // 赎回单
            redeemBill = dataEntity.getDataEntity();
            // 源单据id
            Long srcId = (Long) redeemBill.get("sourcebillid");
            // Reloads the full apply bill, because the target carries only its id; the
            // subscription and redemption fields below come from it.
            DynamicObject finApply = TmcDataServiceHelper.loadSingle(srcId, getSrcMainType().getName());
            DynamicObject finSubscribe;
            // 理财申购单
            finSubscribe = finApply.getDynamicObject("finsubscribe");
            // 理财申购单
            redeemBill.set("finbillno", finSubscribe);

            // 按份赎回:赎回份数、剩余份数、实际收益
            String redeemWay = finApply.getString("redeemway");
            // Any redemption way other than the copies value is handled as redemption by amount.
            if (RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)) {
                // 赎回份数
                BigDecimal copies  = finApply.getBigDecimal("redemptioncopies");
                // 剩余份数
                BigDecimal surplusCopies = finSubscribe.getBigDecimal("surpluscopies");
                // Remaining copies are the subscription surplus minus the requested copies, e.g.
                // 100 held and 30 redeemed gives 70.
                redeemBill.set("surpluscopies", surplusCopies.subtract(copies));
                // 取申购单的净参考净值，如果为空取0
                BigDecimal srcIopv = Optional.ofNullable(finSubscribe.getBigDecimal("iopv")).orElse(BigDecimal.ZERO);
                // 实际收益 = 赎回金额 - 净参考净值 * 转入份额
                BigDecimal revenueAmt = redeemBill.getBigDecimal("amount").subtract(srcIopv.multiply(redeemBill.getBigDecimal("copies")));
                redeemBill.set("realrevenue", revenueAmt);
            } else {
                // 按金额赎回,剩余金额=原剩余金额-赎回金额
                BigDecimal amount = finApply.getBigDecimal("redemptionamount");
                BigDecimal surplusAmount = finSubscribe.getBigDecimal("surplusamount");
                // Remaining amount is the subscription surplus minus the requested amount, e.g.
                // 5000 - 2000 = 3000.
                redeemBill.set("surplusamount", surplusAmount.subtract(amount));
            }

            // 赎回单的收款账号、收款账号F7取理财申购单上的结算账号，结算账户为空时取理财账号
            DynamicObject settleAccount = finSubscribe.getDynamicObject("settleaccount");
            if (EmptyUtil.isEmpty(settleAccount)) {
                redeemBill.set("recaccount", finSubscribe.getString("finaccount"));
                redeemBill.set("recaccountf7", finSubscribe.getDynamicObject("finaccountf7"));
            } else {
                redeemBill.set("recaccount", finSubscribe.getString("settleaccount.bankaccountnumber"));
                redeemBill.set("recaccountf7", finSubscribe.getDynamicObject("settleaccount"));
            }

            // 收益(计划收益)不为0，是否实际收益默认勾选
            if (finApply.getBigDecimal("planamount").compareTo(BigDecimal.ZERO) != 0) {
                // A non-zero planned amount overwrites any realrevenue computed in the copies
                // branch, so the planned figure wins.
                redeemBill.set("isrevenue", true);
                redeemBill.set("realrevenue", finApply.get("planamount"));
            }

            // 获取上次赎回日期及赎回次数
            QFilter qFilter = new QFilter("finbillno", "=", finSubscribe.getPkValue());
            // Reads only the newest redeem bill against this subscription, one row in descending
            // createtime order.
            DynamicObjectCollection lastRedeem = QueryServiceHelper.query(CimEntityEnum.cim_redeem.getValue(),
                    "redeemdate,count", qFilter.toArray(), "createtime desc", 1);
            // The first redemption is numbered 1; otherwise numbering continues from the last
            // bill, e.g. 2 becomes 3.
            redeemBill.set("count", 1);
            if (!lastRedeem.isEmpty()) {
                redeemBill.set("lastredeemdate", lastRedeem.get(0).getDate("redeemdate"));
                redeemBill.set("count", lastRedeem.get(0).getInt("count") + 1);
            }

            setRenewalAmount(redeemBill, finSubscribe);
        }
    }

    /**
     * 设置续期金额
     */
    private void setRenewalAmount(DynamicObject redeemBill, DynamicObject finSubscribe) {
        boolean isRenewal = redeemBill.getBoolean("isrenewal");
        BigDecimal renewalAmount = BigDecimal.ZERO;
        if (isRenewal) {
            boolean isRollCapital = redeemBill.getBoolean("isrollcapital");
            // Renewal starts from the subscription's original amount; with isrollcapital, revenue
            // is added, e.g. 10000 + 200 = 10200. Without isrenewal, zero is stored.
            renewalAmount = finSubscribe.getBigDecimal("amount");
            if (isRollCapital) {
                BigDecimal realRevenue = redeemBill.getBigDecimal("realrevenue");
                renewalAmount = renewalAmount.add(realRevenue);
            }
        }
        redeemBill.set("renewalamount", renewalAmount);
    }
}
