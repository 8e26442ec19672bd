/*
 * Blocks saving or submitting a deposit-revenue batch when one of its deposits is already on
 * another batch that is not yet audited. For each entity it collects the non-empty deposit ids
 * from the entry rows and queries the same entity type for other pending records holding those
 * ids. It then intersects the two sets and maps the remaining ids back to this batch's bill
 * numbers. One error per entity lists them, joined with commas.
 */
package kd.tmc.cim.bussiness.validate.dptrevenue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description: 存款收益批量处理提交、保存校验
 */
public class DptRevBatchSaveOrSubmitValidator  extends AbstractTmcBizOppValidator {

    /**
     * Loads the entry rows with their deposit id and bill number, since validate reads both from
     * each row.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entry");
        selector.add("entry.loanbillid");
        selector.add("entry.loanbillno");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject revBatch = extData.getDataEntity();
            DynamicObjectCollection entry = revBatch.getDynamicObjectCollection("entry");
            if (EmptyUtil.isEmpty(entry)) {
                continue;
            }
            // Collecting into a set means a deposit repeated on several rows is checked once; rows
            // without an id are dropped.
            Set<Long> depIdSet = entry.stream()
                    .filter(r -> EmptyUtil.isNoEmpty(r.getLong("loanbillid")))
                    .map(r -> r.getLong("loanbillid")).collect(Collectors.toSet());
            if (EmptyUtil.isEmpty(depIdSet)) {
                continue;
            }
            // Excluding the current id stops the batch from matching itself when it is saved
            // again, and audited batches do not count as in progress.
            QFilter qFilter = new QFilter("id","!=",revBatch.getPkValue());
            qFilter.and(new QFilter("billstatus","!=",BillStatusEnum.AUDIT.getValue()));
            qFilter.and("entry.loanbillid", "in", depIdSet);
            DynamicObjectCollection cols = QueryServiceHelper.query(revBatch.getDynamicObjectType().getName(), "entry.loanbillid loanbillid", new QFilter[] {qFilter});
            if (EmptyUtil.isEmpty(cols)) {
                continue;
            }
            Set<Long> dbDepSet = cols.stream()
                    .filter(r -> EmptyUtil.isNoEmpty("loanbillid"))
                    .map(r -> r.getLong("loanbillid")).collect(Collectors.toSet());
            if (EmptyUtil.isEmpty(dbDepSet)) {
                continue;
            }
            // After this, depIdSet keeps only ids found both here and on another pending batch;
            // rows with {11, 12, 13} against stored {12, 13, 40} leave {12, 13}.
            depIdSet.retainAll(dbDepSet);
            // The map's keys are deposit ids from every row; when several rows share a deposit id,
            // or several lack one (key 0), the first row's bill number is kept.
            Map<Long, String> id2BillNoMap = entry.stream().collect(Collectors.toMap(r -> r.getLong("loanbillid"),
                    r -> r.getString("loanbillno"), (a, b) -> a));
            // Each clashing id becomes the bill number of its first row here, so the message shows
            // numbers the user knows.
            List<String> billNos = depIdSet.stream().map(r -> id2BillNoMap.get(r)).collect(Collectors.toList());
            if (EmptyUtil.isEmpty(billNos)) {
                continue;
            }
            // 存款单【%s】存在在途的存款收益批量处理单，请先处理。
            addErrorMessage(extData, ResManager.loadKDString("存款单【%s】存在在途的存款收益批量处理单，请先处理。", "DptRevBatchSaveOrSubmitValidator_1",
                    "tmc-cim-business", String.join(",", billNos)));
        }
    }
}
