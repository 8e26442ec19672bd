// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.entity;

/** The type of a bill or base data object (not of an entry row). */
public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }
}
