// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

/** Writes objects to the store as they are (no validation, no operation services). */
public class SaveServiceHelper {

    /** Saves the objects; new ones (and new entry rows) get ids. Returns the saved objects. */
    public static Object[] save(DynamicObject[] dataEntities) {
        Store.save(dataEntities);
        return dataEntities;
    }

    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        DynamicObject[] objects = new DynamicObject[dataEntities.length];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = (DynamicObject) dataEntities[i];
        }
        return save(objects);
    }

    /** Writes the values the objects hold. */
    public static void update(DynamicObject[] dataEntities) {
        Store.save(dataEntities);
    }
}
