// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.entity;

import kd.bos.host.Store;

/** Entity types by name. */
public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return Store.type(entityName);
    }
}
