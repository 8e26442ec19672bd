/*
 * Checks each financial subscription initialization bill on submit. The hand-entered last revenue
 * date and earned amount are passed to DepositHelper, and so are the last accrual date and that
 * revenue date; either helper returning true adds an error. The redemption way then decides which
 * limit applies: for copy-based redemption the redeemed copies must not exceed the bought copies,
 * and otherwise the redeemed amount must not exceed the subscription amount. getSelector adds
 * every field that validate reads, so those fields are loaded before validation runs.
 */
package kd.tmc.cim.bussiness.validate.init;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 理财申赎初始化提交校验器
 */
public class FinSubscribeInitSubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("handlastrevenuedate");
        selector.add("handendpredate");
        selector.add("handrevenueamt");
        selector.add("handredeemamt");
        selector.add("redeemway");
        selector.add("handredeemcopies");
        selector.add("buycopies");
        selector.add("amount");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject init = extData.getDataEntity();
            BigDecimal handRevAmt = init.getBigDecimal("handrevenueamt");
            Date lastRevenueDate = init.getDate("handlastrevenuedate");
            // A true result from the helper marks the date and amount pair as inconsistent. Errors
            // are added rather than thrown, so the later checks still run on the same bill.
            if (DepositHelper.validateHandAmtAndDate(lastRevenueDate, handRevAmt)) {
                this.addErrorMessage(extData, ResManager.loadKDString("上次收益日与已收益金额要么同时为空要么同时不为空。", "DepositInitSubmitValidator_4",
                    "tmc-cim-business", new Object[0]));
            }

            if (DepositHelper.validateHandEndPreAndRev(init.getDate("handendpredate"), lastRevenueDate)) {
                this.addErrorMessage(extData, ResManager.loadKDString("上次预提日不能小于上次收益日。", "DepositInitSubmitValidator_7", "tmc-cim-business",
                    new Object[0]));
            }

            String redeemWay = init.getString("redeemway");
            // Exactly one of the two limits is checked for each bill, chosen by the redemption
            // way. For example, with 100 copies bought, 120 redeemed gives compareTo 1 and an
            // error, while 100 redeemed passes because equality is allowed.
            if (RedeemWayEnum.isCopiesRedeem(redeemWay)) {
                BigDecimal handRedCopy = init.getBigDecimal("handredeemcopies");
                BigDecimal buyCopy = init.getBigDecimal("buycopies");
                if (handRedCopy.compareTo(buyCopy) > 0) {
                    this.addErrorMessage(extData, ResManager.loadKDString("已赎回份数(初始化)不能大于购买份数。", "DepositInitSubmitValidator_10",
                        "tmc-cim-business", new Object[0]));
                }
            } else {
                BigDecimal handRedAmt = init.getBigDecimal("handredeemamt");
                BigDecimal amt = init.getBigDecimal("amount");
                if (handRedAmt.compareTo(amt) > 0) {
                    this.addErrorMessage(extData, ResManager.loadKDString("已赎回金额(初始化)不能大于理财金额。", "DepositInitSubmitValidator_11",
                        "tmc-cim-business", new Object[0]));
                }
            }

        }
    }
}
