// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

/** The search of a list filter panel was clicked with the chosen common filter (FieldName and Value lists). */
public class FilterContainerSearchClickArgs {
    private final Map<String, List<Object>> currentCommonFilter;

    public FilterContainerSearchClickArgs(Map<String, List<Object>> currentCommonFilter) {
        this.currentCommonFilter = currentCommonFilter;
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }
}
