/*
 * Blocks un-auditing of a deposit application in three cases, each checked on its own and able to
 * add its own error. The first case is when downstream business bills exist, as reported by
 * BusinessHelper. The second is when an online-channel bill already has a bank-enterprise
 * direct-link status. The third is when a subsist application's linked deposit bill is already in
 * the subscribe-end status.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.common.enums.DepositApplyTypeEnum;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.BusinessHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 存款业务申请单反审核校验器
 */
public class DepositApplyUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds id, the channel fields, applytype and deposit to the parent's list, so the checks
        // below can read them.
        List<String> selector = super.getSelector();
        selector.add("id");
        //交易渠道
        selector.add("tradechannel");
        //银企直联状态
        selector.add("bebankstatus");
        //申请类型
        selector.add("applytype");
        //存款单号
        selector.add("deposit");
        return selector;
    }

    /**
     * 存在下游单据、已提交银企直联、或续存时存款单已解活，不允许反审核
     */
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendData : dataEntity) {
            DynamicObject depositApplyBill = (DynamicObject) extendData.getDataEntity();
            //关联业务单据
            String checkTargetBillsMsg = BusinessHelper.checkTargetBillsExcludeSaveStat(depositApplyBill.getDataEntityType().getName(), depositApplyBill.getLong("id"));
            if (StringUtils.isNotBlank(checkTargetBillsMsg)) {
                this.addErrorMessage(extendData, checkTargetBillsMsg);
            }
            //交易渠道和银企直联状态
            String tradeChannel = depositApplyBill.getString("tradechannel");
            String beBankStat = depositApplyBill.getString("bebankstatus");
            // Only online-channel bills are checked. Any non-empty bebankstatus counts as already
            // submitted, whatever its value.
            if (TradeChannelEnum.ONLINE.getValue().equals(tradeChannel) && EmptyUtil.isNoEmpty(beBankStat)) {
                this.addErrorMessage(extendData, ResManager.loadKDString("已经提交银企直联不允许反审核。",
                        "DepositApplyUnAuditValidator_1", "tmc-cim-business"));
            }
            //续存时，判断该存款单是否已解活，已解活不允许反审核
            if (StringUtils.equals(DepositApplyTypeEnum.SUBSIST.getValue(), depositApplyBill.getString("applytype"))) {
                // A missing deposit bill passes an empty string as its bizstatus to
                // FinServiceStatusEnum.isSubscribeEnd.
                String depositBizStat = Optional.ofNullable(depositApplyBill.getDynamicObject("deposit")).
                        map(r -> r.getString("bizstatus")).orElse("");
                if (FinServiceStatusEnum.isSubscribeEnd(depositBizStat)) {
                    this.addErrorMessage(extendData, ResManager.loadKDString("存款单存款业务状态为已解活，不允许反审核。",
                            "DepositApplyUnAuditValidator_2", "tmc-cim-business"));
                }
            }
        }
    }
}
