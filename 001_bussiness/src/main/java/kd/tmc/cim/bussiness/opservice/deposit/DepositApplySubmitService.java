/*
 * On submit, collects scheme ids from the entry rows of every bill marked inquiry. It then loads
 * those deposit schemes with only the bizstatus and status fields and saves them with the
 * submitted status. When no inquiry bill has entry rows, nothing is loaded or saved.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * @Description 通知存款申请单提交
 * 假如通知存款申请单勾选“是否应询”,则将分录关联的入围方案状态置为已提交
 */
public class DepositApplySubmitService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("inquiry");
        selector.add("s_entry");
        selector.add("e_schemeid");
        selector.add("entry");
        selector.add("amount");
        selector.add("c_entry");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<Long> schemeIds = new ArrayList<>(16);
        for (DynamicObject depositApply : dataEntities) {
            DynamicObjectCollection entryList = depositApply.getDynamicObjectCollection("entry");
            if (depositApply.getBoolean("inquiry") && !CollectionUtils.isEmpty(entryList)) {
                // Every row is taken, selected or not. Ids from all inquiry bills in the batch
                // share one list, so a single query covers them.
                schemeIds.addAll(entryList.stream().map(v -> v.getLong("e_schemeid")).collect(Collectors.toList()));
            }
        }
        // This guard skips both the query and the save when no ids were gathered.
        if (!CollectionUtils.isEmpty(schemeIds)) {
            syncSchemeStatus(schemeIds);
        }
    }

    private void syncSchemeStatus(List<Long> schemeIds) {
        // The schemes are fetched with an id "in" filter on the collected ids. Only status is
        // changed below, so bizstatus is saved with the value it was loaded with.
        DynamicObject[] depositSchemes = TmcDataServiceHelper.load("cim_depositscheme", "bizstatus,status", new QFilter[]{new QFilter("id", "in", schemeIds)});
        for (DynamicObject depositScheme : depositSchemes) {
            depositScheme.set("status", BillStatusEnum.SUBMIT.getValue());
        }
        SaveServiceHelper.save(depositSchemes);
    }
}
