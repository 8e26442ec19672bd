// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.dataentity.entity;

/** Base of data entities: an entity has a primary key value. */
public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
