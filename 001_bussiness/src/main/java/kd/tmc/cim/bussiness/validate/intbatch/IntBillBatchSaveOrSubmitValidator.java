/*
 * Stops saving or submitting a batch revenue accrual bill when a subscription on its entries
 * already sits on another batch accrual bill of the same entity type that is not yet audited.
 * Subscription ids are collected from the entries, and one query finds the other bills' matching
 * entry ids. The overlap is then turned back into subscription bill numbers for a single
 * comma-joined error message. Bills with no entries, or with no subscription id on any entry, are
 * skipped.
 */
package kd.tmc.cim.bussiness.validate.intbatch;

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
 * 理财收益预提批量预提保存或提交校验器
 */
public class IntBillBatchSaveOrSubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entry");
        selector.add("entry.finbillid");
        selector.add("entry.finbillno");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject intBatch = extData.getDataEntity();
            DynamicObjectCollection entry = intBatch.getDynamicObjectCollection("entry");
            if (EmptyUtil.isEmpty(entry)) {
                continue;
            }
            Set<Long> finIdSet = entry.stream().filter(r -> EmptyUtil.isNoEmpty(r.getLong("finbillid")))
                    .map(r -> r.getLong("finbillid")).collect(Collectors.toSet());
            if (EmptyUtil.isEmpty(finIdSet)) {
                continue;
            }
            // Excluding this bill's own primary key keeps a re-save from matching its own stored
            // entries; audited bills are no longer in progress and so are ignored.
            QFilter qFilter = new QFilter("id", "!=", intBatch.getPkValue());
            qFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()));
            qFilter.and("entry.finbillid", "in", finIdSet);
            DynamicObjectCollection cols = QueryServiceHelper.query(intBatch.getDynamicObjectType().getName(), "entry.finbillid finbillid", new QFilter[] {qFilter});
            if (EmptyUtil.isNoEmpty(cols)) {
                Set<Long> dbFinSet = cols.stream().filter(r -> EmptyUtil.isNoEmpty("finbillid"))
                    .map(r -> r.getLong("finbillid")).collect(Collectors.toSet());
                if (EmptyUtil.isEmpty(dbFinSet)) {
                    continue;
                }
                // Narrows this bill's ids to those also found on the other bills. For example,
                // entries holding 11 and 12, while another unaudited batch holds 12, leave only
                // 12.
                finIdSet.retainAll(dbFinSet);
                // Rows without a subscription id are skipped; the first row wins if two share an id.
                Map<Long, String> id2BillNoMap = entry.stream().filter(r -> EmptyUtil.isNoEmpty(r.getLong("finbillid"))).collect(
                        Collectors.toMap(r -> r.getLong("finbillid"),
                                r -> r.getString("finbillno") == null ? "" : r.getString("finbillno"), (a, b) -> a));
                // Every id left in the set came from an entry row with a subscription id, so each
                // lookup finds the number stored on that row, or an empty string when the row has
                // none.
                List<String> billNos = finIdSet.stream().map(r -> id2BillNoMap.get(r)).collect(Collectors.toList());
                if (!EmptyUtil.isEmpty(billNos)) {
                    this.addErrorMessage(extData, ResManager.loadKDString("申购单【%s】存在在途的理财收益批量预提单，请先处理。",
                            "IntBillBatchSaveOrSubmitValidator_1", "tmc-cim-business", new Object[]{String.join(",", billNos)}));
                }
            }
        }
    }
}
