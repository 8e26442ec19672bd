/*
 * Marks every selected supermarket plan as on the buy list by setting isbuylist to true and saving
 * the entities with SaveServiceHelper.update.
 */
package kd.tmc.cim.bussiness.opservice.supermarket;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class SuperMarketAddBuyListService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // isbuylist must be in the selector so the field is loaded on the entities before process
        // sets it.
        selector.add("isbuylist");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject marketBill :dataEntities) {
            marketBill.set("isbuylist", Boolean.TRUE);
        }

        SaveServiceHelper.update(dataEntities);
    }
}
