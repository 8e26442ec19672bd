/*
 * Adjusts wealth-management subscription bills produced by pushing application bills. The query
 * hook adds the source id, so afterFieldMapping can read it from the first source row of each
 * target and reload the full application bill. When that bill redeems by copies and still has
 * copies left, both the bought and the surplus copies are set to the remaining amount.
 */
package kd.tmc.cim.formplugin.convert;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.cim.common.helper.FinSubscribeHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 *  理财申请下推理财认购单
 *  1、增加剩余份数
 *       
 */
public class FinApplyBill2FinsubscribeBillConvertPlugin extends AbstractConvertPlugIn {
    
    /**
     * Without id in the source query, getFldProperties below has no id entry to read.
     */
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        // 查询出的源单字段
        e.addSrcField("id");
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        String descEntity = getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(descEntity);

        for (ExtendedDataEntity dataEntity : billDataEntitys) {
            DynamicObject finSubscribe = dataEntity.getDataEntity();
            // 拿到源单字段的值
            List<DynamicObject> srcRows = (List<DynamicObject>)dataEntity.getValue("ConvertSource");
            // Only the first source row is used, even when several sources merge into one bill.
            DynamicObject srcRow = srcRows.get(0);
            Long srcId = (Long)((DynamicProperty)e.getFldProperties().get("id")).getValue(srcRow);

            DynamicObject applyBill = TmcDataServiceHelper.loadSingle(srcId, this.getSrcMainType().getName());
            String redeemWay = applyBill.getString("redeemway");
            if (RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)) {
                // 按份数赎回时，认购份数取申请单的剩余份数
                BigDecimal lastCopies = FinSubscribeHelper.getApplyLastCopies(applyBill);
                // A remainder of zero or less leaves the mapped copy values unchanged.
                if (lastCopies.compareTo(BigDecimal.ZERO) > 0) {
                    finSubscribe.set("buycopies", lastCopies);
                    finSubscribe.set("surpluscopies", lastCopies);
                }
            }
        }
    }
    

}
