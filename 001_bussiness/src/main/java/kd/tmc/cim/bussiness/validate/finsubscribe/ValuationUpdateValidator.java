/*
 * Rejects a batch valuation update when the selected bills do not all share one currency.
 */
package kd.tmc.cim.bussiness.validate.finsubscribe;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 估值更新校验器
 * 校验币种是否一致
 */
public class ValuationUpdateValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("currency");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        // Collecting the currency ids into a set removes duplicates, so a size above one means at
        // least two distinct currencies. An empty selection gives an empty set and passes.
        Set<Long> currency = Arrays.stream(dataEntity).map(info -> info.getDataEntity().getLong("currency.id")).collect(Collectors.toSet());

        if (currency.size() > 1) {
            // Throwing fails the whole batch at once, instead of flagging single bills through
            // addErrorMessage.
            throw new KDBizException(ResManager.loadKDString("币种不一致，不能批量更新估值。", "ValuationUpdateValidator_0", "tmc-cim-business", new Object[0]));
        }

    }

}
