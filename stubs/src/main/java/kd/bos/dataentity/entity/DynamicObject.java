// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.host.Kinds;
import kd.bos.host.Store;

/**
 * A data object: values by property name. A reference property holds the referenced object
 * (kept as its id until first read), an entry holds a {@link DynamicObjectCollection}, and
 * "a.b" reads through references. A new object holds the defaults its properties declare; unset
 * values read as the property's empty value (0, BigDecimal.ZERO, false, "" for text, an empty
 * entry, null for dates and references). An object that the store has read or written saves, as
 * on the platform, only the values set since then.
 */
public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;
    private Set<String> changed;

    /** A new object of the type, holding the default values that its properties declare. */
    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicProperty && ((DynamicProperty) p).getDefaultValue() != null) {
                values.put(key(p.getName()), ((DynamicProperty) p).getDefaultValue());
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The owner of an entry row (the object or row holding the entry), else null. */
    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
    }

    /** The values held so far, by lower-case property name; references not yet read are ids. */
    public Map<String, Object> getDataStorage() {
        return Collections.unmodifiableMap(values);
    }

    @Override
    public Object getPkValue() {
        Object id = values.get("id");
        return id != null ? id : 0L;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(String name) {
        String key = key(name);
        DynamicProperty prop = type.getProperty(name);
        if (values.containsKey(key)) {
            Object v = values.get(key);
            if (prop instanceof BasedataProp && v != null && !(v instanceof DynamicObject)) {
                DynamicObject ref = Store.loadReference(((BasedataProp) prop).getBaseEntityId(), v);
                if (ref != null) {
                    values.put(key, ref);
                }
                return ref;
            }
            return v;
        }
        if (prop != null) {
            Object def = Kinds.emptyValue(this, prop);
            if (def instanceof DynamicObjectCollection) {
                values.put(key, def);
            }
            return def;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) head;
                return "id".equalsIgnoreCase(rest) ? ref.getPkValue() : ref.get(rest);
            }
            return null;
        }
        if (key.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) != null) {
            Object raw = values.get(key.substring(0, key.length() - 3));
            return raw instanceof DynamicObject ? ((DynamicObject) raw).getPkValue() : (raw != null ? raw : 0L);
        }
        if ("number".equals(key) && type.getProperty("billno") != null) {
            // a bill (e.g. one referenced by a basedata field) answers its number with its bill number
            return get("billno");
        }
        return null;
    }

    public void set(String name, Object value) {
        String key = key(name);
        if (type.getProperty(name) == null && key.endsWith("_id") && value != null
                && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            put(key.substring(0, key.length() - 3), value);
            return;
        }
        Kinds.ensureProperty(type, name, value);
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            for (DynamicObject row : rows) {
                row.setParent(this);
            }
        }
        put(key, value);
    }

    private void put(String key, Object value) {
        if (changed != null) {
            changed.add(key);
        }
        values.put(key, value);
    }

    /** Host side: the store has read or written the object; from now on it notes the values set. */
    public void markStored() {
        changed = new HashSet<>();
    }

    /** Host side: the values set since the store last read or wrote the object; null when it never has. */
    public Set<String> changedValues() {
        return changed;
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "1" : "0";
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal v = Kinds.toDecimal(get(name));
        return v != null ? v : BigDecimal.ZERO;
    }

    public Date getDate(String name) {
        return Kinds.toDate(get(name));
    }

    public long getLong(String name) {
        BigDecimal v = Kinds.toDecimal(get(name));
        return v != null ? v.longValue() : 0L;
    }

    public int getInt(String name) {
        BigDecimal v = Kinds.toDecimal(get(name));
        return v != null ? v.intValue() : 0;
    }

    public boolean getBoolean(String name) {
        return Kinds.toBoolean(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(Kinds.entryType(type, name), this);
        values.put(key(name), rows);
        return rows;
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
