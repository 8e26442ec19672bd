/*
 * Un-submits financing applications: each application's relatescheme flag is cleared on the
 * in-memory entity, and the e_schemeid of every entry row is collected. The matching cim_finscheme
 * records are then loaded and saved back with their status set to the save value. getSelector adds
 * the entry fields so the entry rows and their scheme ids are loaded before process runs.
 */
package kd.tmc.cim.bussiness.opservice.apply;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>
 * 理财申请单反提交服务
 */
public class FinApplyUnSubmitService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entry");
        selector.add("e_isselect");
        selector.add("relatescheme");
        selector.add("e_schemeid");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<Long> schemeIds = new ArrayList<>(16);
        for (DynamicObject finApply : dataEntities) {
            finApply.set("relatescheme", false);
            DynamicObjectCollection entrys = finApply.getDynamicObjectCollection("entry");
            // Every entry row adds its e_schemeid whether or not e_isselect is set, so the list
            // can hold repeats across rows and applications.
            schemeIds.addAll(entrys.stream().map(v -> v.getLong("e_schemeid")).collect(Collectors.toList()));
        }
        // With no entry rows at all, no scheme query or save is issued.
        if (EmptyUtil.isNoEmpty(schemeIds)) {
            syncSchemeStatus(schemeIds);
        }
    }

    /**
     * 修改关联理财方案状态为暂存
     * @param schemeIds 理财方案id
     */
    private void syncSchemeStatus(List<Long> schemeIds) {
        DynamicObject[] finSchemes = TmcDataServiceHelper.load("cim_finscheme", "bizstatus,status",
                new QFilter[]{new QFilter("id", "in", schemeIds)});
        for (DynamicObject finScheme : finSchemes) {
            // Only status is changed; bizstatus is loaded but left as it is.
            finScheme.set("status", BillStatusEnum.SAVE.getValue());
        }

        SaveServiceHelper.save(finSchemes);
    }

}
