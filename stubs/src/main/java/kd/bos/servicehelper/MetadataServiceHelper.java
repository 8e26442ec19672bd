// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.host.Store;

/** Entity types by name. */
public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityName) {
        return Store.type(entityName);
    }
}
