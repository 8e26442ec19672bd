/*
 * Validates the manually entered history fields of an initial deposit bill on submit, comparing
 * them with each other and with the start date. Each DepositHelper call gets the values it
 * compares, and a true result adds the matching message. There is no continue, so every rule is
 * checked and one bill can collect several messages.
 */
package kd.tmc.cim.bussiness.validate.init;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class DepositInitSubmitValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("handredeemamt");
        selector.add("amount");
        selector.add("intdate");
        selector.add("handendpredate");
        selector.add("handlastrevenuedate");
        selector.add("handrevenueamt");
        selector.add("handlastredeemdate");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject initBill = extData.getDataEntity();
            // 校验已解活金额不能大于存款金额
            BigDecimal handRedeemAmt = initBill.getBigDecimal("handredeemamt");
            if (DepositHelper.validateHandRedeemAmt(handRedeemAmt, initBill.getBigDecimal("amount"))){
                addErrorMessage(extData, ResManager.loadKDString("已解活金额必须小于等于存款金额。", "DepositInitSubmitValidator_1", "tmc-cim-business", new Object[0]));
            }
            Date handRedeemDate = initBill.getDate("handlastredeemdate");
            // The same helper is used again with the revenue date and amount. Going by the
            // messages, it reports when exactly one of the pair is filled.
            if (DepositHelper.validateHandAmtAndDate(handRedeemDate, handRedeemAmt)){
                addErrorMessage(extData, ResManager.loadKDString("最后一次解活时间与已解活金额要么同时为空要么同时不为空。", "DepositInitSubmitValidator_8", "tmc-cim-business", new Object[0]));
            }
            // The start date read here is shared by the last-accrual check, the last-revenue check
            // and the last-redeem check.
            Date startDate = initBill.getDate("intdate");
            Date lastPreDate = initBill.getDate("handendpredate");
            if (DepositHelper.validateHandEndPre(lastPreDate, startDate)){
                addErrorMessage(extData, ResManager.loadKDString("上次预提结束日必须大于存款起息日。", "DepositInitSubmitValidator_2", "tmc-cim-business", new Object[0]));
            }
            Date lastRevenueDate = initBill.getDate("handlastrevenuedate");
            if (DepositHelper.validateHandLastRev(lastRevenueDate, startDate)){
                addErrorMessage(extData, ResManager.loadKDString("上次收益日必须大于等于存款起息日。", "DepositInitSubmitValidator_3", "tmc-cim-business", new Object[0]));
            }
            BigDecimal handRevenueAmt = initBill.getBigDecimal("handrevenueamt");
            // The revenue pair follows the same rule as the redeem pair: the date and the amount
            // are either both empty or both filled.
            if (DepositHelper.validateHandAmtAndDate(lastRevenueDate, handRevenueAmt)){
                addErrorMessage(extData, ResManager.loadKDString("上次收益日与已收益金额要么同时为空要么同时不为空。", "DepositInitSubmitValidator_4", "tmc-cim-business", new Object[0]));
            }
            // The last accrual end date is compared with the last revenue date, not with the start
            // date. The message requires the accrual date to be no earlier.
            if (DepositHelper.validateHandEndPreAndRev(lastPreDate, lastRevenueDate)){
                addErrorMessage(extData, ResManager.loadKDString("上次预提日不能小于上次收益日。", "DepositInitSubmitValidator_7", "tmc-cim-business", new Object[0]));
            }
            // validateHandLastRev is reused for the redeem date, so the last redeem date follows
            // the same not-before-start rule as the last revenue date.
            if (DepositHelper.validateHandLastRev(handRedeemDate, startDate)){
                addErrorMessage(extData, ResManager.loadKDString("最后一次解活时间必须大于等于存款起息日。", "DepositInitSubmitValidator_9", "tmc-cim-business", new Object[0]));
            }
        }
    }


}
