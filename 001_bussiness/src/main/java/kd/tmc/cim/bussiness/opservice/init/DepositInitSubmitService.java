/*
 * Recomputes each initialization bill's surplus on submit as the deposit amount minus the hand
 * redeemed amount; for example, 100 and 30 give 70. Unlike the save step, this stores the
 * difference without replacing nulls or limiting it at zero.
 */
package kd.tmc.cim.bussiness.opservice.init;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * @Description: 定期存款初始化单提交
 */
public class DepositInitSubmitService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("amount");
        selector.add("handredeemamt");
        selector.add("surplusamount");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject initBill : dataEntities) {
            BigDecimal depositAmt = initBill.getBigDecimal("amount");
            BigDecimal handRedeemAmt = initBill.getBigDecimal("handredeemamt");
            initBill.set("surplusamount", depositAmt.subtract(handRedeemAmt));
        }
    }
}
