// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

/** Removes objects from the store. */
public class DeleteServiceHelper {

    /** Deletes the objects of the type with those ids (and their entry rows); returns how many. */
    public static int delete(DynamicObjectType type, Object[] pks) {
        return Store.delete(type.getName(), pks);
    }
}
