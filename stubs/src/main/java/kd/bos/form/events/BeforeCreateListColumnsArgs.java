// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.form.events;

import java.util.List;

import kd.bos.list.IListColumn;

/** A list builds its columns; plug-ins may add or change them. */
public class BeforeCreateListColumnsArgs {
    private final List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(List<IListColumn> listColumns) {
        this.listColumns = listColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }
}
