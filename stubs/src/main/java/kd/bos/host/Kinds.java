// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.host;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;

/**
 * Property kinds (text, decimal, integer, long, boolean, date, basedata, entry) and the value
 * conversions and comparisons the data layer uses.
 */
public final class Kinds {
    public static final String TEXT = "text";
    public static final String DECIMAL = "decimal";
    public static final String INTEGER = "integer";
    public static final String LONG = "long";
    public static final String BOOLEAN = "boolean";
    public static final String DATE = "date";
    public static final String BASEDATA = "basedata";
    public static final String ENTRY = "entry";
    public static final String OTHER = "other";

    private Kinds() {
    }

    /** The kind of a property, from its class (and Java type for simple properties). */
    public static String kindOf(DynamicProperty p) {
        if (p instanceof EntryProp) {
            return ENTRY;
        }
        if (p instanceof BasedataProp) {
            return BASEDATA;
        }
        if (p instanceof DecimalProp) {
            return DECIMAL;
        }
        if (p instanceof DateProp) {
            return DATE;
        }
        if (p instanceof TextProp) {
            return TEXT;
        }
        if (p instanceof DynamicSimpleProperty) {
            Class<?> t = ((DynamicSimpleProperty) p).getPropertyType();
            if (t == null) {
                return OTHER;
            }
            if (t == String.class) {
                return TEXT;
            }
            if (t == Boolean.class || t == boolean.class) {
                return BOOLEAN;
            }
            if (t == Integer.class || t == int.class || t == Short.class) {
                return INTEGER;
            }
            if (t == Long.class || t == long.class) {
                return LONG;
            }
            if (BigDecimal.class.isAssignableFrom(t) || t == Double.class || t == Float.class) {
                return DECIMAL;
            }
            if (Date.class.isAssignableFrom(t)) {
                return DATE;
            }
        }
        return OTHER;
    }

    /**
     * A new property of a declared kind ("text", "decimal", ..., "basedata" with its entity,
     * "textarea:N" for a multi-line text of at most N characters).
     */
    public static DynamicProperty newProperty(String name, String kind, String refEntity) {
        DynamicProperty p;
        if (kind != null && kind.toLowerCase().startsWith("textarea")) {
            TextAreaProp area = new TextAreaProp();
            int colon = kind.indexOf(':');
            area.setMaxLenth(colon > 0 ? Integer.parseInt(kind.substring(colon + 1).trim()) : 0);
            area.setName(name);
            return area;
        }
        switch (kind == null ? TEXT : kind.toLowerCase()) {
            case DECIMAL:
            case "amount":
            case "price":
                p = new DecimalProp();
                break;
            case DATE:
            case "datetime":
                p = new DateProp();
                break;
            case BOOLEAN:
                p = new DynamicSimpleProperty(name, Boolean.class);
                break;
            case INTEGER:
                p = new DynamicSimpleProperty(name, Integer.class);
                break;
            case LONG:
                p = new DynamicSimpleProperty(name, Long.class);
                break;
            case BASEDATA:
                BasedataProp b = new BasedataProp();
                b.setBaseEntityId(refEntity);
                p = b;
                break;
            default:
                p = new TextProp();
                break;
        }
        p.setName(name);
        return p;
    }

    /** The property a value of that Java class gets when set on a type that lacks it. */
    public static DynamicProperty propertyFor(DynamicObjectType owner, String name, Object value) {
        if (value instanceof DynamicObjectCollection) {
            EntryProp p = new EntryProp();
            p.setName(name);
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectType item = rows.getDynamicObjectType();
            if (item.getParent() == null && item.getAlias() == null) {
                item = newEntryType(owner, name);
            }
            p.setDynamicCollectionItemPropertyType(item);
            return p;
        }
        if (value instanceof DynamicObject) {
            return newProperty(name, BASEDATA, ((DynamicObject) value).getDynamicObjectType().getName());
        }
        if (value instanceof BigDecimal || value instanceof Double || value instanceof Float) {
            return newProperty(name, DECIMAL, null);
        }
        if (value instanceof Date) {
            return newProperty(name, DATE, null);
        }
        if (value instanceof Boolean) {
            return newProperty(name, BOOLEAN, null);
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return newProperty(name, INTEGER, null);
        }
        if (value instanceof Long) {
            return newProperty(name, LONG, null);
        }
        if (value instanceof String || value instanceof LocaleString) {
            return newProperty(name, TEXT, null);
        }
        return new DynamicSimpleProperty(name, value.getClass());
    }

    /** Adds a property for the value when the type has none of that name (dotted names excepted). */
    public static void ensureProperty(DynamicObjectType type, String name, Object value) {
        if (value == null || name.indexOf('.') >= 0 || type.getProperty(name) != null) {
            return;
        }
        type.addProperty(propertyFor(type, name, value));
    }

    /** The row type of an entry of the type, adding the entry when the type has none. */
    public static DynamicObjectType entryType(DynamicObjectType owner, String name) {
        DynamicProperty p = owner.getProperty(name);
        if (p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType() != null) {
            return ((EntryProp) p).getDynamicCollectionItemPropertyType();
        }
        EntryProp entry = new EntryProp();
        entry.setName(name);
        DynamicObjectType item = newEntryType(owner, name);
        entry.setDynamicCollectionItemPropertyType(item);
        owner.addProperty(entry);
        return item;
    }

    /** A new entry row type (id and seq) stored in the owner's table name + "_" + entry name. */
    public static EntityType newEntryType(DynamicObjectType owner, String name) {
        EntityType item = new EntityType(name);
        item.setParent(owner);
        String ownerAlias = owner.getAlias() != null ? owner.getAlias() : "t_" + owner.getName();
        item.setAlias(ownerAlias + "_" + name);
        item.addProperty(newProperty("id", LONG, null));
        item.addProperty(newProperty("seq", INTEGER, null));
        return item;
    }

    /** What an unset property reads as. */
    public static Object emptyValue(DynamicObject owner, DynamicProperty p) {
        switch (kindOf(p)) {
            case DECIMAL:
                return BigDecimal.ZERO;
            case INTEGER:
                return 0;
            case LONG:
                return 0L;
            case BOOLEAN:
                return Boolean.FALSE;
            case TEXT:
                return "";
            case ENTRY:
                return new DynamicObjectCollection(((EntryProp) p).getDynamicCollectionItemPropertyType(), owner);
            default:
                return null;
        }
    }

    // ---- conversions ----

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof DynamicObject) {
            return toDecimal(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number: " + s);
        }
    }

    public static Date toDate(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof java.sql.Timestamp || v instanceof java.sql.Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        if (v instanceof LocalDate) {
            return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        for (String f : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyyMMdd"}) {
            SimpleDateFormat fmt = new SimpleDateFormat(f);
            fmt.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = fmt.parse(s, pos);
            if (d != null && (pos.getIndex() == s.length() || f.contains("HH") && pos.getIndex() >= 19)) {
                return d;
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    public static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    /** A value as the query layer compares it: references as their ids, texts as strings. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Character || v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    /** The values of an array, a collection or a single value. */
    public static List<Object> toList(Object v) {
        if (v == null) {
            return Collections.emptyList();
        }
        List<Object> out = new ArrayList<>();
        if (v instanceof Collection) {
            out.addAll((Collection<?>) v);
        } else if (v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                out.add(Array.get(v, i));
            }
        } else {
            out.add(v);
        }
        return out;
    }

    /** Equality as the store's filters see it: an empty value equals 0, "" or false. */
    public static boolean eq(Object a, Object b) {
        Integer c = compare(a, b);
        return c != null && c == 0;
    }

    /**
     * Compares two values: numbers by value, booleans, dates (also given as text), else text.
     * A missing value counts as the empty value of the other side's kind (0, "", false); null when
     * the two cannot be compared (e.g. a missing date).
     */
    public static Integer compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null && b == null) {
            return 0;
        }
        if (a == null) {
            a = emptyLike(b);
        } else if (b == null) {
            b = emptyLike(a);
        }
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if (a instanceof Date || b instanceof Date) {
            try {
                return toDate(a).compareTo(toDate(b));
            } catch (IllegalArgumentException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                BigDecimal x = toDecimal(a);
                BigDecimal y = toDecimal(b);
                if (x == null) {
                    x = BigDecimal.ZERO;
                }
                if (y == null) {
                    y = BigDecimal.ZERO;
                }
                return x.compareTo(y);
            } catch (IllegalArgumentException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object emptyLike(Object other) {
        if (other instanceof Number) {
            return BigDecimal.ZERO;
        }
        if (other instanceof Boolean) {
            return Boolean.FALSE;
        }
        if (other instanceof String) {
            return "";
        }
        return null;
    }
}
