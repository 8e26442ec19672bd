// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.formplugin.list;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * Base of the product's list plug-ins: the selected bills' ids, the listed entity, and custom
 * conditions for the choices of the filter panel's columns.
 */
public abstract class AbstractTmcListPlugin extends AbstractListPlugin {

    /** Adds the subclass's conditions for the filter column whose choices are looked up. */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        if (args.getSource() instanceof FilterColumn) {
            args.getQFilters().addAll(addCustomFilterForFilterCol(((FilterColumn) args.getSource()).getFieldName()));
        }
    }

    /** Conditions on the choices of a filter panel column; none unless a subclass adds some. */
    protected List<QFilter> addCustomFilterForFilterCol(String fieldName) {
        return new ArrayList<>(0);
    }

    protected ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    /** The ids of the selected bills (each once), in selection order. */
    protected List<Long> getSelectedIdList() {
        Set<Long> ids = new LinkedHashSet<>();
        for (ListSelectedRow row : getSelectedRows()) {
            Object pk = row.getPrimaryKeyValue();
            if (pk != null) {
                ids.add(pk instanceof Number ? ((Number) pk).longValue() : Long.valueOf(pk.toString()));
            }
        }
        return new ArrayList<>(ids);
    }

    /** The id of the one selected bill; null when none or several bills are selected. */
    protected Long getSelectedId() {
        List<Long> ids = getSelectedIdList();
        return ids.size() == 1 ? ids.get(0) : null;
    }

    /** The entity of the listed bills. */
    protected String getDataEntityName() {
        return getView().getEntityId();
    }

    /** The bill form whose bills are listed. */
    protected String getBillFormId() {
        return ((IListView) getView()).getBillFormId();
    }
}
