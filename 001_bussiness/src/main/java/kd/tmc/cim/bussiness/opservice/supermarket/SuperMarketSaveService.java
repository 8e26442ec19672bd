/*
 * For each supermarket plan, sets status to the audit value. It then links the plan to a product
 * card, found by the plan's number in the card entity for its bank category.
 */
package kd.tmc.cim.bussiness.opservice.supermarket;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.helper.SuperMarketHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description : 超市方案保存服务
 */
public class SuperMarketSaveService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("number");
        selector.add("bankcate");
        selector.add("prdcardid");
        selector.add("status");
        // process reads or writes all four fields, so they must be loaded.
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {

        for (DynamicObject marketBill :dataEntities) {
            marketBill.set("status",BillStatusEnum.AUDIT.getValue());
            String bankCardEntity=SuperMarketHelper.getBankCardEntity(marketBill.getDynamicObject("bankcate"));
            // When no card entity is returned for the category, the lookup is skipped and
            // prdcardid keeps its current value.
            if (!EmptyUtil.isEmpty(bankCardEntity)) {
                List<Object> cardIds = QueryServiceHelper.queryPrimaryKeys(bankCardEntity,
                        new QFilter[]{new QFilter("number", QCP.equals, marketBill.getString("number"))}, "", -1);

                if (!EmptyUtil.isEmpty(cardIds)) {
                    // If several cards share the number, the first key returned is used. If none
                    // match, prdcardid is left as it was.
                    marketBill.set("prdcardid", cardIds.get(0));
                }
            }


        }

    }
}
