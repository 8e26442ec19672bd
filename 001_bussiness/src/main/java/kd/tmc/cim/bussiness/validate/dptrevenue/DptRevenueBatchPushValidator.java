/*
 * Rejects a batch push when every entry row of a revenue batch already has status "success",
 * leaving nothing to push. A row with any other status, including an empty one, counts as pending.
 * One error is added for each batch that has nothing pending.
 */
package kd.tmc.cim.bussiness.validate.dptrevenue;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description: 存款收益批量下推校验
 */
public class DptRevenueBatchPushValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("status");
        selector.add("loanbillid");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject revenueBatch = extData.getDataEntity();
            DynamicObjectCollection entry = revenueBatch.getDynamicObjectCollection("entry");
            // Only whether this list is empty matters here; a batch with no entry rows also yields
            // an empty list and gets the error.
            List<Long> srcDepositIds = entry.stream()
                    .filter(r -> !"success".equals(r.getString("status")))
                    .map(r -> r.getLong("loanbillid")).collect(Collectors.toList());
            if (EmptyUtil.isEmpty(srcDepositIds)) {
                // 已成功下推所有的存款收益处理单，请重新选择数据。
                addErrorMessage(extData, ResManager.loadKDString("已成功下推所有的存款收益处理单，请重新选择数据。","DptRevenueBatchPushValidator_1", "tmc-cim-business"));
            }
        }
    }


}
