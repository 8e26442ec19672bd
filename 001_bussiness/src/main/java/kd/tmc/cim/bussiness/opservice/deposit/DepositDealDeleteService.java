/*
 * When deposit deals are deleted, undoes the link each deal has to the deposit it was resubmitted
 * from. For each deal whose srcdepositid matches a loaded cim_deposit, it clears the source's
 * isresubmit flag, which is the flag the resubmit service sets, and removes a push relation when
 * the source has a sourcebillid. All sources are then saved in one update.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @describe 存款交易单删除时处理
 */
public class DepositDealDeleteService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("srcdepositid");
        selector.add("apply");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        this.writeBack(dataEntities);
    }

    /**
     * 删除时关联回写
     */
    private void writeBack(DynamicObject[] dataEntities) {
        Object[] srcDepositIds = Arrays.stream(dataEntities)
                .map(v -> v.getLong("srcdepositid"))
                .toArray();
        if (EmptyUtil.isEmpty(srcDepositIds)) {
            return;
        }
        // Sources are always loaded as cim_deposit, whatever the deleted deal's entity is.
        DynamicObject[] srcDeposits = TmcDataServiceHelper.load(srcDepositIds, EntityMetadataCache.getDataEntityType("cim_deposit"));
        Map<Long, DynamicObject> srcDepositMap = Arrays.stream(srcDeposits)
                .collect(Collectors.toMap(v -> v.getLong("id"), o -> o));
        for (DynamicObject depositBill : dataEntities) {
            // 取来源存款单
            Long srcDepositId = depositBill.getLong("srcdepositid");
            DynamicObject srcDepositBill = srcDepositMap.get(srcDepositId);
            // Deals whose source was not found are skipped, and their sources are left unchanged.
            if (EmptyUtil.isEmpty(srcDepositBill)) {
                continue;
            }

            srcDepositBill.set("isresubmit", false);
            // 删除下推生成的关联关系
            Long sourcebillid = srcDepositBill.getLong("sourcebillid");
            // The relation removal runs only when the source has a non-empty sourcebillid; it is
            // passed that id and the deleted deal's id.
            if (EmptyUtil.isNoEmpty(sourcebillid)) {
                TmcBotpHelper.deleteRation("cim_deposit", sourcebillid,
                        depositBill.getLong("id"));
            }
        }
        SaveServiceHelper.update(srcDeposits);
    }

}
