/*
 * Adjusts receivable bills pushed from redeem bills. For each receivable, the redeem bill named by
 * sourcebillid is loaded with its redeem way, combine flag and actual revenue. Revenue must be
 * present, and the bill must either combine into one posting or redeem by copies. Then a second
 * entry line for the revenue is added, and both the actual and the inner-account totals are raised
 * by it.
 */
package kd.tmc.cim.formplugin.convert;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description : 应收单关联赎回单推送单据插件
 */
public class Redeem2RecConvertPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entries = entitySet.FindByEntityKey(getTgtMainType().getName());
        for (ExtendedDataEntity entity : entries) {
            DynamicObject dataEntity = entity.getDataEntity();
            //关联赎回单的sourcebillid
            long billid = dataEntity.getLong("sourcebillid");
            QFilter qFilter = new QFilter("id", "=", billid);
            // Loads only the three fields the decision below needs.
            DynamicObject redeemBill = TmcDataServiceHelper.loadSingle("cim_redeem", "redeemway,combineinst,realrevenue", qFilter.toArray());
            BigDecimal revenueAmt = redeemBill.getBigDecimal("realrevenue");
            // 按份赎回或合并一笔入账时才需要加收益行
            if (EmptyUtil.isNoEmpty(revenueAmt) && (redeemBill.getBoolean("combineinst") || RedeemWayEnum.isCopiesRedeem(redeemBill.getString("redeemway")))) {
                DynamicObjectCollection paymentEntrys = dataEntity.getDynamicObjectCollection("entry");
                // The revenue line is appended as seq 2 only when a first line already exists.
                if (paymentEntrys.size() > 0) {
                    DynamicObject secondLine = paymentEntrys.addNew();
                    secondLine.set("seq", 2);
                    secondLine.set("e_receivableamt", revenueAmt);
                    secondLine.set("e_actamt", revenueAmt);
                    secondLine.set("e_remark", ResManager.loadKDString("收益","Release2RecBillConvertPlugin_1","tmc-cim-formplugin", new Object[0]));
                }
                // The totals grow even when no line was added, e.g. an actrecamt of 10000 with
                // revenue 300 becomes 10300.
                dataEntity.set("actrecamt",dataEntity.getBigDecimal("actrecamt").add(revenueAmt));
                dataEntity.set("inneraccountamount",dataEntity.getBigDecimal("inneraccountamount").add(revenueAmt));
            }
        }
    }
}
