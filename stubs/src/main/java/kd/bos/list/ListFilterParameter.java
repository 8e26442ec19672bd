// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** The filter a list is opened with: a main filter plus further filters, all and-ed. */
public class ListFilterParameter {

    private QFilter filter;
    private final List<QFilter> qFilters = new ArrayList<>();


    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** The main filter (if any) followed by the further filters. */
    public List<QFilter> getAllFilters() {
        List<QFilter> all = new ArrayList<>();
        if (filter != null) {
            all.add(filter);
        }
        all.addAll(qFilters);
        return all;
    }
}
