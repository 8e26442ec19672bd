// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.host.Kinds;

/**
 * A filter on an entity's properties: "property operator value" (=, !=, <>, >, >=, <, <=, in,
 * not in, like, is null, is not null), with further filters joined by and/or. and/or change this
 * filter and return it; the joined filters are read left to right.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("and", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("or", filter));
        return this;
    }

    /** A deep copy: joining to the copy leaves this filter as it is. */
    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        for (QFilterNest n : nests) {
            c.nests.add(new QFilterNest(n.getOp(), n.getFilter().copy()));
        }
        return c;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The filter as text. */
    public String toSerializedString() {
        return toString();
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The filters joined to this one, in order. */
    public List<QFilterNest> getNests() {
        return Collections.unmodifiableList(nests);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (value != null || !cp.toLowerCase().contains("null")) {
            List<Object> values = Kinds.toList(value);
            sb.append(' ').append(value != null && (value instanceof Iterable || value.getClass().isArray())
                    ? values.toString() : String.valueOf(Kinds.plain(value)));
        }
        for (QFilterNest n : nests) {
            sb.insert(0, '(').append(") ").append(n.getOp()).append(" (").append(n.getFilter()).append(')');
        }
        return sb.toString();
    }

    /** A filter joined to another one by "and" or "or". */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
