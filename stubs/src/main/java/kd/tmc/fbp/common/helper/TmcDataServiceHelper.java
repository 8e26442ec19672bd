// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DynamicObjectUtil;

/**
 * Loading, checking and saving of data objects through the platform's data services. A single
 * load gives null when nothing matches; loads by filter find the matching ids first and then load
 * each object, keeping the id order; loads by ids leave out ids with no object.
 */
public final class TmcDataServiceHelper {

    private TmcDataServiceHelper() {
    }

    // ---- single object by id ----

    public static DynamicObject loadSingle(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingle(pk, MetadataServiceHelper.getDataEntityType(entity));
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return BusinessDataServiceHelper.loadSingle(pk, entity, fields);
    }

    public static DynamicObject loadSingle(Object pk, MainEntityType type) {
        return BusinessDataServiceHelper.loadSingle(pk, type);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
        return loadSingle(pk, entity, fields);
    }

    public static DynamicObject loadSingleFromCache(Object pk, MainEntityType type) {
        return loadSingle(pk, type);
    }

    // ---- single object by filter ----

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entity, filters, "", 1);
        return ids.isEmpty() ? null : loadSingle(ids.get(0), entity, fields);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entity, filters, "", 1);
        return ids.isEmpty() ? null : loadSingle(ids.get(0), entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, fields, filters);
    }

    // ---- several objects ----

    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        List<DynamicObject> list = new ArrayList<>(pks.length);
        for (Object pk : pks) {
            DynamicObject object = loadSingle(pk, type);
            if (object != null) {
                list.add(object);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, "", -1);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return load(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entity, filters, orderBy == null ? "" : orderBy, top);
        DynamicObject[] objects = new DynamicObject[ids.size()];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = loadSingle(ids.get(i), entity, fields);
        }
        return objects;
    }

    /** Objects by id, keyed by id in the order given; ids with no object are left out. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject object : load(pks, MetadataServiceHelper.getDataEntityType(entity))) {
            map.put(object.getPkValue(), object);
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entity, filters, "", -1);
        return loadFromCache(ids.toArray(), entity);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject object : load(entity, fields, filters)) {
            map.put(object.getPkValue(), object);
        }
        return map;
    }

    // ---- checks, saving and SQL ----

    public static boolean exists(Object pk, String entity) {
        return pk != null && QueryServiceHelper.exists(entity, pk);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return QueryServiceHelper.exists(entity, filters);
    }

    public static void save(DynamicObject[] objects) {
        SaveServiceHelper.save(objects);
    }

    /** Runs one parameterised SQL statement. */
    public static void execute(DBRoute route, String sql, Object[] params) {
        DB.execute(route, sql, params);
    }

    /** A new, empty object of the entity. */
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(MetadataServiceHelper.getDataEntityType(entity));
    }

    /** A copy of the object, entries included, without ids, so that saving it makes a new object. */
    public static DynamicObject clone(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        DynamicObjectUtil.copy(source, copy, "id");
        return copy;
    }

    /**
     * Fills the object's multi-select reference property with the given objects, one row each
     * holding the object under "fbasedataid", and returns the collection.
     */
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject bill, String prop, DynamicObject[] values) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(prop);
        rows.clear();
        for (DynamicObject value : values) {
            rows.addNew().set("fbasedataid", value);
        }
        return rows;
    }
}
