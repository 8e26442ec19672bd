/*
 * For each batch bill, walks its "entry" rows and backs out the revenue bill each row links to
 * through intbillid. A row whose revenue bill still exists in cim_dptrevenue is unaudited if
 * audited, or unsubmitted if submitted, then deleted, and its link fields are cleared. A row whose
 * revenue bill is already gone only has its link fields cleared. The operations run against the
 * revenue entity name that DepositHelper derives from the batch's own entity type.
 */
package kd.tmc.cim.bussiness.opservice.dptrevenue;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class DptRevenueBatchUnAuditService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("intbillid");
        selector.add("intdetailnum");
        selector.add("intcomment");
        selector.add("status");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject revenueBatch : dataEntities) {
            DynamicObjectCollection entry = revenueBatch.getDynamicObjectCollection("entry");
            // Gathers every linked id so that existence can be checked with a single query instead
            // of one load per row.
            List<Long> revenueIdList = entry.stream().map(r -> r.getLong("intbillid")).collect(Collectors.toList());
            QFilter qFilter = new QFilter("id", "in", revenueIdList);
            List<Object> existsIds =
                QueryServiceHelper.queryPrimaryKeys("cim_dptrevenue", new QFilter[] {qFilter}, "", -1);
            // The right side of the pair is the revenue bill entity that the unaudit, unsubmit and
            // delete operations target.
            Pair<String, String> batchRevenuePair =
                DepositHelper.getBatchRevenuePair(revenueBatch.getDynamicObjectType().getName(), null);
            String revenueBillName = batchRevenuePair.getRight();
            for (DynamicObject row : entry) {
                long revenueId = row.getLong("intbillid");
                // A row pointing to a revenue bill that no longer exists has nothing to undo, so
                // only its link is cleared; unlike the normal path below, intcomment is kept.
                if (!existsIds.contains(revenueId)) {
                    row.set("intbillid", null);
                    row.set("intdetailnum", null);
                    row.set("status", "");
                    continue;
                }
                Long[] revenueIds = new Long[] {revenueId};
                if (EmptyUtil.isEmpty(revenueIds)) {
                    continue;
                }
                OperateOption option = OperateOption.create();
                // Marks each operation as started from the batch, so downstream handlers can read
                // the fromBatch variable.
                option.setVariableValue("fromBatch", "true");
                //查询收益单当前的单据状态
                DynamicObject intBill =
                    TmcDataServiceHelper.loadSingle(revenueId, "cim_dptrevenue", "id,billstatus");
                String billStatus = intBill.getString("billstatus");
                if (BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                    TmcOperateServiceHelper.execOperate("unaudit", revenueBillName, revenueIds, option);
                }
                if (BillStatusEnum.SUBMIT.getValue().equals(billStatus)) {
                    TmcOperateServiceHelper.execOperate("unsubmit", revenueBillName, revenueIds, option);
                }
                TmcOperateServiceHelper.execOperate("delete", revenueBillName, revenueIds, option);
                // 回写字段值
                row.set("intbillid", null);
                row.set("intdetailnum", null);
                row.set("intcomment", "");
                row.set("status", "");
            }
        }
    }
}
