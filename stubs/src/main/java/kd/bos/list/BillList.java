// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.forms.HostFormView;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The list grid of a list form: it shows the stored bills of one bill form that pass the list's
 * filters (the show parameter's, its own filter parameter, the filter panel's values and the
 * plug-ins' setFilter), holds the selected and focused rows, and raises the list plug-ins' events
 * (filter panel, filter, data provider, columns, hyperlinks).
 */
public class BillList extends Control {

    private final String billFormId;
    private final String entityId;
    private final ListFilterParameter filterParameter = new ListFilterParameter();
    private final List<Consumer<SetFilterEvent>> setFilterListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<CreateListColumnsListener> createListColumnsListeners = new ArrayList<>();

    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private final List<FilterColumn> fastFilterColumns = new ArrayList<>();
    /** The filter panel's current values: field name to value (a text, or a list of values). */
    private final Map<String, Object> filterValues = new LinkedHashMap<>();
    private List<IListColumn> listColumns = new ArrayList<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow focusRow;

    public BillList(String key, String billFormId, String entityId) {
        super(key);
        this.billFormId = billFormId;
        this.entityId = entityId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public String getEntityId() {
        return entityId;
    }

    /** The list's own filter, and-ed with all others whenever the rows are read. */
    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }

    /** A listener that adds conditions each time the list reads its rows. */
    public void addSetFilterListener(Consumer<SetFilterEvent> listener) {
        setFilterListeners.add(listener);
    }

    /** A listener that handles hyperlink clicks in place of opening the bill. */
    public void addHyperClickListener(HyperLinkClickListener listener) {
        if (!hyperClickListeners.contains(listener)) {
            hyperClickListeners.add(listener);
        }
    }

    public void addCreateListColumnsListener(CreateListColumnsListener listener) {
        if (!createListColumnsListeners.contains(listener)) {
            createListColumnsListeners.add(listener);
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The row last clicked (hyperlink) or focused; the first selected row when none was clicked. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        if (focusRow != null) {
            return focusRow;
        }
        return selectedRows.isEmpty() ? null : selectedRows.get(0);
    }

    /** Primary key of the focused row, or null when no row is focused or selected. */
    public Object getFocusRowPkId() {
        ListSelectedRow row = getCurrentSelectedRowInfo();
        return row == null ? null : row.getPrimaryKeyValue();
    }

    /** Reads the rows again; selected rows no longer listed are dropped from the selection. */
    public void refresh() {
        loadRows();
    }

    /** Same as {@link #refresh()}. */
    public void refreshData() {
        loadRows();
    }

    // ---- host side: opening, filter panel, selection, clicks ----

    /**
     * Sets the filter panel up (its columns from the entity, "org.name" preset to the login org;
     * then the plug-ins' filterContainerInit), takes the columns' non-empty defaults as the
     * panel's values and reads the rows.
     */
    public void open() {
        commonFilterColumns.clear();
        fastFilterColumns.clear();
        fastFilterColumns.add(new FilterColumn("billno", new LocaleString("billno"), null));
        String loginOrg = RequestContext.get().getOrgId() == 0 ? null : RequestContext.get().getLoginOrg();
        for (IDataEntityProperty prop : headerProperties()) {
            String name = prop.getName();
            if ("id".equals(name)) {
                continue;
            }
            String field = prop instanceof BasedataProp ? name + ".name" : name;
            String preset = "org.name".equals(field) ? loginOrg : null;
            commonFilterColumns.add(new CommonFilterColumn(field, new LocaleString(field), preset));
            if ((prop instanceof BasedataProp || prop instanceof TextProp) && !"billno".equals(field)) {
                fastFilterColumns.add(new FilterColumn(field, new LocaleString(field), null));
            }
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(
                new FilterContainerInitEvent(commonFilterColumns, fastFilterColumns));
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.filterContainerInit(args);
        }
        filterValues.clear();
        for (FilterColumn column : args.getCommonFilterColumns()) {
            putDefault(column);
        }
        for (FilterColumn column : args.getFastFilterColumns()) {
            putDefault(column);
        }
        loadRows();
    }

    private void putDefault(FilterColumn column) {
        String value = column.getDefaultValue();
        if (value != null && !value.isEmpty()) {
            filterValues.put(column.getFieldName(), value);
        }
    }

    /**
     * The user fills the filter panel (field name to value; a list for several values) and clicks
     * search: the plug-ins' filterContainerSearchClick, then the rows are read with these values.
     */
    public void search(Map<String, Object> values) {
        Map<String, List<Object>> current = new LinkedHashMap<>();
        List<Object> names = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            names.add(entry.getKey());
            vals.add(entry.getValue());
        }
        current.put("FieldName", names);
        current.put("Value", vals);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(current);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.filterContainerSearchClick(args);
        }
        filterValues.clear();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (entry.getValue() != null && !"".equals(entry.getValue())) {
                filterValues.put(entry.getKey(), entry.getValue());
            }
        }
        loadRows();
    }

    /**
     * The choices a common filter column offers: the objects of the entity its field refers to,
     * narrowed by the plug-ins' filterColumnSetFilter (the event's source is the column).
     */
    public DynamicObjectCollection getFilterChoices(String fieldName) {
        FilterColumn column = null;
        for (FilterColumn c : commonFilterColumns) {
            if (c.getFieldName().equals(fieldName)) {
                column = c;
            }
        }
        if (column == null) {
            throw new IllegalArgumentException("the filter panel has no column " + fieldName);
        }
        String root = fieldName.contains(".") ? fieldName.substring(0, fieldName.indexOf('.')) : fieldName;
        IDataEntityProperty prop = MetadataServiceHelper.getDataEntityType(entityId).getProperties().get(root);
        if (!(prop instanceof BasedataProp)) {
            throw new IllegalArgumentException("filter column " + fieldName + " offers no choices");
        }
        String refEntity = ((BasedataProp) prop).getBaseEntityId();
        SetFilterEvent evt = new SetFilterEvent(column);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.filterColumnSetFilter(evt);
        }
        List<String> fields = new ArrayList<>();
        fields.add("id");
        for (IDataEntityProperty p : MetadataServiceHelper.getDataEntityType(refEntity).getProperties()) {
            if ("number".equals(p.getName()) || "name".equals(p.getName())) {
                fields.add(p.getName());
            }
        }
        return QueryServiceHelper.query(refEntity, String.join(",", fields),
                evt.getQFilters().toArray(new QFilter[0]), "id");
    }

    /** The user selects the listed rows with these bill numbers (or numbers, or ids), in that order. */
    public void selectRows(String... billNos) {
        selectedRows.clear();
        focusRow = null;
        for (String billNo : billNos) {
            selectedRows.add(rowOf(billNo));
        }
    }

    /**
     * The user clicks a hyperlink cell of the row with this bill number: the row gets the focus;
     * the plug-ins' billListHyperLinkClick (may cancel); then the hyperlink listeners, or, when
     * there are none, the bill opens for viewing.
     */
    public void hyperLinkClick(String fieldName, String billNo) {
        ListSelectedRow row = rowOf(billNo);
        focusRow = row;
        int rowIndex = indexOf(row.getPrimaryKeyValue());
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName, rowIndex);
        HyperLinkClickArgs args = new HyperLinkClickArgs(evt);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.billListHyperLinkClick(args);
        }
        if (args.isCancel()) {
            return;
        }
        if (!hyperClickListeners.isEmpty()) {
            for (HyperLinkClickListener listener : new ArrayList<>(hyperClickListeners)) {
                listener.hyperLinkClick(evt);
            }
            return;
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(billFormId);
        parameter.setPkId(row.getPrimaryKeyValue());
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(parameter);
    }

    /** The rows last read. */
    public DynamicObjectCollection getRows() {
        return rows;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getFastFilterColumns() {
        return fastFilterColumns;
    }

    /** The filter panel's current values. */
    public Map<String, Object> getFilterValues() {
        return filterValues;
    }

    // ---- reading the rows ----

    private void loadRows() {
        listColumns = createColumns();
        List<QFilter> filters = new ArrayList<>();
        if (getView() != null && getView().getFormShowParameter() instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) getView().getFormShowParameter()).getListFilterParameter().getAllFilters());
        }
        filters.addAll(filterParameter.getAllFilters());
        for (Map.Entry<String, Object> value : filterValues.entrySet()) {
            filters.add(valueFilter(value.getKey(), value.getValue()));
        }
        SetFilterEvent evt = new SetFilterEvent(this, filters);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.setFilter(evt);
        }
        for (Consumer<SetFilterEvent> listener : new ArrayList<>(setFilterListeners)) {
            listener.accept(evt);
        }
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(new ListDataProvider());
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.beforeCreateListDataProvider(providerArgs);
        }
        ListDataProvider provider = providerArgs.getListDataProvider();
        provider.setEntityId(entityId);
        provider.setQFilters(evt.getQFilters());
        List<ListField> fields = new ArrayList<>();
        for (IListColumn column : listColumns) {
            ListField field = new ListField(column.getFieldName());
            field.setKey(column.getKey());
            field.setListFieldKey(column.getListFieldKey());
            fields.add(field);
        }
        provider.setListFields(fields);
        rows = provider.getData(0, -1);
        List<Object> keys = new ArrayList<>();
        for (DynamicObject row : rows) {
            keys.add(row.get("id"));
        }
        selectedRows.removeIf(r -> !keys.contains(r.getPrimaryKeyValue()));
        if (focusRow != null && !keys.contains(focusRow.getPrimaryKeyValue())) {
            focusRow = null;
        }
    }

    /** One column per header property of the entity ("billno" first), then the listeners' columns. */
    private List<IListColumn> createColumns() {
        List<IListColumn> columns = new ArrayList<>();
        for (IDataEntityProperty prop : headerProperties()) {
            if (!"id".equals(prop.getName())) {
                ListColumn column = new ListColumn(prop.getName(), new LocaleString(prop.getName()));
                if ("billno".equals(prop.getName())) {
                    columns.add(0, column);
                } else {
                    columns.add(column);
                }
            }
        }
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(columns);
        for (CreateListColumnsListener listener : new ArrayList<>(createListColumnsListeners)) {
            listener.createListColumns(args);
        }
        return args.getListColumns();
    }

    private List<IDataEntityProperty> headerProperties() {
        List<IDataEntityProperty> props = new ArrayList<>();
        for (IDataEntityProperty prop : MetadataServiceHelper.getDataEntityType(entityId).getProperties()) {
            if (!(prop instanceof EntryProp)) {
                props.add(prop);
            }
        }
        return props;
    }

    /**
     * The condition of a filter panel value: a "ref.name" column given an id compares the
     * reference's id; a list of values gives "in".
     */
    private QFilter valueFilter(String fieldName, Object value) {
        String field = fieldName;
        Object compared = value;
        if (fieldName.endsWith(".name") || fieldName.endsWith(".number")) {
            String root = fieldName.substring(0, fieldName.lastIndexOf('.'));
            boolean ids = true;
            List<Object> values = value instanceof List ? new ArrayList<>((List<?>) value) : List.of(value);
            List<Object> longs = new ArrayList<>();
            for (Object v : values) {
                if (v instanceof Number || String.valueOf(v).trim().matches("-?\\d+")) {
                    longs.add(Long.valueOf(String.valueOf(v).trim()));
                } else {
                    ids = false;
                }
            }
            if (ids && !root.contains(".")) {
                field = root;
                compared = value instanceof List ? longs : longs.get(0);
            }
        }
        return compared instanceof List ? new QFilter(field, "in", compared) : new QFilter(field, "=", compared);
    }

    private ListSelectedRow rowOf(String billNo) {
        for (DynamicObject row : rows) {
            if (billNo.equals(text(row, "billno")) || billNo.equals(text(row, "number"))
                    || billNo.equals(String.valueOf(row.get("id")))) {
                return new ListSelectedRow(row.get("id"), text(row, "billno"), text(row, "number"), text(row, "name"));
            }
        }
        throw new IllegalArgumentException("the list of " + billFormId + " shows no bill " + billNo);
    }

    private int indexOf(Object pk) {
        for (int i = 0; i < rows.size(); i++) {
            if (pk.equals(rows.get(i).get("id"))) {
                return i;
            }
        }
        return -1;
    }

    private static String text(DynamicObject row, String field) {
        return row.getDynamicObjectType().getProperties().containsKey(field) ? row.getString(field) : null;
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> result = new ArrayList<>();
        if (getView() instanceof HostFormView) {
            for (AbstractFormPlugin plugin : ((HostFormView) getView()).getPlugins()) {
                if (plugin instanceof AbstractListPlugin) {
                    result.add((AbstractListPlugin) plugin);
                }
            }
        }
        return result;
    }
}
