/*
 * Deletes the product card records linked to the supermarket plans being deleted. Card ids are
 * grouped by bank category. Each group is removed from the card entity that SupermarketCardEnum
 * maps to that category, with one delete call per category.
 */
package kd.tmc.cim.bussiness.opservice.supermarket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.cim.common.enums.SupermarketCardEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

public class SuperMarketDeleteService extends AbstractTmcBizOppService  {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("bankcate");
        selector.add("prdcardid");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        Map<Long, List<Long>> cardMap = new HashMap<>(dataEntities.length);

        for (DynamicObject marketBill :dataEntities) {
            DynamicObject bankCateBill=marketBill.getDynamicObject("bankcate");
            // Plans without a bank category are skipped, so their cards are not deleted.
            if(!EmptyUtil.isEmpty(bankCateBill)) {
                List<Long> cardIds = cardMap.computeIfAbsent(bankCateBill.getLong("id"), k -> new ArrayList<>());
                cardIds.add(marketBill.getLong("prdcardid"));
            }
        }
        for(Map.Entry<Long, List<Long>> entry: cardMap.entrySet()) {
            // Categories with no matching enum value get no delete. For example, two plans in one
            // mapped category give a single delete with both card ids.
            SupermarketCardEnum cardEnum = SupermarketCardEnum.getEnumByBankCateId(entry.getKey());
            if(EmptyUtil.isNoEmpty(cardEnum)) {
                DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType(cardEnum.getCardEntity()), entry.getValue().toArray());
            }
        }
    }
}
