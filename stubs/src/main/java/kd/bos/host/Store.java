// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.host;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

/**
 * The one store behind the data helpers and raw SQL: an in-memory H2 database. An entity's rows
 * live in its table (its alias), a property in column f + name (f + name + id for a reference,
 * which holds the referenced id), an entry's rows in their own table with fentryid (row id), fid
 * (owner id) and fseq. Tables and columns are made when first needed. Booleans are '1'/'0', an
 * empty text is ' ', empty numbers and references are 0.
 */
public final class Store {
    /** Generated ids start here (above the int range, like the platform's ids). */
    public static final long ID_BASE = 100_000_000_000L;

    private static Connection conn;
    private static int generation;
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static final Map<String, Set<String>> COLUMNS = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(ID_BASE);
    private static final Map<String, Long> COUNTERS = new HashMap<>();

    private static final List<Runnable> RESET_HOOKS = new ArrayList<>();

    private Store() {
    }

    /** Registers what else a fresh store forgets (state kept beside the store). */
    public static synchronized void onReset(Runnable hook) {
        RESET_HOOKS.add(hook);
    }

    // ---------------------------------------------------------------- store and types

    /** Starts over with a fresh empty store (tables of the declared entities, no rows). */
    public static synchronized void reset() {
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException e) {
                // a closed connection is what we want
            }
            conn = null;
        }
        TYPES.clear();
        COLUMNS.clear();
        IDS.set(ID_BASE);
        COUNTERS.clear();
        Transactions.clear();
        Metadata.reload();
        RESET_HOOKS.forEach(Runnable::run);
    }

    /** The store's JDBC connection (auto-commit; scopes roll back through snapshots). */
    public static synchronized Connection connection() {
        if (conn == null) {
            try {
                generation++;
                conn = DriverManager.getConnection("jdbc:h2:mem:hoststore" + generation);
                conn.setAutoCommit(true);
            } catch (SQLException e) {
                throw new IllegalStateException("cannot open the store: " + e.getMessage(), e);
            }
            for (String entity : Metadata.entityNames()) {
                ensureSchema(type(entity));
            }
        }
        return conn;
    }

    /** The type of an entity: declared properties from the metadata plus those met since. */
    public static synchronized MainEntityType type(String entity) {
        MainEntityType t = TYPES.get(entity);
        if (t == null) {
            t = new MainEntityType(entity);
            t.setAlias(Metadata.alias(entity));
            t.addProperty(Kinds.newProperty("id", Kinds.LONG, null));
            TYPES.put(entity, t);
            JSONObject decl = Metadata.entity(entity);
            if (decl != null) {
                declare(t, decl);
            }
        }
        return t;
    }

    private static void declare(DynamicObjectType t, JSONObject decl) {
        JSONObject props = decl.getJSONObject("properties");
        JSONObject ext = decl.getJSONObject("extension");
        if (ext != null && ext.getJSONObject("properties") != null) {
            JSONObject all = new JSONObject(true);
            if (props != null) {
                all.putAll(props);
            }
            all.putAll(ext.getJSONObject("properties"));
            props = all;
        }
        if (props != null) {
            for (String name : props.keySet()) {
                if (t.getProperty(name) != null && ("id".equals(name) || "seq".equals(name))) {
                    continue;
                }
                Object spec = props.get(name);
                if (spec instanceof JSONObject) {
                    JSONObject o = (JSONObject) spec;
                    DynamicProperty p = Kinds.newProperty(name, o.getString("type"), o.getString("entity"));
                    p.setAlias(o.getString("column"));
                    // a date field may start as "today", as the platform's date fields may
                    p.setDefaultValue(Kinds.DATE.equals(o.getString("type")) && "today".equals(o.get("default"))
                            ? Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()) : o.get("default"));
                    t.addProperty(p);
                } else {
                    t.addProperty(Kinds.newProperty(name, String.valueOf(spec), null));
                }
            }
        }
        JSONObject entries = decl.getJSONObject("entries");
        if (entries != null) {
            for (String name : entries.keySet()) {
                JSONObject e = entries.getJSONObject(name);
                DynamicObjectType item = Kinds.entryType(t, name);
                if (e != null && e.getString("alias") != null) {
                    item.setAlias(e.getString("alias"));
                }
                if (e != null) {
                    declare(item, e);
                }
            }
        }
    }

    /** A new, unsaved object of the entity (id 0 until saved). */
    public static DynamicObject newObject(String entity) {
        return new DynamicObject(type(entity));
    }

    /** A new id, never handed out before in this store. */
    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** Makes sure later generated ids stay above an id given from outside. */
    public static void noteId(Object id) {
        BigDecimal v = id instanceof Number || id instanceof String ? toDecimalOrNull(id) : null;
        if (v != null) {
            long l = v.longValue();
            IDS.accumulateAndGet(l, Math::max);
        }
    }

    /** The next value of a named running counter of this store, at least the given floor + 1. */
    public static synchronized long nextCounter(String name, long floor) {
        long next = Math.max(COUNTERS.getOrDefault(name, 0L), floor) + 1;
        COUNTERS.put(name, next);
        return next;
    }

    private static BigDecimal toDecimalOrNull(Object v) {
        try {
            return Kinds.toDecimal(v);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- loading

    /** The stored object of the entity with that id (with its entries), or null. */
    public static DynamicObject load(String entity, Object id) {
        if (isEmptyId(id)) {
            return null;
        }
        List<DynamicObject> found = loadWhere(type(entity), "fid = ?", List.of(idValue(id)));
        return found.isEmpty() ? null : found.get(0);
    }

    /** The stored objects with those ids, in the order of the ids; missing ids are left out. */
    public static List<DynamicObject> load(String entity, Object[] ids) {
        List<Object> keys = new ArrayList<>();
        for (Object id : ids) {
            if (!isEmptyId(id)) {
                keys.add(idValue(id));
            }
        }
        if (keys.isEmpty()) {
            return new ArrayList<>();
        }
        Map<Object, DynamicObject> byId = new HashMap<>();
        for (int i = 0; i < keys.size(); i += 500) {
            List<Object> chunk = keys.subList(i, Math.min(keys.size(), i + 500));
            for (DynamicObject o : loadWhere(type(entity), "fid in (" + marks(chunk.size()) + ")", chunk)) {
                byId.put(o.getPkValue(), o);
            }
        }
        List<DynamicObject> out = new ArrayList<>();
        for (Object k : keys) {
            DynamicObject o = byId.get(k);
            if (o != null) {
                out.add(o);
            }
        }
        return out;
    }

    /** Every stored object of the entity, by id. */
    public static List<DynamicObject> loadAll(String entity) {
        return loadWhere(type(entity), null, List.of());
    }

    /** The stored objects of the entity that pass all the filters. */
    public static List<DynamicObject> query(String entity, QFilter... filters) {
        return Query.objects(entity, filters);
    }

    public static boolean exists(String entity, Object id) {
        return load(entity, id) != null;
    }

    /** The object a reference holds, or null for an empty or unknown id. */
    public static DynamicObject loadReference(String entity, Object id) {
        if (entity == null || entity.isEmpty() || isEmptyId(id)) {
            return null;
        }
        return load(entity, id);
    }

    static boolean isEmptyId(Object id) {
        if (id == null) {
            return true;
        }
        if (id instanceof DynamicObject) {
            return isEmptyId(((DynamicObject) id).getPkValue());
        }
        String s = id.toString().trim();
        return s.isEmpty() || "0".equals(s);
    }

    private static Object idValue(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id instanceof Long) {
            return id;
        }
        BigDecimal d = toDecimalOrNull(id);
        return d != null ? (Object) d.longValue() : id;
    }

    private static synchronized List<DynamicObject> loadWhere(DynamicObjectType t, String where, List<Object> params) {
        ensureSchema(t);
        String sql = "select * from " + source(t) + (where != null ? " where " + where : "") + " order by fid";
        List<DynamicObject> out = new ArrayList<>();
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params.toArray());
            try (ResultSet rs = ps.executeQuery()) {
                out.addAll(readObjects(t, rs, null));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("cannot load " + t.getName() + ": " + e.getMessage(), e);
        }
        loadEntries(t, out);
        out.forEach(DynamicObject::markStored);
        return out;
    }

    private static void loadEntries(DynamicObjectType owner, List<DynamicObject> parents) {
        for (IDataEntityProperty ip : new ArrayList<>(owner.getProperties())) {
            if (!(ip instanceof EntryProp)) {
                continue;
            }
            EntryProp p = (EntryProp) ip;
            DynamicObjectType item = p.getDynamicCollectionItemPropertyType();
            ensureSchema(item);
            if (parents.isEmpty()) {
                continue;
            }
            Map<Object, DynamicObjectCollection> byParent = new LinkedHashMap<>();
            for (DynamicObject parent : parents) {
                byParent.put(parent.getPkValue(), new DynamicObjectCollection(item, parent));
            }
            List<Object> ids = new ArrayList<>(byParent.keySet());
            List<DynamicObject> allRows = new ArrayList<>();
            for (int i = 0; i < ids.size(); i += 500) {
                List<Object> chunk = ids.subList(i, Math.min(ids.size(), i + 500));
                String sql = "select * from " + item.getAlias() + " where fid in (" + marks(chunk.size())
                        + ") order by fid, fseq, fentryid";
                try (PreparedStatement ps = connection().prepareStatement(sql)) {
                    bind(ps, chunk.toArray());
                    try (ResultSet rs = ps.executeQuery()) {
                        List<Object> owners = new ArrayList<>();
                        List<DynamicObject> rows = readObjects(item, rs, owners);
                        for (int r = 0; r < rows.size(); r++) {
                            DynamicObjectCollection target = byParent.get(owners.get(r));
                            if (target != null) {
                                target.add(rows.get(r));
                            }
                        }
                        allRows.addAll(rows);
                    }
                } catch (SQLException e) {
                    throw new IllegalStateException("cannot load entry " + item.getName() + ": " + e.getMessage(), e);
                }
            }
            for (DynamicObject parent : parents) {
                parent.set(p.getName(), byParent.get(parent.getPkValue()));
            }
            loadEntries(item, allRows);
        }
    }

    /**
     * Reads objects of the type from a result set. For an entry table (owners not null) column
     * fid is the owner's id, collected into owners, one per row.
     */
    private static List<DynamicObject> readObjects(DynamicObjectType t, ResultSet rs, List<Object> owners)
            throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        int fidIndex = 0;
        DynamicProperty[] props = new DynamicProperty[n + 1];
        Map<String, DynamicProperty> byColumn = columnMap(t);
        for (int i = 1; i <= n; i++) {
            String col = md.getColumnLabel(i).toUpperCase(Locale.ROOT);
            if (owners != null && "FID".equals(col)) {
                fidIndex = i;
                continue;
            }
            DynamicProperty p = byColumn.get(col);
            if (p == null) {
                p = propertyForColumn(col, md.getColumnType(i));
                t.addProperty(p);
            }
            props[i] = p;
        }
        List<DynamicObject> out = new ArrayList<>();
        while (rs.next()) {
            DynamicObject o = new DynamicObject(t);
            for (int i = 1; i <= n; i++) {
                if (props[i] != null) {
                    o.set(props[i].getName(), fromDb(Kinds.kindOf(props[i]), rs.getObject(i)));
                }
            }
            if (owners != null) {
                owners.add(fidIndex > 0 ? rs.getLong(fidIndex) : null);
            }
            out.add(o);
        }
        return out;
    }

    // ---------------------------------------------------------------- saving and deleting

    /**
     * Saves the objects: new ones (id 0) and new entry rows get ids; only held values are written,
     * and of a stored object that the store read or wrote before only those set since (its entries
     * whole); an entry row keeps the sequence it holds (its position when it holds none).
     */
    public static synchronized void save(DynamicObject... objects) {
        Transactions.beforeWrite();
        for (DynamicObject o : objects) {
            if (o != null) {
                saveOne(o);
            }
        }
    }

    private static void saveOne(DynamicObject o) {
        DynamicObjectType t = o.getDynamicObjectType();
        if (t.getAlias() == null) {
            t.setAlias(Metadata.alias(t.getName()));
        }
        if (t.getParent() == null) {
            MainEntityType registered = TYPES.get(t.getName());
            if (registered == null && t instanceof MainEntityType) {
                TYPES.put(t.getName(), (MainEntityType) t);
            } else if (registered != null && registered != t) {
                merge(t, registered);
            }
        }
        ensureSchema(t);
        Object id = o.getPkValue();
        if (isEmptyId(id)) {
            id = newId();
            o.set("id", id);
        } else {
            noteId(id);
        }
        id = idValue(id);
        try {
            boolean exists;
            try (PreparedStatement ps = connection().prepareStatement("select 1 from " + t.getAlias() + " where fid = ?")) {
                ps.setObject(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    exists = rs.next();
                }
            }
            List<String> cols = new ArrayList<>();
            List<Object> vals = new ArrayList<>();
            List<EntryProp> entries = new ArrayList<>();
            collect(o, t, cols, vals, entries, false, exists ? o.changedValues() : null);
            Extension ext = extension(t);
            if (ext != null) {
                saveExtension(ext, id, cols, vals);
            }
            if (exists) {
                if (!cols.isEmpty()) {
                    StringBuilder sql = new StringBuilder("update ").append(t.getAlias()).append(" set ");
                    for (int i = 0; i < cols.size(); i++) {
                        sql.append(i > 0 ? ", " : "").append(cols.get(i)).append(" = ?");
                    }
                    sql.append(" where fid = ?");
                    vals.add(id);
                    execute(sql.toString(), vals.toArray());
                }
            } else {
                cols.add(0, "fid");
                vals.add(0, id);
                execute(insertSql(t.getAlias(), cols), vals.toArray());
            }
            for (EntryProp p : entries) {
                saveEntry(p, o.getDynamicObjectCollection(p.getName()), id);
            }
            o.markStored();
        } catch (SQLException e) {
            throw new IllegalStateException("cannot save " + t.getName() + ": " + e.getMessage(), e);
        }
    }

    /** Collects the values to write (only those named, when a set is given) and the entries. */
    private static void collect(DynamicObject o, DynamicObjectType t, List<String> cols, List<Object> vals,
                                List<EntryProp> entries, boolean entry, Set<String> only) {
        for (Map.Entry<String, Object> e : o.getDataStorage().entrySet()) {
            String name = e.getKey();
            if (name.indexOf('.') >= 0 || "id".equals(name) || entry && "seq".equals(name)) {
                continue;
            }
            DynamicProperty p = t.getProperty(name);
            if (p == null) {
                continue;
            }
            String kind = Kinds.kindOf(p);
            if (Kinds.ENTRY.equals(kind)) {
                entries.add((EntryProp) p);
                continue;
            }
            if (only != null && !only.contains(name)) {
                continue;
            }
            cols.add(column(p, entry));
            vals.add(toDb(kind, e.getValue()));
        }
    }

    private static void saveEntry(EntryProp p, DynamicObjectCollection rows, Object ownerId) throws SQLException {
        DynamicObjectType item = p.getDynamicCollectionItemPropertyType();
        ensureSchema(item);
        deleteEntryRows(item, List.of(ownerId));
        int position = 0;
        for (DynamicObject row : rows) {
            if (row.getDynamicObjectType() != item && merge(row.getDynamicObjectType(), item)) {
                ensureSchema(item);
            }
            position++;
            // the sequence the code gave the row, else its position
            int seq = row.getInt("seq") > 0 ? row.getInt("seq") : position;
            Object rowId = row.getPkValue();
            if (isEmptyId(rowId)) {
                rowId = newId();
                row.set("id", rowId);
            } else {
                noteId(rowId);
            }
            rowId = idValue(rowId);
            row.set("seq", seq);
            List<String> cols = new ArrayList<>(List.of("fentryid", "fid", "fseq"));
            List<Object> vals = new ArrayList<>(List.of(rowId, ownerId, seq));
            List<EntryProp> subs = new ArrayList<>();
            collect(row, row.getDynamicObjectType(), cols, vals, subs, true, null);
            execute(insertSql(item.getAlias(), cols), vals.toArray());
            for (EntryProp sub : subs) {
                saveEntry(sub, row.getDynamicObjectCollection(sub.getName()), rowId);
            }
        }
    }

    /** Gives the target type the properties of the source type it lacks; true when it gained any. */
    private static boolean merge(DynamicObjectType source, DynamicObjectType target) {
        boolean added = false;
        for (IDataEntityProperty ip : new ArrayList<>(source.getProperties())) {
            if (ip instanceof DynamicProperty && ip.getName() != null && ip.getName().indexOf('.') < 0
                    && target.getProperty(ip.getName()) == null) {
                target.addProperty((DynamicProperty) ip);
                added = true;
            }
        }
        return added;
    }

    private static void deleteEntryRows(DynamicObjectType item, List<Object> ownerIds) throws SQLException {
        if (ownerIds.isEmpty()) {
            return;
        }
        String in = " where fid in (" + marks(ownerIds.size()) + ")";
        boolean hasSubs = false;
        for (IDataEntityProperty ip : item.getProperties()) {
            hasSubs |= ip instanceof EntryProp;
        }
        if (hasSubs) {
            List<Object> rowIds = new ArrayList<>();
            try (PreparedStatement ps = connection().prepareStatement("select fentryid from " + item.getAlias() + in)) {
                bind(ps, ownerIds.toArray());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        rowIds.add(rs.getLong(1));
                    }
                }
            }
            for (IDataEntityProperty ip : item.getProperties()) {
                if (ip instanceof EntryProp) {
                    DynamicObjectType sub = ((EntryProp) ip).getDynamicCollectionItemPropertyType();
                    ensureSchema(sub);
                    deleteEntryRows(sub, rowIds);
                }
            }
        }
        execute("delete from " + item.getAlias() + in, ownerIds.toArray());
    }

    /** Deletes the objects of the entity with those ids (with their entry rows); returns how many. */
    public static synchronized int delete(String entity, Object... ids) {
        Transactions.beforeWrite();
        DynamicObjectType t = type(entity);
        ensureSchema(t);
        int count = 0;
        try {
            for (Object id : ids) {
                if (isEmptyId(id)) {
                    continue;
                }
                Object key = idValue(id);
                for (IDataEntityProperty ip : t.getProperties()) {
                    if (ip instanceof EntryProp) {
                        DynamicObjectType item = ((EntryProp) ip).getDynamicCollectionItemPropertyType();
                        ensureSchema(item);
                        deleteEntryRows(item, List.of(key));
                    }
                }
                Extension ext = extension(t);
                if (ext != null) {
                    execute("delete from " + ext.alias() + " where fid = ?", new Object[]{key});
                }
                count += execute("delete from " + t.getAlias() + " where fid = ?", new Object[]{key});
            }
        } catch (SQLException e) {
            throw new IllegalStateException("cannot delete from " + entity + ": " + e.getMessage(), e);
        }
        return count;
    }

    // ---------------------------------------------------------------- raw SQL

    /** Work done on the store's connection. */
    public interface SqlWork<T> {
        T run(Connection connection) throws SQLException;
    }

    /**
     * Runs SQL work on the store. A write first lets open scopes remember the store. A table or
     * column the SQL names but the store lacks yet is made (from the metadata when it declares it)
     * and the work is run again.
     */
    public static synchronized <T> T sql(String sql, boolean write, SqlWork<T> work) {
        if (write) {
            Transactions.beforeWrite();
        }
        String lastFix = null;
        while (true) {
            try {
                return work.run(connection());
            } catch (SQLException e) {
                String fix = e.getErrorCode() + ":" + e.getMessage();
                if (fix.equals(lastFix) || !fixMissing(sql, e)) {
                    throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
                }
                lastFix = fix;
            }
        }
    }

    /** Binds parameters the way the store keeps values (dates as timestamps, booleans as '1'/'0'). */
    public static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object v = params[i];
            if (v instanceof DynamicObject) {
                v = idValue(v);
            } else if (v instanceof Date && !(v instanceof Timestamp)) {
                v = new Timestamp(((Date) v).getTime());
            } else if (v instanceof Boolean) {
                v = ((Boolean) v) ? "1" : "0";
            } else if (v instanceof LocaleString) {
                v = v.toString();
            } else if (v instanceof Enum || v instanceof Character) {
                v = v.toString();
            }
            ps.setObject(i + 1, v);
        }
    }

    /** A value read by raw SQL as the data layer hands it on (timestamps as dates). */
    public static Object readValue(Object v) {
        if (v instanceof Timestamp || v instanceof java.sql.Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    private static int execute(String sql, Object[] params) throws SQLException {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        }
    }

    private static final Pattern QUOTED = Pattern.compile("\"([^\"]+)\"");
    private static final Pattern WRITE_TABLE = Pattern.compile("(?i)\\b(?:update|into)\\s+([A-Za-z_][\\w.]*)");
    private static final Pattern READ_TABLE = Pattern.compile("(?i)\\bfrom\\s+([A-Za-z_][\\w.]*)");

    private static boolean fixMissing(String sql, SQLException e) {
        int code = e.getErrorCode();
        Matcher m = QUOTED.matcher(e.getMessage() == null ? "" : e.getMessage());
        if (!m.find()) {
            return false;
        }
        String name = m.group(1);
        name = name.substring(name.lastIndexOf('.') + 1);
        if (code == 42102 || code == 42103 || code == 42104) {
            DynamicObjectType t = typeOfTable(name);
            if (t != null) {
                ensureSchema(t);
            } else {
                ddl("create table if not exists " + name + " (fid bigint primary key)");
                COLUMNS.remove(name.toUpperCase(Locale.ROOT));
            }
            return true;
        }
        if (code == 42122) {
            Matcher w = WRITE_TABLE.matcher(sql);
            Matcher r = READ_TABLE.matcher(sql);
            String table = w.find() ? w.group(1) : r.find() ? r.group(1) : null;
            if (table == null) {
                return false;
            }
            ensureColumn(table, name.toLowerCase(Locale.ROOT), guessSqlType(name.toLowerCase(Locale.ROOT)));
            return true;
        }
        return false;
    }

    private static DynamicObjectType typeOfTable(String table) {
        for (String entity : Metadata.entityNames()) {
            type(entity);
        }
        for (MainEntityType t : new ArrayList<>(TYPES.values())) {
            DynamicObjectType found = findTable(t, table);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static DynamicObjectType findTable(DynamicObjectType t, String table) {
        if (table.equalsIgnoreCase(t.getAlias())) {
            return t;
        }
        for (IDataEntityProperty ip : t.getProperties()) {
            if (ip instanceof EntryProp) {
                DynamicObjectType found = findTable(((EntryProp) ip).getDynamicCollectionItemPropertyType(), table);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String guessSqlType(String column) {
        if (column.endsWith("id")) {
            return "bigint default 0";
        }
        if (column.contains("date") || column.contains("time")) {
            return "timestamp";
        }
        if (column.startsWith("fis")) {
            return "char(1) default '0'";
        }
        if (column.contains("amt") || column.contains("amount") || column.contains("rate")) {
            return "numeric(38,10) default 0";
        }
        if (column.contains("size") || column.contains("count") || column.contains("days")) {
            return "int default 0";
        }
        return "varchar default ' '";
    }

    // ---------------------------------------------------------------- schema

    /** Makes the table of a type (and of its entries) with a column for every known property. */
    public static synchronized void ensureSchema(DynamicObjectType t) {
        if (t.getAlias() == null) {
            t.setAlias(Metadata.alias(t.getName()));
        }
        boolean entry = t.getParent() != null;
        String table = t.getAlias();
        Extension ext = entry ? null : extension(t);
        if (ext != null && columns(ext.alias()) == null) {
            ddl("create table if not exists " + ext.alias() + " (fid bigint primary key)");
            COLUMNS.remove(ext.alias().toUpperCase(Locale.ROOT));
        }
        if (columns(table) == null) {
            ddl(entry ? "create table if not exists " + table
                    + " (fentryid bigint primary key, fid bigint default 0, fseq int default 0)"
                    : "create table if not exists " + table + " (fid bigint primary key)");
            COLUMNS.remove(table.toUpperCase(Locale.ROOT));
        }
        for (IDataEntityProperty ip : new ArrayList<>(t.getProperties())) {
            if (!(ip instanceof DynamicProperty)) {
                continue;
            }
            DynamicProperty p = (DynamicProperty) ip;
            String kind = Kinds.kindOf(p);
            if (Kinds.ENTRY.equals(kind)) {
                DynamicObjectType item = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                if (item != null) {
                    ensureSchema(item);
                }
                continue;
            }
            String name = p.getName();
            if (name == null || "id".equalsIgnoreCase(name) || entry && "seq".equalsIgnoreCase(name)
                    || name.indexOf('.') >= 0) {
                continue;
            }
            String col = column(p, entry);
            ensureColumn(ext != null && ext.holds(name, col) ? ext.alias() : table, col, sqlType(kind));
        }
    }

    // ---------------------------------------------------------------- extension tables

    /**
     * An extension table of an entity: entities.json may declare "extension": {"alias": "t_x_e",
     * "properties": {...}}; those properties (and any column that table has) live in the extension
     * table, one row per object, keyed by fid like the main table.
     */
    private record Extension(String alias, Set<String> declared) {
        boolean holds(String property, String column) {
            if (declared.contains(property.toLowerCase(Locale.ROOT))) {
                return true;
            }
            Set<String> cols = columns(alias);
            return cols != null && cols.contains(column.toUpperCase(Locale.ROOT));
        }
    }

    private static Extension extension(DynamicObjectType t) {
        if (t.getParent() != null) {
            return null;
        }
        JSONObject decl = Metadata.entity(t.getName());
        JSONObject ext = decl == null ? null : decl.getJSONObject("extension");
        if (ext == null || ext.getString("alias") == null) {
            return null;
        }
        Set<String> names = new HashSet<>();
        JSONObject props = ext.getJSONObject("properties");
        if (props != null) {
            props.keySet().forEach(n -> names.add(n.toLowerCase(Locale.ROOT)));
        }
        return new Extension(ext.getString("alias"), names);
    }

    /** What an object of the type is read from: its table, joined with its extension table. */
    private static String source(DynamicObjectType t) {
        Extension ext = extension(t);
        if (ext == null) {
            return t.getAlias();
        }
        StringBuilder cols = new StringBuilder("m.*");
        Set<String> mainCols = columns(t.getAlias());
        for (String col : columns(ext.alias())) {
            if (!"FID".equals(col) && (mainCols == null || !mainCols.contains(col))) {
                cols.append(", e.").append(col);
            }
        }
        return "(select " + cols + " from " + t.getAlias() + " m left join " + ext.alias() + " e on e.fid = m.fid)";
    }

    /** Moves the extension table's columns out of cols/vals and writes them to its row (made when missing). */
    private static void saveExtension(Extension ext, Object id, List<String> cols, List<Object> vals) throws SQLException {
        List<String> extCols = new ArrayList<>();
        List<Object> extVals = new ArrayList<>();
        for (int i = cols.size() - 1; i >= 0; i--) {
            String col = cols.get(i);
            if (ext.holds(col.substring(1), col)) {
                extCols.add(0, col);
                extVals.add(0, vals.get(i));
                cols.remove(i);
                vals.remove(i);
            }
        }
        int updated = 0;
        if (!extCols.isEmpty()) {
            StringBuilder sql = new StringBuilder("update ").append(ext.alias()).append(" set ");
            for (int i = 0; i < extCols.size(); i++) {
                sql.append(i > 0 ? ", " : "").append(extCols.get(i)).append(" = ?");
            }
            List<Object> params = new ArrayList<>(extVals);
            params.add(id);
            updated = execute(sql.append(" where fid = ?").toString(), params.toArray());
        } else {
            try (PreparedStatement ps = connection().prepareStatement("select 1 from " + ext.alias() + " where fid = ?")) {
                ps.setObject(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    updated = rs.next() ? 1 : 0;
                }
            }
        }
        if (updated == 0) {
            extCols.add(0, "fid");
            extVals.add(0, id);
            execute(insertSql(ext.alias(), extCols), extVals.toArray());
        }
    }

    /**
     * The store's form of a statement written in the product database's dialect: DATEADD(date,
     * seconds) becomes H2's DATEADD(SECOND, seconds, date).
     */
    public static String dialect(String sql) {
        return DATEADD.matcher(sql).replaceAll("DATEADD(SECOND, $2, $1)");
    }

    private static final Pattern DATEADD = Pattern.compile("(?i)\\bDATEADD\\s*\\(\\s*([^,()]+?)\\s*,\\s*([^,()]+?)\\s*\\)");

    private static void ensureColumn(String table, String column, String sqlType) {
        Set<String> cols = columns(table);
        if (cols == null || cols.contains(column.toUpperCase(Locale.ROOT))) {
            return;
        }
        ddl("alter table " + table + " add column if not exists " + column + " " + sqlType);
        cols.add(column.toUpperCase(Locale.ROOT));
    }

    /** Column names of a table (upper case), or null when there is no such table. */
    private static Set<String> columns(String table) {
        String key = table.toUpperCase(Locale.ROOT);
        Set<String> cols = COLUMNS.get(key);
        if (cols != null) {
            return cols;
        }
        try (PreparedStatement ps = connection().prepareStatement(
                "select column_name from information_schema.columns where table_schema = 'PUBLIC' and table_name = ?")) {
            ps.setString(1, key);
            Set<String> found = new HashSet<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    found.add(rs.getString(1).toUpperCase(Locale.ROOT));
                }
            }
            if (found.isEmpty()) {
                return null;
            }
            COLUMNS.put(key, found);
            return found;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static void ddl(String sql) {
        try (Statement st = connection().createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    /** The column of a property: f + name, f + name + id for a reference. */
    public static String column(DynamicProperty p, boolean entry) {
        String name = p.getName().toLowerCase(Locale.ROOT);
        if ("id".equals(name)) {
            return entry ? "fentryid" : "fid";
        }
        if (entry && "seq".equals(name)) {
            return "fseq";
        }
        if (p.getAlias() != null && !p.getAlias().isEmpty()) {
            return p.getAlias().toLowerCase(Locale.ROOT);
        }
        return Kinds.BASEDATA.equals(Kinds.kindOf(p)) ? "f" + name + "id" : "f" + name;
    }

    private static Map<String, DynamicProperty> columnMap(DynamicObjectType t) {
        boolean entry = t.getParent() != null;
        Map<String, DynamicProperty> map = new HashMap<>();
        for (IDataEntityProperty ip : t.getProperties()) {
            if (ip instanceof DynamicProperty && !(ip instanceof EntryProp) && ip.getName() != null
                    && ip.getName().indexOf('.') < 0) {
                map.put(column((DynamicProperty) ip, entry).toUpperCase(Locale.ROOT), (DynamicProperty) ip);
            }
        }
        return map;
    }

    private static DynamicProperty propertyForColumn(String column, int sqlType) {
        String name = column.toLowerCase(Locale.ROOT);
        if (name.startsWith("f") && name.length() > 1) {
            name = name.substring(1);
        }
        String kind;
        switch (sqlType) {
            case Types.BIGINT:
                kind = Kinds.LONG;
                break;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                kind = Kinds.INTEGER;
                break;
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                kind = Kinds.DECIMAL;
                break;
            case Types.TIMESTAMP:
            case Types.DATE:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                kind = Kinds.DATE;
                break;
            case Types.BOOLEAN:
                kind = Kinds.BOOLEAN;
                break;
            default:
                kind = Kinds.TEXT;
        }
        return Kinds.newProperty(name, kind, null);
    }

    private static String sqlType(String kind) {
        switch (kind) {
            case Kinds.DECIMAL:
                return "numeric(38,10) default 0";
            case Kinds.INTEGER:
                return "int default 0";
            case Kinds.LONG:
            case Kinds.BASEDATA:
                return "bigint default 0";
            case Kinds.BOOLEAN:
                return "char(1) default '0'";
            case Kinds.DATE:
                return "timestamp";
            default:
                return "varchar default ' '";
        }
    }

    // ---------------------------------------------------------------- value mapping

    private static Object toDb(String kind, Object v) {
        switch (kind) {
            case Kinds.BASEDATA: {
                Object id = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
                if (isEmptyId(id)) {
                    return 0L;
                }
                BigDecimal d = toDecimalOrNull(id);
                return d != null ? (Object) d.longValue() : id.toString();
            }
            case Kinds.DECIMAL: {
                BigDecimal d = Kinds.toDecimal(v);
                return d != null ? d : BigDecimal.ZERO;
            }
            case Kinds.INTEGER: {
                BigDecimal d = Kinds.toDecimal(v);
                return d != null ? d.intValue() : 0;
            }
            case Kinds.LONG: {
                BigDecimal d = Kinds.toDecimal(v);
                return d != null ? d.longValue() : 0L;
            }
            case Kinds.BOOLEAN:
                return Kinds.toBoolean(v) ? "1" : "0";
            case Kinds.DATE: {
                Date d = Kinds.toDate(v);
                return d != null ? new Timestamp(d.getTime()) : null;
            }
            default: {
                Object p = Kinds.plain(v);
                if (p instanceof Boolean) {
                    p = ((Boolean) p) ? "1" : "0";
                }
                String s = p == null ? "" : p instanceof BigDecimal ? ((BigDecimal) p).toPlainString() : p.toString();
                return s.isEmpty() ? " " : s;
            }
        }
    }

    private static Object fromDb(String kind, Object v) {
        switch (kind) {
            case Kinds.BASEDATA:
                return v == null || Kinds.eq(v, 0) ? null : v;
            case Kinds.DECIMAL: {
                BigDecimal d = Kinds.toDecimal(v);
                return d == null ? BigDecimal.ZERO : normalize(d);
            }
            case Kinds.INTEGER: {
                BigDecimal d = Kinds.toDecimal(v);
                return d == null ? 0 : d.intValue();
            }
            case Kinds.LONG: {
                BigDecimal d = Kinds.toDecimal(v);
                return d == null ? 0L : d.longValue();
            }
            case Kinds.BOOLEAN:
                return Kinds.toBoolean(v);
            case Kinds.DATE:
                return Kinds.toDate(v);
            default:
                if (v instanceof String) {
                    return " ".equals(v) ? "" : v;
                }
                return v == null ? "" : readValue(v);
        }
    }

    /** A decimal without the store's trailing zeros (1000.0000000000 reads as 1000). */
    public static BigDecimal normalize(BigDecimal d) {
        BigDecimal s = d.stripTrailingZeros();
        return s.scale() < 0 ? s.setScale(0) : s;
    }

    private static String insertSql(String table, List<String> cols) {
        return "insert into " + table + " (" + String.join(", ", cols) + ") values (" + marks(cols.size()) + ")";
    }

    private static String marks(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i > 0 ? ", ?" : "?");
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- snapshots

    /** The store's rows (insert statements naming their columns), to put back with {@link #restore}. */
    static synchronized Object snapshot() {
        List<String> rows = new ArrayList<>();
        try {
            for (String sql : script("script columns nopasswords nosettings")) {
                if (sql.startsWith("INSERT")) {
                    rows.add(sql);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("cannot snapshot the store: " + e.getMessage(), e);
        }
        return rows;
    }

    /** Puts the snapshot's rows back; the tables and columns made since stay (they hold no rows of it). */
    @SuppressWarnings("unchecked")
    static synchronized void restore(Object snapshot) {
        try {
            List<String> schema = script("script nodata nopasswords nosettings");
            try (Statement st = connection().createStatement()) {
                st.execute("drop all objects");
            }
            fill(connection(), schema, (List<String>) snapshot);
        } catch (SQLException e) {
            throw new IllegalStateException("cannot restore the store: " + e.getMessage(), e);
        }
        COLUMNS.clear();
    }

    /** One row as a scope left it: its table, key column and key, and its values (null: deleted). */
    private record RowChange(String table, String keyColumn, Object key, Map<String, Object> values) {
    }

    /**
     * The rows (by table and key) that differ between the snapshot and the store now, to write again
     * with {@link #apply} after a restore to an older snapshot.
     */
    @SuppressWarnings("unchecked")
    static synchronized Object changesSince(Object snapshot) {
        Map<String, Map<Object, Map<String, Object>>> before;
        Map<String, Map<Object, Map<String, Object>>> now;
        try (Connection copy = DriverManager.getConnection("jdbc:h2:mem:")) {
            fill(copy, script("script nodata nopasswords nosettings"), (List<String>) snapshot);
            before = rows(copy);
            now = rows(connection());
        } catch (SQLException e) {
            throw new IllegalStateException("cannot compare the store with a snapshot: " + e.getMessage(), e);
        }
        List<RowChange> changes = new ArrayList<>();
        now.forEach((table, rows) -> rows.forEach((key, values) -> {
            if (!values.equals(before.get(table).get(key))) {
                changes.add(new RowChange(table, values.keySet().iterator().next(), key, values));
            }
        }));
        before.forEach((table, rows) -> rows.forEach((key, values) -> {
            if (!now.get(table).containsKey(key)) {
                changes.add(new RowChange(table, values.keySet().iterator().next(), key, null));
            }
        }));
        return changes;
    }

    /** Writes again the rows that {@link #changesSince} found. */
    @SuppressWarnings("unchecked")
    static synchronized void apply(Object changes) {
        try {
            for (RowChange change : (List<RowChange>) changes) {
                execute("delete from " + change.table() + " where " + change.keyColumn() + " = ?", new Object[]{change.key()});
                if (change.values() != null) {
                    execute(insertSql(change.table(), new ArrayList<>(change.values().keySet())), change.values().values().toArray());
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("cannot write kept rows: " + e.getMessage(), e);
        }
    }

    private static List<String> script(String command) throws SQLException {
        List<String> script = new ArrayList<>();
        try (Statement st = connection().createStatement(); ResultSet rs = st.executeQuery(command)) {
            while (rs.next()) {
                script.add(rs.getString(1));
            }
        }
        return script;
    }

    /** Makes the schema's tables in the database and fills them with the snapshot's rows. */
    private static void fill(Connection c, List<String> schema, List<String> snapshot) throws SQLException {
        try (Statement st = c.createStatement()) {
            for (String sql : schema) {
                if (!sql.startsWith("--")) {
                    st.execute(sql);
                }
            }
            for (String sql : snapshot) {
                st.execute(sql);
            }
        }
    }

    /** Every row of every table, by table and key (the first column's value). */
    private static Map<String, Map<Object, Map<String, Object>>> rows(Connection c) throws SQLException {
        Map<String, Map<Object, Map<String, Object>>> all = new HashMap<>();
        List<String> tables = new ArrayList<>();
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("select table_name from information_schema.tables where table_schema = 'PUBLIC'")) {
            while (rs.next()) {
                tables.add(rs.getString(1));
            }
        }
        for (String table : tables) {
            Map<Object, Map<String, Object>> byKey = new HashMap<>();
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("select * from " + table)) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        values.put(md.getColumnName(i), rs.getObject(i));
                    }
                    byKey.put(rs.getObject(1), values);
                }
            }
            all.put(table, byKey);
        }
        return all;
    }
}
