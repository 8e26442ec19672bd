/*
 * Checks deposit applications before they are pushed to the settlement centre. getSelector lists
 * the fields the checks read, and validate runs its checks on each entity in turn. A failed check
 * adds an error message and does not stop the remaining checks, so one application can collect
 * several messages. Only release-type applications also have their release amount compared with
 * the linked deposit bill's surplus amount.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.common.enums.DepositApplyTypeEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 存款业务申请单下推结算中心校验
 */
public class DepositApplyPushScValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Starts from the parent's field list and appends the properties that validate reads from
        // each loaded application.
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        //存款机构
        selector.add("finorginfo");
        //申请类型
        selector.add("applytype");
        //存款单号
        selector.add("deposit");
        //解活金额
        selector.add("releaseamount");
        return selector;
    }


    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject apply = extData.getDataEntity();
            // 校验存款业务申请单单据状态是否为已审核
            String billStatus = apply.getString("billstatus");
            // Each check below only records an error with addErrorMessage; none of them skips the
            // later checks for the same entity.
            if (!BillStatusEnum.isAudit(billStatus)) {
                this.addErrorMessage(extData, ResManager.loadKDString("只能对已审核的存款业务申请单进行操作，请重新选择数据。",
                        "DepositApplyList_9", "tmc-cim-formplugin"));
            }
            // 校验存款机构是否为结算中心
            if (!DepositHelper.isSettleCenterBill(apply)) {
                this.addErrorMessage(extData, ResManager.loadKDString("只能对存款机构为结算中心的存款业务申请单进行操作，请重新选择数据。",
                        "DepositApplyList_10", "tmc-cim-formplugin"));
            }
            // 校验存款业务申请单是否已下推内部存款受理单
            DynamicObject bizDealBill = TmcBotpHelper.getTargetBill("cim_deposit_apply", apply.getPkValue(), "ifm_bizdealbill_deposit");
            // A pushed target bill whose bizstatus is "D" does not block the push; any other
            // status does.
            if (EmptyUtil.isNoEmpty(bizDealBill) && !StringUtils.equals("D", bizDealBill.getString("bizstatus"))) {
                this.addErrorMessage(extData, ResManager.loadKDString("该存款业务申请单已下推内部存款受理单，请重新选择数据。",
                        "DepositApplyList_11", "tmc-cim-formplugin"));
            }

            //校验存款业务申请单的解活金额是否大于存款单的剩余可解活金额
            String applyType = apply.getString("applytype");
            // The surplus comparison runs only for release applications. For example, a surplus of
            // 100 with a release amount of 120 gives compareTo > 0 and an error, while 100 against
            // 100 passes.
            if (StringUtils.equals(applyType, DepositApplyTypeEnum.RELEASE.getValue())) {
                DynamicObject deposit = apply.getDynamicObject("deposit");
                BigDecimal surPlusAmt = deposit.getBigDecimal("surplusamount");
                BigDecimal releaseAmt = apply.getBigDecimal("releaseamount");
                if (releaseAmt.compareTo(surPlusAmt) > 0) {
                    this.addErrorMessage(extData, ResManager.loadKDString("该存款业务申请的解活金额大于可解活金额，提交结算中心失败。",
                            "DepositApplyList_12", "tmc-cim-formplugin"));
                }
            }
        }
    }
}
