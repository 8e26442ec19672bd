// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Kinds;
import kd.bos.host.ListDataSet;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Flat queries: rows of the selected fields ("a", "a.b", "entry.f", "x as y", "x y"; a reference
 * gives its id), one row per entry row when an entry field is selected.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                String orderBys, int top) {
        List<Map<String, Object>> rows = Query.rows(entityName, selectFields, filters, orderBys, top);
        DynamicObjectType type = new DynamicObjectType(entityName);
        type.setAlias(Store.type(entityName).getAlias());
        for (Query.Selector s : Query.selectors(selectFields)) {
            if (type.getProperty(s.alias) == null) {
                Object sample = null;
                for (Map<String, Object> r : rows) {
                    if (r.get(s.alias) != null) {
                        sample = r.get(s.alias);
                        break;
                    }
                }
                type.addProperty(sample != null ? Kinds.propertyFor(type, s.alias, sample)
                        : Kinds.newProperty(s.alias, Kinds.TEXT, null));
            }
        }
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        for (Map<String, Object> r : rows) {
            DynamicObject o = new DynamicObject(type);
            for (Map.Entry<String, Object> e : r.entrySet()) {
                o.set(e.getKey(), e.getValue());
            }
            out.add(o);
        }
        return out;
    }

    /** The first row, or null when none matches. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    /**
     * algoKey is ignored in this stub, unlike the platform, which passes it on with the query it
     * runs.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys, int top) {
        List<String> fields = new ArrayList<>();
        for (Query.Selector s : Query.selectors(selectFields)) {
            fields.add(s.alias);
        }
        return ListDataSet.of(fields, Query.rows(entityName, selectFields, filters, orderBys, top));
    }

    /** Ids of the matching objects; top <= 0 gives all. */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        return Query.primaryKeys(entityName, filters, orderBys, top);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Query.primaryKeys(entityName, filters, null, 1).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return Store.exists(entityName, pk);
    }
}
