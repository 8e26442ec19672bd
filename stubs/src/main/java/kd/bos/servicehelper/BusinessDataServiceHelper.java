// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

/** Loads whole stored objects (with entries; references are read when first used). */
public class BusinessDataServiceHelper {

    /** The object of the entity with that id, or null; the selected fields are all loaded. */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return Store.load(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.load(type.getName(), pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return Store.load(entityName, pk);
    }
}
