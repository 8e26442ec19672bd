// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import standin.bank.BankServer;

/**
 * Loads objects from JSON into the store: {"entity": [{"prop": value, ...}, ...], ...}.
 * An object keeps its "id" when it gives one. A reference property (declared "basedata" in the
 * metadata, or given as {"entity": "e", "number"|"id": ..}) takes the referenced object's number
 * (or bill number) or id; an array of objects fills an entry; "yyyy-MM-dd[ HH:mm:ss]" texts are
 * dates; undeclared numbers are decimals, except in names ending in "id" (ids).
 * <p>
 * The key "bank" is no entity: it hands the bank stand-in what it holds before the run,
 * {"products": [{"bankLoginID": .., "productCode": .., ..}], "logins": [{"loginID", "bankName",
 * "bankVersionName"}], "answers": [{"entity": .., "billno": .., "answer": "error|rollback|processing",
 * "errCode": .., "message": ..}]}: products its pull answers, logins its login list answers, and
 * how it answers the next request about a bill.
 */
public final class DataLoader {

    private DataLoader() {
    }

    public static Map<String, List<DynamicObject>> load(Path file) throws IOException {
        return load(Files.readString(file, StandardCharsets.UTF_8));
    }

    public static Map<String, List<DynamicObject>> load(InputStream in) throws IOException {
        return load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Loads and saves the objects; gives them back by entity, in file order. */
    public static Map<String, List<DynamicObject>> load(String json) {
        JSONObject file = JSON.parseObject(json, Feature.OrderedField);
        JSONObject bank = (JSONObject) file.remove("bank");
        Map<String, List<DynamicObject>> loaded = new LinkedHashMap<>();
        Map<String, Map<String, Object>> keys = new HashMap<>();
        List<Object[]> pending = new ArrayList<>();
        for (String entity : file.keySet()) {
            List<DynamicObject> objects = new ArrayList<>();
            JSONArray items = file.getJSONArray(entity);
            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                DynamicObject o = Store.newObject(entity);
                Object id = item.get("id");
                if (id != null) {
                    Store.noteId(id);
                    o.set("id", Kinds.toDecimal(id).longValue());
                } else {
                    o.set("id", Store.newId());
                }
                for (String keyField : new String[]{"number", "billno"}) {
                    if (item.get(keyField) != null) {
                        keys.computeIfAbsent(entity, k -> new HashMap<>()).put(item.getString(keyField), o.getPkValue());
                    }
                }
                objects.add(o);
                pending.add(new Object[]{o, item});
            }
            loaded.computeIfAbsent(entity, k -> new ArrayList<>()).addAll(objects);
        }
        for (Object[] p : pending) {
            fill((DynamicObject) p[0], (JSONObject) p[1], keys);
        }
        for (List<DynamicObject> objects : loaded.values()) {
            Store.save(objects.toArray(new DynamicObject[0]));
        }
        if (bank != null) {
            handToBank(bank);
        }
        return loaded;
    }

    private static void handToBank(JSONObject bank) {
        for (JSONObject product : rows(bank, "products")) {
            BankServer.addProduct(product.getString("bankLoginID"), product);
        }
        for (JSONObject login : rows(bank, "logins")) {
            BankServer.addLogin(login.getString("loginID"), login.getString("bankName"), login.getString("bankVersionName"));
        }
        for (JSONObject answer : rows(bank, "answers")) {
            String entity = answer.getString("entity");
            Object billId = reference(entity, answer.getString("billno"), Map.of());
            String message = answer.getString("message");
            switch (answer.getString("answer")) {
                case "error" -> BankServer.answerError(entity, billId, answer.getString("errCode"), message);
                case "rollback" -> BankServer.answerRollback(entity, billId, message);
                case "processing" -> BankServer.answerStatus(entity, billId, BankServer.PROCESSING, message);
                default -> throw new IllegalArgumentException("no bank answer " + answer.getString("answer"));
            }
        }
    }

    private static List<JSONObject> rows(JSONObject bank, String key) {
        JSONArray array = bank.getJSONArray(key);
        return array == null ? List.of() : array.toJavaList(JSONObject.class);
    }

    private static void fill(DynamicObject o, JSONObject item, Map<String, Map<String, Object>> keys) {
        DynamicObjectType type = o.getDynamicObjectType();
        for (String name : item.keySet()) {
            if ("id".equals(name)) {
                continue;
            }
            Object v = item.get(name);
            DynamicProperty p = type.getProperty(name);
            if (v instanceof JSONArray && (p == null || p instanceof EntryProp)
                    && ((JSONArray) v).stream().allMatch(r -> r instanceof JSONObject)) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(name);
                for (Object r : (JSONArray) v) {
                    DynamicObject row = rows.addNew();
                    JSONObject rowJson = (JSONObject) r;
                    if (rowJson.get("id") != null) {
                        Store.noteId(rowJson.get("id"));
                        row.set("id", Kinds.toDecimal(rowJson.get("id")).longValue());
                    }
                    fill(row, rowJson, keys);
                }
                continue;
            }
            if (v instanceof JSONObject && (p == null || p instanceof BasedataProp)) {
                JSONObject ref = (JSONObject) v;
                String entity = ref.getString("entity");
                if (entity == null && p != null) {
                    entity = ((BasedataProp) p).getBaseEntityId();
                }
                if (p == null) {
                    type.addProperty(Kinds.newProperty(name, Kinds.BASEDATA, entity));
                }
                Object key = ref.get("id") != null ? ref.get("id") : ref.containsKey("number") ? ref.get("number") : ref.get("billno");
                o.set(name, reference(entity, key, keys));
                continue;
            }
            if (p instanceof BasedataProp) {
                o.set(name, reference(((BasedataProp) p).getBaseEntityId(), v, keys));
                continue;
            }
            o.set(name, value(name, p, v));
        }
    }

    private static Object value(String name, DynamicProperty p, Object v) {
        if (v == null) {
            return null;
        }
        String kind = p == null ? null : Kinds.kindOf(p);
        if (kind == null) {
            if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
                return Kinds.toDate(v);
            }
            if (v instanceof Number) {
                return name.toLowerCase(Locale.ROOT).endsWith("id") ? (Object) Kinds.toDecimal(v).longValue()
                        : Kinds.toDecimal(v);
            }
            return v;
        }
        switch (kind) {
            case Kinds.DECIMAL:
                return Kinds.toDecimal(v);
            case Kinds.LONG:
                return Kinds.toDecimal(v).longValue();
            case Kinds.INTEGER:
                return Kinds.toDecimal(v).intValue();
            case Kinds.BOOLEAN:
                return Kinds.toBoolean(v);
            case Kinds.DATE:
                return Kinds.toDate(v);
            case Kinds.TEXT:
                return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
            default:
                return v;
        }
    }

    /** The id of the object of the entity with that number, bill number or id. */
    private static Object reference(String entity, Object key, Map<String, Map<String, Object>> keys) {
        if (key == null || "".equals(key)) {
            return null;
        }
        if (entity == null) {
            throw new IllegalArgumentException("reference " + key + " names no entity");
        }
        Object id = idOf(entity, key, keys.getOrDefault(entity, Map.of()));
        if (id == null) {
            throw new IllegalArgumentException("no " + entity + " with number or id " + key);
        }
        return id;
    }

    /** The id of the stored object of the entity with that number, bill number or id; null if none. */
    public static Object idOf(String entity, Object numberOrId) {
        return idOf(entity, numberOrId, Map.of());
    }

    private static Object idOf(String entity, Object key, Map<String, Object> loading) {
        String text = String.valueOf(key);
        if (loading.containsKey(text)) {
            return loading.get(text);
        }
        for (String field : new String[]{"number", "billno"}) {
            if (Store.type(entity).getProperty(field) != null) {
                List<Object> ids = Query.primaryKeys(entity, new QFilter[]{new QFilter(field, "=", text)}, null, 1);
                if (!ids.isEmpty()) {
                    return ids.get(0);
                }
            }
        }
        if (text.matches("\\d+")) {
            long id = Long.parseLong(text);
            for (Object loadingId : loading.values()) {
                if (Kinds.eq(loadingId, id)) {
                    return id;
                }
            }
            if (Store.exists(entity, id)) {
                return id;
            }
        }
        return null;
    }
}
