/*
 * Completes large-deposit transfer registration bills after conversion from a transfer bill. Each
 * target gets a remark built from its investment variety name and is marked as an accepted
 * transfer. When a product factory is set, it also receives a copy of the original deposit's work
 * calendar. That deposit is found through the source transfer bill's finbillno.
 */
package kd.tmc.cim.formplugin.convert;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description :大额存单转让转大额存单转让登记
 */
public class HugeRelease2DepositConvertPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        String entityName = getTgtMainType().getName();
        ExtendedDataEntity[] dataEntities = e.getTargetExtDataEntitySet().FindByEntityKey(entityName);
        for (ExtendedDataEntity extendData : dataEntities) {
            DynamicObject hugeDeposit = extendData.getDataEntity();
            String invName = hugeDeposit.getDynamicObject("investvarieties").getString("name");
            // The localized template puts the variety name in place of %s.
            hugeDeposit.set("remark", ResManager.loadKDString("%s转让", "HugeRelease2DepositConvertPlugin_1", "tmc-cim-formplugin", invName));
            hugeDeposit.set("accepttransfer", true);
            setWorkCalenda(e, extendData, hugeDeposit);
        }
    }

    /**
     * @description 设置工作日历
     */
    private void setWorkCalenda(AfterConvertEventArgs e, ExtendedDataEntity extendData, DynamicObject hugeDeposit) {
        DynamicObject prdFactory = hugeDeposit.getDynamicObject("productfactory");
        // Without a product factory, the work calendar is left as mapped.
        if (EmptyUtil.isNoEmpty(prdFactory)) {
            List<DynamicObject> srcRows = (List<DynamicObject>) extendData.getValue("ConvertSource");
            DynamicObject srcRow = srcRows.get(0);
            //源单id
            Long srcId = (Long) ((DynamicProperty) e.getFldProperties().get("id")).getValue(srcRow);
            DynamicObject hugeRelease = TmcDataServiceHelper.loadSingle(srcId, getSrcMainType().getName());
            // Loads only the workcalendar field of the deposit the transfer bill points to. If
            // that deposit is missing or has no calendar entries, the method returns without
            // changes.
            DynamicObject oriDeposit = TmcDataServiceHelper.loadSingle("cim_deposit", "workcalendar", new QFilter[]{new QFilter("id", "=", hugeRelease.getDynamicObject("finbillno").getPkValue())});
            if (EmptyUtil.isEmpty(oriDeposit)) {
                return;
            }
            // 工作日
            DynamicObjectCollection workCols = oriDeposit.getDynamicObjectCollection("workcalendar");
            if (EmptyUtil.isEmpty(workCols)) {
                return;
            }
            // Each multi-select row holds its base-data object in fbasedataid. Those objects are
            // pulled out, and generateMultiPropValue builds the target's workcalendar value from
            // them.
            DynamicObject[] srcColArr = workCols.stream().map(o -> o.getDynamicObject("fbasedataid")).toArray(DynamicObject[]::new);
            DynamicObjectCollection targetCol = TmcDataServiceHelper.generateMultiPropValue(hugeDeposit, "workcalendar", srcColArr);
            hugeDeposit.set("workcalendar", targetCol);
        }
    }

}
