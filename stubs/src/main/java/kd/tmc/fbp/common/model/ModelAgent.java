// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/** Reads field values alike from a form's data model or from a data object. */
public class ModelAgent {

    private final IDataModel model;
    private final DynamicObject dataEntity;

    public ModelAgent(IDataModel model) {
        this.model = model;
        this.dataEntity = null;
    }

    public ModelAgent(DynamicObject dataEntity) {
        this.model = null;
        this.dataEntity = dataEntity;
    }

    public Object getValue(String name) {
        return model != null ? model.getValue(name) : dataEntity.get(name);
    }
}
