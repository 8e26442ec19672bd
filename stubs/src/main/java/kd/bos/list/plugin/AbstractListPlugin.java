// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.list.plugin;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/** Base of list plug-ins: the form events plus the list's own (filter panel, filter, rows, links). */
public class AbstractListPlugin extends AbstractFormPlugin {

    /** The filter panel is set up: plug-ins may change, add or remove its columns and defaults. */
    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    /** The search of the filter panel was clicked with the chosen values. */
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    /** The choices of a filter column (the event's source) are looked up: plug-ins may narrow them. */
    public void filterColumnSetFilter(SetFilterEvent args) {
    }

    /** The list reads its rows: plug-ins add conditions to the event's filters. */
    public void setFilter(SetFilterEvent e) {
    }

    /** The list is about to read its rows: plug-ins may supply their own data provider. */
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    /** A hyperlink cell of the list was clicked; cancelling stops the bill from opening. */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }
}
