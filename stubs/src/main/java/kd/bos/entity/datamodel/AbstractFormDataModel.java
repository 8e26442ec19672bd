// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.host.forms.FormMetadata;
import kd.bos.host.forms.ModelListener;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * The form data model: one object of the form's entity. Values are read and written by field
 * name; a field of an entry is read from the entry's focused row unless a row is given. setValue
 * converts the value to the field's kind (a basedata field takes an object, its id or its number;
 * a multi-select one several of them, kept as rows holding each under "fbasedataid"),
 * marks the data changed and, outside beginInit/endInit and only when the value really changes,
 * raises propertyChanged. Adding and deleting entry rows raise afterAddRow and beforeDeleteRow.
 */
public abstract class AbstractFormDataModel implements IDataModel {
    protected final String entityName;
    protected DynamicObject dataEntity;
    private final Map<String, Integer> focusRows = new HashMap<>();
    private final Map<String, IDataEntityProperty> looseProps = new HashMap<>();
    private boolean dataChanged;
    private int initLevel;
    private ModelListener listener;

    protected AbstractFormDataModel(String entityName) {
        this.entityName = entityName;
    }

    /** Who receives the model's events (the view). */
    public void setListener(ModelListener listener) {
        this.listener = listener;
    }

    /** Makes a new object of the entity the model's data. */
    public DynamicObject createNewData() {
        setDataEntity(TmcDataServiceHelper.newDynamicObject(entityName));
        return dataEntity;
    }

    /** Puts an object under the model; entries focus their first row; the data counts as unchanged. */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        focusRows.clear();
        dataChanged = false;
    }

    public String getEntityName() {
        return entityName;
    }

    // ---- values ----

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        return entry == null ? readHeader(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        String entry = entryOf(key);
        if (entry == null) {
            return readHeader(key);
        }
        String parent = entityDef().parentEntry(entry);
        return getValue(key, rowIndex, parent == null ? -1 : getEntryCurrentRowIndex(parent));
    }

    @Override
    public Object getValue(String key, int rowIndex, int parentRowIndex) {
        String entry = entryOf(key);
        if (entry == null) {
            return readHeader(key);
        }
        DynamicObject row = row(entry, rowIndex, parentRowIndex);
        return row == null ? null : row.get(fieldName(key));
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        if (entry == null) {
            write(key, value, dataEntity, -1, -1);
        } else {
            setValue(key, value, getEntryCurrentRowIndex(entry));
        }
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        String entry = entryOf(key);
        if (entry == null) {
            write(key, value, dataEntity, -1, -1);
            return;
        }
        String parent = entityDef().parentEntry(entry);
        setValue(key, value, rowIndex, parent == null ? -1 : getEntryCurrentRowIndex(parent));
    }

    @Override
    public void setValue(String key, Object value, int rowIndex, int parentRowIndex) {
        String entry = entryOf(key);
        if (entry == null) {
            write(key, value, dataEntity, -1, -1);
            return;
        }
        DynamicObject row = row(entry, rowIndex, parentRowIndex);
        if (row != null) {
            write(key, value, row, rowIndex, parentRowIndex);
        }
    }

    private Object readHeader(String key) {
        if (entityDef().entries.containsKey(key)) {
            return getEntryEntity(key);
        }
        return dataEntity.get(key);
    }

    private void write(String key, Object value, DynamicObject target, int rowIndex, int parentRowIndex) {
        String name = fieldName(key);
        if (multiBasedataEntity(key) != null) {
            writeMulti(key, value, target, rowIndex);
            return;
        }
        Object newValue = convert(key, value);
        Object oldValue = target.get(name);
        target.set(name, newValue);
        dataChanged = true;
        if (initLevel == 0 && listener != null && !sameValue(oldValue, newValue)) {
            ChangeData change = new ChangeData(rowIndex, oldValue, newValue);
            listener.propertyChanged(new PropertyChangedArgs(getProperty(key), new ChangeData[]{change}));
        }
    }

    /**
     * A multi-select basedata field takes its values as rows, one per chosen object under
     * "fbasedataid"; propertyChanged carries the old and new rows when the chosen objects change.
     */
    private void writeMulti(String key, Object value, DynamicObject target, int rowIndex) {
        @SuppressWarnings("unchecked")
        List<DynamicObject> chosen = (List<DynamicObject>) convert(key, value);
        DynamicObjectCollection rows = target.getDynamicObjectCollection(fieldName(key));
        DynamicObjectCollection oldRows = new DynamicObjectCollection(rows.getDynamicObjectType(), null,
                new ArrayList<>(rows));
        List<Object> oldIds = new ArrayList<>();
        for (DynamicObject row : oldRows) {
            DynamicObject old = row.getDynamicObject("fbasedataid");
            oldIds.add(old == null ? null : old.getPkValue());
        }
        List<Object> newIds = new ArrayList<>();
        rows.clear();
        for (DynamicObject object : chosen) {
            rows.addNew().set("fbasedataid", object);
            newIds.add(object.getPkValue());
        }
        dataChanged = true;
        if (initLevel == 0 && listener != null && !oldIds.equals(newIds)) {
            ChangeData change = new ChangeData(rowIndex, oldRows, rows);
            listener.propertyChanged(new PropertyChangedArgs(getProperty(key), new ChangeData[]{change}));
        }
    }

    /** The entity a multi-select basedata field refers to (an entry of "fbasedataid" rows), or null. */
    private String multiBasedataEntity(String key) {
        if (dataEntity == null || key.contains(".") || entityDef().parentEntry(key) != null
                || !entityDef().entries.containsKey(key)) {
            return null;
        }
        DynamicObjectType rowType = dataEntity.getDynamicObjectCollection(key).getDynamicObjectType();
        IDataEntityProperty prop = rowType == null ? null : rowType.getProperty("fbasedataid");
        return prop instanceof BasedataProp ? ((BasedataProp) prop).getBaseEntityId() : null;
    }

    /**
     * The objects chosen for a multi-select basedata field: from its rows, objects, ids or numbers
     * (an array, a collection, or a text of them separated by commas); null or blank chooses none.
     */
    private static List<DynamicObject> multiBasedata(String refEntity, Object value) {
        List<Object> values = new ArrayList<>();
        if (value instanceof Object[]) {
            values.addAll(Arrays.asList((Object[]) value));
        } else if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else if (value instanceof String) {
            values.addAll(Arrays.asList(((String) value).split(",")));
        } else if (value != null) {
            values.add(value);
        }
        List<DynamicObject> chosen = new ArrayList<>();
        for (Object v : values) {
            if (v instanceof DynamicObject && ((DynamicObject) v).getDynamicObjectType().getProperty("fbasedataid") != null) {
                v = ((DynamicObject) v).getDynamicObject("fbasedataid");
            }
            Object object = v == null ? null : basedata(refEntity, v);
            if (object != null) {
                chosen.add((DynamicObject) object);
            }
        }
        return chosen;
    }

    private static boolean sameValue(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return Objects.equals(a, b);
    }

    /** Converts a value to the declared kind of the field. */
    public Object convert(String key, Object value) {
        String multiRef = multiBasedataEntity(key);
        if (multiRef != null) {
            return multiBasedata(multiRef, value);
        }
        FormMetadata.FieldDef def = entityDef().fields.get(fieldName(key));
        String kind = def == null ? null : def.kind;
        String refEntity = def == null ? null : def.refEntity;
        if (refEntity == null) {
            IDataEntityProperty prop = getProperty(key);
            if (prop instanceof BasedataProp) {
                refEntity = ((BasedataProp) prop).getBaseEntityId();
                kind = "basedata";
            }
        }
        if (value == null && kind != null) {
            // an emptied number or check box field holds its empty value, as the platform's fields do
            switch (kind) {
                case "decimal":
                    return BigDecimal.ZERO;
                case "integer":
                    return 0;
                case "long":
                    return 0L;
                case "boolean":
                    return Boolean.FALSE;
                default:
                    return null;
            }
        }
        if (value == null || kind == null) {
            return value;
        }
        switch (kind) {
            case "basedata":
                return refEntity == null ? value : basedata(refEntity, value);
            case "decimal":
                return value instanceof BigDecimal ? value
                        : isBlank(value) ? null : new BigDecimal(value.toString().trim());
            case "integer":
                return value instanceof Integer ? value
                        : isBlank(value) ? null : value instanceof Number ? ((Number) value).intValue()
                        : Integer.valueOf(value.toString().trim());
            case "long":
                return value instanceof Long ? value
                        : isBlank(value) ? null : value instanceof Number ? ((Number) value).longValue()
                        : Long.valueOf(value.toString().trim());
            case "boolean":
                return value instanceof Boolean ? value
                        : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
            case "date":
                if (value instanceof Date) {
                    return value;
                }
                return isBlank(value) ? null : parseDate(value.toString());
            case "text":
            case "combo":
                return value instanceof String ? value : value.toString();
            default:
                return value;
        }
    }

    private static boolean isBlank(Object value) {
        return value instanceof String && ((String) value).trim().isEmpty();
    }

    private static Date parseDate(String text) {
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                format.setLenient(false);
                return format.parse(text.trim());
            } catch (ParseException ignored) {
                // try the next pattern
            }
        }
        throw new IllegalArgumentException("not a date: " + text);
    }

    /** A basedata value: the object itself, or the object loaded by id (0 or blank clears) or by number. */
    private static Object basedata(String refEntity, Object value) {
        if (value instanceof DynamicObject) {
            return value;
        }
        String text = value.toString().trim();
        if (text.isEmpty() || "0".equals(text)) {
            return null;
        }
        Object pk = value;
        if (value instanceof String) {
            if (text.matches("-?\\d+")) {
                pk = Long.valueOf(text);
            } else {
                // by number, or by bill number when the referenced entity is a bill
                pk = kd.bos.host.DataLoader.idOf(refEntity, text);
                if (pk == null) {
                    throw new IllegalArgumentException("no " + refEntity + " numbered " + text);
                }
            }
        } else if (value instanceof Integer) {
            pk = ((Integer) value).longValue();
        }
        return TmcDataServiceHelper.loadSingle(pk, refEntity);
    }

    // ---- data entity and metadata ----

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // The includeEntry argument is ignored in this stub and the same object comes back either
        // way, unlike the platform, where asking for entries makes the model return the data with
        // its entry rows filled in.
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        String name = fieldName(key);
        DynamicObjectType type = null;
        if (dataEntity != null) {
            if (entityDef().entries.containsKey(name)) {
                String parent = entityDef().parentEntry(name);
                DynamicObject holder = parent == null ? dataEntity : row(parent, getEntryCurrentRowIndex(parent), -2);
                type = holder == null ? null : holder.getDynamicObjectType();
            } else {
                String entry = entryOf(key);
                if (entry == null) {
                    type = dataEntity.getDynamicObjectType();
                } else {
                    DynamicObjectCollection rows = entryRows(entry, -2);
                    type = rows == null ? null : rows.getDynamicObjectType();
                }
            }
        }
        DynamicProperty prop = type == null ? null : type.getProperty(name);
        if (prop != null) {
            return prop;
        }
        return looseProps.computeIfAbsent(name, n -> {
            DynamicSimpleProperty simple = new DynamicSimpleProperty();
            simple.setName(n);
            return simple;
        });
    }

    protected FormMetadata.EntityDef entityDef() {
        return FormMetadata.entity(entityName);
    }

    /** Entry a field belongs to, or null for a header field; "entry.field" names the entry itself. */
    public String entryOf(String key) {
        FormMetadata.EntityDef def = entityDef();
        int dot = key.indexOf('.');
        if (dot > 0 && def.entries.containsKey(key.substring(0, dot))) {
            return key.substring(0, dot);
        }
        FormMetadata.FieldDef field = def.fields.get(key);
        if (field != null) {
            return field.entry;
        }
        if (dataEntity == null || def.entries.containsKey(key)) {
            return null;
        }
        DynamicObjectType mainType = dataEntity.getDynamicObjectType();
        if (mainType != null && mainType.getProperty(key) != null) {
            return null;
        }
        for (String entry : def.entries.keySet()) {
            DynamicObjectCollection rows = entryRows(entry, -2);
            DynamicObjectType rowType = rows == null ? null : rows.getDynamicObjectType();
            if (rowType != null && rowType.getProperty(key) != null) {
                return entry;
            }
        }
        return null;
    }

    private static String fieldName(String key) {
        int dot = key.indexOf('.');
        return dot > 0 ? key.substring(dot + 1) : key;
    }

    // ---- entries ----

    /** Rows of an entry; for an entry inside another, the rows under the given (or focused, -2) parent row. */
    private DynamicObjectCollection entryRows(String entry, int parentRowIndex) {
        String parent = entityDef().parentEntry(entry);
        if (parent == null) {
            return dataEntity.getDynamicObjectCollection(entry);
        }
        int parentRow = parentRowIndex == -2 || parentRowIndex < 0 ? getEntryCurrentRowIndex(parent) : parentRowIndex;
        DynamicObject holder = row(parent, parentRow, -2);
        return holder == null ? null : holder.getDynamicObjectCollection(entry);
    }

    private DynamicObject row(String entry, int rowIndex, int parentRowIndex) {
        DynamicObjectCollection rows = entryRows(entry, parentRowIndex);
        return rows == null || rowIndex < 0 || rowIndex >= rows.size() ? null : rows.get(rowIndex);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicObjectCollection rows = entryRows(entryKey, -2);
        return rows == null ? new DynamicObjectCollection() : rows;
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        return row(entryKey, rowIndex, -2);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex, int parentRowIndex) {
        return row(entryKey, rowIndex, parentRowIndex);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        DynamicObjectCollection rows = entryRows(entryKey, -2);
        return rows == null ? 0 : rows.size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int count = getEntryRowCount(entryKey);
        Integer focus = focusRows.get(entryKey);
        if (focus == null || focus >= count || (focus < 0 && count > 0)) {
            focus = count > 0 ? (focus != null && focus >= count ? count - 1 : 0) : -1;
            focusRows.put(entryKey, focus);
        }
        return focus;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        focusRows.put(entryKey, rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = requireRows(entryKey);
        // In this stub a new row is added without raising beforeAddRow, so a plug-in cannot cancel
        // it or see it coming, unlike the platform, which raises beforeAddRow before adding and
        // afterAddRow after.
        DynamicObject row = rows.addNew();
        addDefaultRows(entryKey, row);
        int index = rows.size() - 1;
        focusRows.put(entryKey, index);
        dataChanged = true;
        fireAfterAddRow(entryKey, new RowDataEntity[]{new RowDataEntity(index)});
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = requireRows(entryKey);
        int[] indexes = new int[setter.getCount()];
        RowDataEntity[] added = new RowDataEntity[setter.getCount()];
        for (int i = 0; i < setter.getCount(); i++) {
            DynamicObject row = rows.addNew();
            int index = rows.size() - 1;
            for (String field : setter.getFields()) {
                row.set(field, convert(field, setter.getValue(field, i)));
            }
            indexes[i] = index;
            added[i] = new RowDataEntity(index);
        }
        if (indexes.length > 0) {
            dataChanged = true;
            fireAfterAddRow(entryKey, added);
        }
        return indexes;
    }

    /** Gives a new row of the entry the default rows of its sub-entries. */
    private void addDefaultRows(String entryKey, DynamicObject row) {
        FormMetadata.EntityDef def = entityDef();
        def.defaultRows.forEach((sub, count) -> {
            if (entryKey.equals(def.parentEntry(sub))) {
                for (int i = 0; i < count; i++) {
                    row.getDynamicObjectCollection(sub).addNew();
                }
            }
        });
    }

    private DynamicObjectCollection requireRows(String entryKey) {
        DynamicObjectCollection rows = entryRows(entryKey, -2);
        if (rows == null) {
            throw new IllegalStateException("entry " + entryKey + " has no focused parent row");
        }
        return rows;
    }

    private void fireAfterAddRow(String entryKey, RowDataEntity[] rows) {
        if (listener != null) {
            listener.afterAddRow(new AfterAddRowEventArgs(getProperty(entryKey), rows));
        }
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = entryRows(entryKey, -2);
        if (rows == null || rowIndex < 0 || rowIndex >= rows.size()) {
            return;
        }
        if (listener != null) {
            BeforeDeleteRowEventArgs args = new BeforeDeleteRowEventArgs(getProperty(entryKey), new int[]{rowIndex});
            listener.beforeDeleteRow(args);
            if (args.isCancel()) {
                return;
            }
        }
        // The row is removed with no afterDeleteRow raised afterwards, unlike the platform, which
        // tells the plug-ins through afterDeleteRow once the rows are gone.
        rows.remove(rowIndex);
        Integer focus = focusRows.get(entryKey);
        if (focus != null && focus >= rowIndex) {
            focusRows.put(entryKey, Math.min(Math.max(focus - 1, 0), rows.size() - 1));
        }
        dataChanged = true;
    }

    /** Deletes the given rows (highest first), asking the plug-ins once for all of them. */
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = entryRows(entryKey, -2);
        if (rows == null || rowIndexes.length == 0) {
            return;
        }
        if (listener != null) {
            BeforeDeleteRowEventArgs args = new BeforeDeleteRowEventArgs(getProperty(entryKey), rowIndexes.clone());
            listener.beforeDeleteRow(args);
            if (args.isCancel()) {
                return;
            }
        }
        List<Integer> sorted = new ArrayList<>();
        for (int index : rowIndexes) {
            if (index >= 0 && index < rows.size() && !sorted.contains(index)) {
                sorted.add(index);
            }
        }
        sorted.sort((a, b) -> b - a);
        for (int index : sorted) {
            rows.remove(index);
        }
        focusRows.remove(entryKey);
        dataChanged = true;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = entryRows(entryKey, -2);
        if (rows != null && !rows.isEmpty()) {
            rows.clear();
            dataChanged = true;
        }
        focusRows.put(entryKey, -1);
    }

    // ---- state ----

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        if (initLevel > 0) {
            initLevel--;
        }
    }
}
