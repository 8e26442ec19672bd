// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** The ordered properties of an entity type, also found by name. */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    /** The property of that name, or null. */
    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) {
            if (p.getName() != null && p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }
}
