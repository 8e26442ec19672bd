/*
 * Completes redeem bills pushed directly from a financial subscription bill. Each target is tied
 * back to its first source row, whose id loads the subscription. From it the code sets the
 * receiving account, the redemption sequence from the newest prior redeem bill, and the renewal
 * flags from the subscription's expiry redeposit choice. Renewal copies and iopv are filled last.
 * They depend on the renewal flag set here and on the redeem way and copies already mapped onto
 * the target.
 */
package kd.tmc.cim.formplugin.convert;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.enums.ExpireRedepositTypeEnum;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class FinSubscribeBill2RedeemBillConvertPlugin extends AbstractConvertPlugIn {
    /**
     * 在构造单据转换的查询参数后触发
     */
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        // Puts the source id among the query fields, so e.getFldProperties() can resolve "id" when
        // source rows are read below.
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
            List<DynamicObject> srcRows = (List<DynamicObject>) dataEntity.getValue("ConvertSource");
            // Only the first source row is read, so each redeem bill is tied to one subscription.
            DynamicObject srcRow = srcRows.get(0);
            // 源单据id
            Long srcId = (Long) ((DynamicProperty) e.getFldProperties().get("id")).getValue(srcRow);
            // 理财申购单
            DynamicObject finSubscribe = TmcDataServiceHelper.loadSingle(srcId, getSrcMainType().getName());
            // 理财申购单
            redeemBill.set("finbillno", finSubscribe);
            // 赎回单的收款账号、收款账号F7取理财申购单上的结算账号，结算账户为空时取理财账号
            DynamicObject settleAccount = finSubscribe.getDynamicObject("settleaccount");
            // With an empty settlement account, both receiving fields fall back to the
            // subscription's financial account.
            if (EmptyUtil.isEmpty(settleAccount)) {
                redeemBill.set("recaccount", finSubscribe.getString("finaccount"));
                redeemBill.set("recaccountf7", finSubscribe.getDynamicObject("finaccountf7"));
            } else {
                redeemBill.set("recaccount", finSubscribe.getString("settleaccount.bankaccountnumber"));
                redeemBill.set("recaccountf7", finSubscribe.getDynamicObject("settleaccount"));
            }

            // 获取上次赎回日期及赎回次数
            QFilter qFilter = new QFilter("finbillno", "=", srcId);
            // Reads the newest redeem bill against this subscription, one row in descending
            // createtime order. The count starts at 1 and otherwise continues from that bill, e.g.
            // 4 becomes 5.
            DynamicObjectCollection lastRedeem = QueryServiceHelper.query(CimEntityEnum.cim_redeem.getValue(),
                    "redeemdate,count", qFilter.toArray(), "createtime desc", 1);
            redeemBill.set("count", 1);
            if (!lastRedeem.isEmpty()) {
                redeemBill.set("lastredeemdate", lastRedeem.get(0).getDate("redeemdate"));
                redeemBill.set("count", lastRedeem.get(0).getInt("count") + 1);
            }
            String expireRedeposit = finSubscribe.getString("expireredeposit");
            // Principal redeposit only sets renewal. Principal-and-interest redeposit also rolls
            // capital and, for amount redemption, turns on actual revenue. Any other value leaves
            // the mapped flags unchanged.
            if (StringUtils.equals(ExpireRedepositTypeEnum.PRINCIPALREDEPOSIT.getValue(), expireRedeposit)) {
                redeemBill.set("isrenewal", Boolean.TRUE);
            } else if (StringUtils.equals(ExpireRedepositTypeEnum.PRINCIPALINTREDEPOSIT.getValue(), expireRedeposit)) {
                redeemBill.set("isrenewal", Boolean.TRUE);
                redeemBill.set("isrollcapital", Boolean.TRUE);
                // 按金额赎回，续期时，默认开启实际收益
                if (RedeemWayEnum.amount_redeem.getValue().equals(redeemBill.getString("redeemway"))) {
                    redeemBill.set("isrevenue", Boolean.TRUE);
                }
            }

            // 按份赎回，续期时回填续期份额、续期净参考净值
            if (redeemBill.getBoolean("isrenewal") &&
                    RedeemWayEnum.copies_redeem.getValue().equals(redeemBill.getString("redeemway"))) {
                // Copies and iopv are taken from the target's own mapped fields, so the renewal
                // continues with the redeemed quantity.
                redeemBill.set("renewalcopies", redeemBill.getBigDecimal("copies"));
                redeemBill.set("renewaliopv", redeemBill.getBigDecimal("iopv"));
            }
        }
    }
}
