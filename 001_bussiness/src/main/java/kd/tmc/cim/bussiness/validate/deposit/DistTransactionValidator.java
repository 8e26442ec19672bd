/*
 * Blocks approval of bills that still have an unfinished distributed transaction from the
 * push-down that approval triggers. validate returns at once when the operation carries the
 * innerautopushflag variable. Otherwise it collects every bill id, asks TxCheckUtil in one batch
 * which of them have unfinished transactions, and flags each matching bill. getTargetBillName
 * fills the message with the kind of downstream processing, chosen from the entity name.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 审核下推的分布式事务失败或正在执行中的单据，不允许审核。
 **/
public class DistTransactionValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        Map<String, String> variables = getOption().getVariables();
        String innerAutoPushFlag = variables.get("innerautopushflag");
        // Any non-empty value of this flag turns the check off for the whole batch, not per bill.
        if (EmptyUtil.isNoEmpty(innerAutoPushFlag)) {
            // 内部自动下推时不做校验
            return;
        }
        List<String> ids = Arrays.stream(dataEntity).map(v -> v.getDataEntity().getString("id")).collect(Collectors.toList());
        // One lookup covers the whole batch, and membership is then tested per id in the loop
        // below.
        List<String> lockedIds = TxCheckUtil.loadUnfinishedTx(ids);
        for (ExtendedDataEntity extendData : dataEntity) {
            DynamicObject data = extendData.getDataEntity();
            if (lockedIds.contains(data.getString("id"))) {
                this.addErrorMessage(extendData,
                        ResManager.loadKDString("审核下推%s的分布式事务执行失败或正在执行中，请稍后重试。", "DistTransactionValidator_0",
                                "tmc-cim-business", getTargetBillName(data)));
            }
        }
    }

    /**
     * 获取下推单据名称
     */
    private String getTargetBillName(DynamicObject data) {
        String entityName = data.getDataEntityType().getName();
        // Deposit entities map to payment processing, while release and revenue entities map to
        // receipt processing; for example, ifm_release yields receipt processing. Any other entity
        // gives an empty name, so the message then names no target.
        if (StringUtils.equalsAny(entityName, "cim_deposit", "cim_noticedeposit", "ifm_deposit", "ifm_notice_deposit")) {
            return ResManager.loadKDString("付款处理", "DistTransactionValidator_1", "tmc-cim-business");
        } else if (StringUtils.equalsAny(entityName, "cim_release", "cim_noticerelease", "ifm_release", "ifm_notice_release",
                "cim_dptrevenue", "ifm_dptrevenue")) {
            return ResManager.loadKDString("收款处理", "DistTransactionValidator_2", "tmc-cim-business");
        }
        return "";
    }
}
