// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.form.events;

import kd.bos.mvc.list.ListDataProvider;

/** A list is about to read its rows; a plug-in may supply its own data provider. */
public class BeforeCreateListDataProviderArgs {
    private ListDataProvider listDataProvider;

    public BeforeCreateListDataProviderArgs(ListDataProvider listDataProvider) {
        this.listDataProvider = listDataProvider;
    }

    public ListDataProvider getListDataProvider() {
        return listDataProvider;
    }

    public void setListDataProvider(ListDataProvider listDataProvider) {
        this.listDataProvider = listDataProvider;
    }
}
