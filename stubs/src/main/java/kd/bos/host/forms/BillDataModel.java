// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.host.forms;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/** The data model every host view uses: a form model that can also load a stored bill. */
public class BillDataModel extends AbstractFormDataModel implements IBillModel {

    public BillDataModel(String entityName) {
        super(entityName);
    }

    /** Loads the stored bill with this primary key into the model (the data counts as unchanged). */
    @Override
    public void load(Object pkId) {
        DynamicObject bill = TmcDataServiceHelper.loadSingle(pkId, entityName);
        if (bill == null) {
            throw new IllegalArgumentException("no " + entityName + " with id " + pkId);
        }
        setDataEntity(bill);
    }
}
