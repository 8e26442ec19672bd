// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/** The selected rows of a list, in selection order. */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    public ListSelectedRowCollection() {
    }

    public ListSelectedRowCollection(Collection<ListSelectedRow> rows) {
        super(rows);
    }

    /** Distinct primary keys of the selected rows, in selection order. */
    public Object[] getPrimaryKeyValues() {
        Set<Object> keys = new LinkedHashSet<>();
        for (ListSelectedRow row : this) {
            keys.add(row.getPrimaryKeyValue());
        }
        return keys.toArray();
    }
}
