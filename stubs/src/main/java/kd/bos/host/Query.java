// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

/**
 * Queries over the stored objects of an entity. Filters and selectors are evaluated in Java on
 * the loaded objects: dotted paths read through references, and a path into an entry
 * ("entry.field") gives one row per entry row (a bill without rows still gives one row).
 */
public final class Query {

    /** One selected column: an alias and its path or expression. */
    public static final class Selector {
        public final String alias;
        public final String text;
        final Expr.Node node;

        Selector(String alias, String text) {
            this.alias = alias;
            this.text = text;
            this.node = Expr.isName(text) ? null : Expr.parse(text);
        }

        List<String> names() {
            return node == null ? List.of(text) : Expr.names(text);
        }
    }

    private static final Pattern AS_ALIAS = Pattern.compile("(?is)^(.*\\S)\\s+as\\s+([A-Za-z_]\\w*)$");
    private static final Pattern SPACE_ALIAS = Pattern.compile("(?s)^([A-Za-z_][\\w.]*)\\s+([A-Za-z_]\\w*)$");

    private Query() {
    }

    /** Reads "a, b.c, x as y, b.c z, case when .. end as w" into selectors. */
    public static List<Selector> selectors(String text) {
        List<Selector> out = new ArrayList<>();
        if (text == null) {
            return out;
        }
        for (String part : splitTopLevel(text)) {
            String s = part.trim();
            if (s.isEmpty()) {
                continue;
            }
            Matcher m = AS_ALIAS.matcher(s);
            if (m.matches()) {
                out.add(new Selector(m.group(2), m.group(1).trim()));
                continue;
            }
            m = SPACE_ALIAS.matcher(s);
            if (m.matches()) {
                out.add(new Selector(m.group(2), m.group(1)));
                continue;
            }
            out.add(new Selector(s, s));
        }
        return out;
    }

    static List<String> splitTopLevel(String text) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        StringBuilder cur = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                parts.add(cur.toString());
                cur.setLength(0);
                continue;
            }
            cur.append(c);
        }
        parts.add(cur.toString());
        return parts;
    }

    /** The stored objects of the entity that pass all filters (a filter on an entry: any row). */
    public static List<DynamicObject> objects(String entity, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject bill : Store.loadAll(entity)) {
            Set<String> entries = entriesUsed(bill.getDynamicObjectType(), filterNames(filters), List.of());
            for (Ctx ctx : contexts(bill, entries)) {
                if (passes(filters, ctx)) {
                    out.add(bill);
                    break;
                }
            }
        }
        return out;
    }

    /** Ids of the matching objects, ordered, at most top of them (top <= 0: all). */
    public static List<Object> primaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        Set<Object> seen = new HashSet<>();
        for (Map<String, Object> row : rows(entity, "id", filters, orderBy, -1)) {
            Object id = row.get("id");
            if (seen.add(id)) {
                ids.add(id);
                if (top > 0 && ids.size() >= top) {
                    break;
                }
            }
        }
        return ids;
    }

    /**
     * Rows of the selected values (keyed by alias, references as their ids) of the matching
     * objects, ordered by "path [asc|desc], ..", at most top rows (top <= 0: all).
     */
    public static List<Map<String, Object>> rows(String entity, String selectorText, QFilter[] filters,
                                                 String orderBy, int top) {
        List<Selector> selectors = selectors(selectorText);
        List<String> selectedNames = new ArrayList<>();
        for (Selector s : selectors) {
            selectedNames.addAll(s.names());
        }
        List<String[]> order = orderBy(orderBy);
        List<String> orderNames = new ArrayList<>();
        for (String[] o : order) {
            orderNames.add(o[0]);
        }
        List<Object[]> matched = new ArrayList<>();
        for (DynamicObject bill : Store.loadAll(entity)) {
            DynamicObjectType type = bill.getDynamicObjectType();
            List<String> rowNames = new ArrayList<>(selectedNames);
            rowNames.addAll(orderNames);
            Set<String> rowEntries = entriesUsed(type, rowNames, List.of());
            Set<String> all = entriesUsed(type, filterNames(filters), rowNames);
            boolean onePerBill = rowEntries.isEmpty();
            for (Ctx ctx : contexts(bill, all)) {
                if (passes(filters, ctx)) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (Selector s : selectors) {
                        Object v = s.node == null ? ctx.apply(s.text) : s.node.eval(ctx);
                        row.put(s.alias, Kinds.plain(v));
                    }
                    matched.add(new Object[]{ctx, row});
                    if (onePerBill) {
                        break;
                    }
                }
            }
        }
        if (!order.isEmpty()) {
            matched.sort(comparator(order));
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object[] m : matched) {
            @SuppressWarnings("unchecked")
            Map<String, Object> row = (Map<String, Object>) m[1];
            out.add(row);
            if (top > 0 && out.size() >= top) {
                break;
            }
        }
        return out;
    }

    private static List<String[]> orderBy(String orderBy) {
        List<String[]> out = new ArrayList<>();
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return out;
        }
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            if (w.length == 0 || w[0].isEmpty()) {
                continue;
            }
            out.add(new String[]{w[0], w.length > 1 ? w[1].toLowerCase(Locale.ROOT) : "asc"});
        }
        return out;
    }

    private static Comparator<Object[]> comparator(List<String[]> order) {
        return (x, y) -> {
            for (String[] o : order) {
                Object a = sortValue((Ctx) x[0], x[1], o[0]);
                Object b = sortValue((Ctx) y[0], y[1], o[0]);
                int c;
                if (a == null || b == null) {
                    c = a == null ? (b == null ? 0 : -1) : 1;
                } else {
                    Integer r = Kinds.compare(a, b);
                    c = r == null ? 0 : r;
                }
                if (c != 0) {
                    return "desc".equals(o[1]) ? -c : c;
                }
            }
            return 0;
        };
    }

    @SuppressWarnings("unchecked")
    private static Object sortValue(Ctx ctx, Object row, String name) {
        Map<String, Object> r = (Map<String, Object>) row;
        if (r.containsKey(name)) {
            return r.get(name);
        }
        return Kinds.plain(ctx.apply(name));
    }

    // ---------------------------------------------------------------- filters

    /** Whether the values pass all the filters (null filters are skipped). */
    public static boolean passes(QFilter[] filters, Function<String, Object> names) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !test(f, names)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Evaluates a filter and the filters joined to it, left to right. */
    public static boolean test(QFilter f, Function<String, Object> names) {
        boolean result = leaf(f, names);
        for (QFilter.QFilterNest n : f.getNests()) {
            if ("or".equalsIgnoreCase(n.getOp())) {
                result = result || test(n.getFilter(), names);
            } else {
                result = result && test(n.getFilter(), names);
            }
        }
        return result;
    }

    private static boolean leaf(QFilter f, Function<String, Object> names) {
        String prop = f.getProperty() == null ? "" : f.getProperty().trim();
        Object left = prop.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(prop) : names.apply(prop);
        Object value = f.getValue();
        String op = f.getCP() == null ? "=" : f.getCP().trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        switch (op) {
            case "=":
            case "==":
                return value == null ? nullish(left) : Kinds.eq(left, value);
            case "!=":
            case "<>":
                return value == null ? !nullish(left) : !Kinds.eq(left, value);
            case ">":
            case ">=":
            case "<":
            case "<=": {
                Integer c = Kinds.compare(left, value);
                if (c == null) {
                    return false;
                }
                return ">".equals(op) ? c > 0 : ">=".equals(op) ? c >= 0 : "<".equals(op) ? c < 0 : c <= 0;
            }
            case "in":
            case "not in": {
                boolean found = false;
                for (Object v : Kinds.toList(value)) {
                    if (Kinds.eq(left, v)) {
                        found = true;
                        break;
                    }
                }
                return found == "in".equals(op);
            }
            case "like":
            case "ftlike":
            case "not like": {
                Object l = Kinds.plain(left);
                boolean m = value != null && Expr.like(l == null ? "" : l.toString(), value.toString());
                return m != "not like".equals(op);
            }
            case "is null":
                return nullish(left);
            case "is not null":
                return !nullish(left);
            default:
                throw new IllegalArgumentException("unsupported filter operator: " + f.getCP());
        }
    }

    private static boolean nullish(Object v) {
        v = Kinds.plain(v);
        return v == null || v instanceof String && ((String) v).trim().isEmpty();
    }

    private static List<String> filterNames(QFilter[] filters) {
        List<String> out = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    collectNames(f, out);
                }
            }
        }
        return out;
    }

    private static void collectNames(QFilter f, List<String> out) {
        if (f.getProperty() != null) {
            out.add(f.getProperty().trim());
        }
        for (QFilter.QFilterNest n : f.getNests()) {
            collectNames(n.getFilter(), out);
        }
    }

    // ---------------------------------------------------------------- entry rows

    private static Set<String> entriesUsed(DynamicObjectType type, List<String> a, List<String> b) {
        Set<String> entryNames = new HashSet<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                entryNames.add(p.getName().toLowerCase(Locale.ROOT));
            }
        }
        Set<String> used = new LinkedHashSet<>();
        if (entryNames.isEmpty()) {
            return used;
        }
        List<String> all = new ArrayList<>(a);
        all.addAll(b);
        for (String name : all) {
            String head = head(name);
            if (entryNames.contains(head)) {
                used.add(head);
            }
        }
        return used;
    }

    private static String head(String path) {
        int dot = path.indexOf('.');
        return (dot > 0 ? path.substring(0, dot) : path).toLowerCase(Locale.ROOT);
    }

    private static List<Ctx> contexts(DynamicObject bill, Set<String> entries) {
        List<Ctx> out = new ArrayList<>();
        out.add(new Ctx(bill, new HashMap<>()));
        for (String entry : entries) {
            List<DynamicObject> rows = bill.getDynamicObjectCollection(entry);
            List<Ctx> next = new ArrayList<>();
            for (Ctx c : out) {
                if (rows.isEmpty()) {
                    next.add(c.with(entry, null));
                } else {
                    for (DynamicObject row : rows) {
                        next.add(c.with(entry, row));
                    }
                }
            }
            out = next;
        }
        return out;
    }

    /** A bill with one chosen row per entry used; reads paths for filters and selectors. */
    static final class Ctx implements Function<String, Object> {
        final DynamicObject bill;
        final Map<String, DynamicObject> rows;

        Ctx(DynamicObject bill, Map<String, DynamicObject> rows) {
            this.bill = bill;
            this.rows = rows;
        }

        Ctx with(String entry, DynamicObject row) {
            Map<String, DynamicObject> m = new HashMap<>(rows);
            m.put(entry, row);
            return new Ctx(bill, m);
        }

        @Override
        public Object apply(String path) {
            String head = head(path);
            if (rows.containsKey(head)) {
                DynamicObject row = rows.get(head);
                int dot = path.indexOf('.');
                if (row == null) {
                    return null;
                }
                return dot < 0 ? row.getPkValue() : read(row, path.substring(dot + 1));
            }
            return read(bill, path);
        }

        private static Object read(DynamicObject o, String path) {
            if ("id".equalsIgnoreCase(path)) {
                return o.getPkValue();
            }
            return o.get(path);
        }
    }
}
