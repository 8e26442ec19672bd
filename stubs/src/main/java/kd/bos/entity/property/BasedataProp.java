// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A reference to an object of another entity (base data or bill), stored as its id. */
public class BasedataProp extends DynamicProperty {
    private String baseEntityId;

    /** The name of the referenced entity. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
