// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The type of a bill, base data or entry. */
public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }
}
