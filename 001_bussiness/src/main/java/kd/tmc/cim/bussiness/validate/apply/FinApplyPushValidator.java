/*
 * Validates pushing a financial application to subscription registration. Redeem-type applications
 * are rejected outright. The remaining subscribable amount then decides the path: zero or a
 * negative amount gives only the amount error. A positive amount leads to a check for unaudited
 * downstream cim_finsubscribe bills and to an audit-status check. getSelector adds the three
 * fields that validate reads.
 */
package kd.tmc.cim.bussiness.validate.apply;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.enums.FinApplyTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 理财申请登记校验
 */
public class FinApplyPushValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> sid = super.getSelector();
        sid.add("applytype");
        sid.add("lastamount");
        sid.add("billstatus");
        return sid;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject finApply = (DynamicObject) extendedDataEntity.getDataEntity();
            String applyType = finApply.getString("applytype");
            BigDecimal lastAmount = finApply.getBigDecimal("lastamount");

            // 校验申请类型
            if (FinApplyTypeEnum.REDEEM.getValue().equals(applyType)) {
                // This check is independent of the amount branch, so a redeem application with
                // zero remaining amount gets two errors.
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("申请类型为赎回申请，不允许理财申购登记！", "FinApplyPushValidator_1", "tmc-cim-business"));
            }

            // 校验剩余可申购金额为0
            if(lastAmount.compareTo(Constants.ZERO) <= 0){
                // Example: a lastamount of 0 fails here and skips the later checks, so an
                // unaudited application with no remaining amount gets no audit error.
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("剩余可申购金额为0，不允许理财申购登记！", "FinApplyPushValidator_2", "tmc-cim-business"));
            }else {
                // 校验是否有未处理状态
                QFilter qFilter = new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
                // Any downstream subscription bill whose status is not audited counts as
                // unprocessed; the helper returns the cim_finsubscribe target bills of this
                // application that match the filter.
                DynamicObject[] targetBills = TmcBotpHelper.getTargetBills("cim_finapply", finApply.getPkValue(), "cim_finsubscribe", qFilter);
                if(EmptyUtil.isNoEmpty(targetBills)){
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("申请单下存在未处理的申购单，不允许理财申购登记！", "FinApplyPushValidator_3", "tmc-cim-business"));
                }
                // 校验是否审核
                if(!BillStatusEnum.isAudit(finApply.getString("billstatus"))){
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("已审核的理财申请单才允许进行理财申购登记。", "FinApplyPushValidator_4", "tmc-cim-business"));
                }
            }
        }
    }
}
