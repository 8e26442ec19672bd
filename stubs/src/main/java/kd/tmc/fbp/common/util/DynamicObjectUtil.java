// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.util;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** Copying of data objects. */
public final class DynamicObjectUtil {

    private DynamicObjectUtil() {
    }

    /**
     * Copies every property value of source that target also has, except the named ones. Entry
     * rows are copied row by row into target's entry.
     */
    public static void copy(DynamicObject source, DynamicObject target, String... excludeProps) {
        List<String> excludes = Arrays.asList(excludeProps);
        DataEntityPropertyCollection targetProps = target.getDynamicObjectType().getProperties();
        for (IDataEntityProperty prop : source.getDynamicObjectType().getProperties()) {
            String name = prop.getName();
            if (excludes.contains(name) || !targetProps.containsKey(name)) {
                continue;
            }
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
                targetRows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    copy(row, targetRows.addNew(), excludeProps);
                }
            } else {
                target.set(name, value);
            }
        }
    }
}
