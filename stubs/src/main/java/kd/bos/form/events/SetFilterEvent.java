// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** A list (or a filter column, the source) builds its filter; plug-ins add conditions to getQFilters. */
public class SetFilterEvent extends EventObject {
    private final List<QFilter> qFilters;

    public SetFilterEvent(Object source) {
        this(source, new ArrayList<>());
    }

    public SetFilterEvent(Object source, List<QFilter> qFilters) {
        super(source);
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
