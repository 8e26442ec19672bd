// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

/** The filter columns of a list filter panel being set up. */
public class FilterContainerInitEvent {
    private final List<FilterColumn> commonFilterColumns;
    private final List<FilterColumn> fastFilterColumns;

    public FilterContainerInitEvent(List<FilterColumn> commonFilterColumns, List<FilterColumn> fastFilterColumns) {
        this.commonFilterColumns = commonFilterColumns;
        this.fastFilterColumns = fastFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getFastFilterColumns() {
        return fastFilterColumns;
    }
}
