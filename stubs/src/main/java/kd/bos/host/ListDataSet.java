// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.host;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/** A data set held in memory: field names and rows of values. Iterating does not use it up. */
public class ListDataSet implements DataSet {
    private final List<String> fields;
    private final Map<String, Integer> index = new HashMap<>();
    private final List<Object[]> rows;

    public ListDataSet(List<String> fields, List<Object[]> rows) {
        this.fields = new ArrayList<>(fields);
        for (int i = 0; i < this.fields.size(); i++) {
            index.putIfAbsent(this.fields.get(i).toLowerCase(Locale.ROOT), i);
        }
        this.rows = new ArrayList<>(rows);
    }

    /** A data set of query rows (maps of field to value, all with the same keys). */
    public static ListDataSet of(List<String> fields, List<Map<String, Object>> maps) {
        List<Object[]> rows = new ArrayList<>();
        for (Map<String, Object> m : maps) {
            Object[] r = new Object[fields.size()];
            for (int i = 0; i < r.length; i++) {
                r[i] = m.get(fields.get(i));
            }
            rows.add(r);
        }
        return new ListDataSet(fields, rows);
    }

    /** A data set of what a SQL result set holds (field names in lower case). */
    public static ListDataSet of(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        List<String> fields = new ArrayList<>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            fields.add(md.getColumnLabel(i).toLowerCase(Locale.ROOT));
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] r = new Object[fields.size()];
            for (int i = 0; i < r.length; i++) {
                Object v = Store.readValue(rs.getObject(i + 1));
                r[i] = v instanceof BigDecimal ? Store.normalize((BigDecimal) v) : v;
            }
            rows.add(r);
        }
        return new ListDataSet(fields, rows);
    }

    public List<String> fields() {
        return new ArrayList<>(fields);
    }

    private Object value(Object[] row, String field) {
        Integer i = index.get(field.toLowerCase(Locale.ROOT));
        return i == null ? null : row[i];
    }

    private Function<String, Object> names(Object[] row) {
        return name -> value(row, name);
    }

    @Override
    public Iterator<Row> iterator() {
        Iterator<Object[]> it = new ArrayList<>(rows).iterator();
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return new ListRow(it.next());
            }
        };
    }

    @Override
    public DataSet copy() {
        List<Object[]> copy = new ArrayList<>();
        for (Object[] r : rows) {
            copy.add(r.clone());
        }
        return new ListDataSet(fields, copy);
    }

    @Override
    public DataSet distinct() {
        Set<List<Object>> seen = new HashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            List<Object> key = new ArrayList<>();
            for (Object v : r) {
                key.add(v instanceof BigDecimal ? Store.normalize((BigDecimal) v) : v);
            }
            if (seen.add(key)) {
                out.add(r);
            }
        }
        return new ListDataSet(fields, out);
    }

    @Override
    public DataSet addField(String expression, String alias) {
        Expr.Node node = Expr.parse(expression);
        List<String> f = new ArrayList<>(fields);
        f.add(alias);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            Object[] n = Arrays.copyOf(r, r.length + 1);
            n[r.length] = node.eval(names(r));
            out.add(n);
        }
        return new ListDataSet(f, out);
    }

    @Override
    public DataSet filter(String condition) {
        Expr.Node node = Expr.parse(condition);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (Expr.truth(node.eval(names(r)))) {
                out.add(r);
            }
        }
        return new ListDataSet(fields, out);
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return new Join(this, toList(right));
    }

    @Override
    public GroupbyDataSet groupBy(String[] groupFields) {
        return new Groupby(this, groupFields);
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public int count(String field, boolean distinct) {
        Set<Object> seen = new HashSet<>();
        int n = 0;
        for (Object[] r : rows) {
            Object v = value(r, field);
            if (v != null && (!distinct || seen.add(v))) {
                n++;
            }
        }
        return n;
    }

    @Override
    public RowMeta getRowMeta() {
        return () -> fields.toArray(new String[0]);
    }

    private static ListDataSet toList(DataSet ds) {
        if (ds instanceof ListDataSet) {
            return (ListDataSet) ds;
        }
        List<String> f = Arrays.asList(ds.getRowMeta().getFieldNames());
        List<Object[]> rows = new ArrayList<>();
        for (Row row : ds) {
            Object[] r = new Object[f.size()];
            for (int i = 0; i < r.length; i++) {
                r[i] = row.get(f.get(i));
            }
            rows.add(r);
        }
        return new ListDataSet(f, rows);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(fields.toString());
        for (Object[] r : rows) {
            sb.append('\n').append(Arrays.toString(r));
        }
        return sb.toString();
    }

    /** A row of this data set. */
    private final class ListRow implements Row {
        private final Object[] values;

        ListRow(Object[] values) {
            this.values = values;
        }

        @Override
        public Object get(String field) {
            return value(values, field);
        }

        @Override
        public String getString(String field) {
            Object v = get(field);
            return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
        }

        @Override
        public Long getLong(String field) {
            BigDecimal d = Kinds.toDecimal(Kinds.plain(get(field)));
            return d == null ? null : d.longValue();
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            return Kinds.toDecimal(Kinds.plain(get(field)));
        }

        @Override
        public Date getDate(String field) {
            return Kinds.toDate(get(field));
        }

        @Override
        public String toString() {
            return Arrays.toString(values);
        }
    }

    /** A left join: every left row, with the matching right rows (or none). */
    private static final class Join implements JoinDataSet {
        private final ListDataSet left;
        private final ListDataSet right;
        private final List<String[]> keys = new ArrayList<>();
        private final List<String> selected = new ArrayList<>();

        Join(ListDataSet left, ListDataSet right) {
            this.left = left;
            this.right = right;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            keys.add(new String[]{leftField, rightField});
            return this;
        }

        @Override
        public JoinDataSet select(String[] fields) {
            selected.addAll(Arrays.asList(fields));
            return this;
        }

        @Override
        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            selected.addAll(Arrays.asList(leftFields));
            selected.addAll(Arrays.asList(rightFields));
            return this;
        }

        @Override
        public DataSet finish() {
            List<String> chosen = new ArrayList<>(selected);
            if (chosen.isEmpty()) {
                chosen.addAll(left.fields);
                chosen.addAll(right.fields);
            }
            List<Query.Selector> sels = new ArrayList<>();
            for (String s : chosen) {
                sels.addAll(Query.selectors(s));
            }
            List<String> outFields = new ArrayList<>();
            for (Query.Selector s : sels) {
                outFields.add(s.alias);
            }
            List<Object[]> out = new ArrayList<>();
            for (Object[] l : left.rows) {
                List<Object[]> matches = new ArrayList<>();
                for (Object[] r : right.rows) {
                    boolean ok = true;
                    for (String[] k : keys) {
                        Object a = left.value(l, k[0]);
                        Object b = right.value(r, k[1]);
                        ok &= a != null && b != null && Kinds.eq(a, b);
                    }
                    if (ok) {
                        matches.add(r);
                    }
                }
                if (matches.isEmpty()) {
                    matches.add(null);
                }
                for (Object[] r : matches) {
                    Function<String, Object> names = name -> {
                        String key = name.toLowerCase(Locale.ROOT);
                        if (left.index.containsKey(key)) {
                            return left.value(l, name);
                        }
                        return r == null ? null : right.value(r, name);
                    };
                    Object[] row = new Object[sels.size()];
                    for (int i = 0; i < row.length; i++) {
                        Query.Selector s = sels.get(i);
                        row[i] = s.node == null ? names.apply(s.text) : s.node.eval(names);
                    }
                    out.add(row);
                }
            }
            return new ListDataSet(outFields, out);
        }
    }

    /** A grouping by fields with sums of other fields. */
    private static final class Groupby implements GroupbyDataSet {
        private final ListDataSet source;
        private final String[] groupFields;
        private final List<String> sums = new ArrayList<>();

        Groupby(ListDataSet source, String[] groupFields) {
            this.source = source;
            this.groupFields = groupFields;
        }

        @Override
        public GroupbyDataSet sum(String field) {
            sums.add(field);
            return this;
        }

        @Override
        public DataSet finish() {
            Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
            for (Object[] r : source.rows) {
                List<Object> key = new ArrayList<>();
                for (String g : groupFields) {
                    key.add(source.value(r, g));
                }
                Object[] acc = groups.computeIfAbsent(key, k -> {
                    Object[] a = new Object[groupFields.length + sums.size()];
                    for (int i = 0; i < groupFields.length; i++) {
                        a[i] = k.get(i);
                    }
                    return a;
                });
                for (int i = 0; i < sums.size(); i++) {
                    BigDecimal v = Kinds.toDecimal(source.value(r, sums.get(i)));
                    int at = groupFields.length + i;
                    acc[at] = v == null ? (acc[at] == null ? BigDecimal.ZERO : acc[at]) : (acc[at] == null ? v : ((BigDecimal) acc[at]).add(v));
                }
            }
            List<String> f = new ArrayList<>(Arrays.asList(groupFields));
            f.addAll(sums);
            return new ListDataSet(f, new ArrayList<>(groups.values()));
        }
    }
}
