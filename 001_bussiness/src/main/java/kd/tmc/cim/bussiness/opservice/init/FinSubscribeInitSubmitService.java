/*
 * On submit, recomputes the remaining amount or copies of each initial subscription from its
 * hand-entered history, according to its redemption way.
 */
package kd.tmc.cim.bussiness.opservice.init;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * @description 理财申购单初始化-提交
 */
public class FinSubscribeInitSubmitService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("redeemway");
        selector.add("amount");
        selector.add("handredeemamt");
        selector.add("surplusamount");
        selector.add("buycopies");
        selector.add("handredeemcopies");
        selector.add("surpluscopies");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // The redemption way is compared directly with the amount_redeem value. Any other value is
        // handled as copies redemption.
        for (DynamicObject initBill : dataEntities) {
            // 根据赎回类型，计算剩余份额/金额
            if (RedeemWayEnum.amount_redeem.getValue().equals(initBill.getString("redeemway"))){
                // 金额赎回类型,剩余金额=投资本金-历史赎回金额
                BigDecimal depositAmt = initBill.getBigDecimal("amount");
                BigDecimal handRedeemAmt = initBill.getBigDecimal("handredeemamt");
                // The remainder is stored as computed, without the null defaults or the floor at
                // zero used on save. For example, 1000 − 300 stores 700.
                initBill.set("surplusamount", depositAmt.subtract(handRedeemAmt));

            }else{
                // 份额赎回类型,剩余份额=购买份额-历史赎回份额
                BigDecimal buyCopies = initBill.getBigDecimal("buycopies");
                BigDecimal handRedeemCopies = initBill.getBigDecimal("handredeemcopies");

                initBill.set("surpluscopies", buyCopies.subtract(handRedeemCopies));

            }
        }
    }
}
