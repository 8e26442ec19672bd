// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.servicehelper.util;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Kinds;

/**
 * Objects to JSON text and back: values by property, references as their ids, entries as arrays
 * of rows, dates as {"date": millis}.
 */
public class DynamicObjectSerializeUtil {

    public static String serialize(Object[] dataEntities, DynamicObjectType type) {
        JSONArray out = new JSONArray();
        for (Object o : dataEntities) {
            out.add(write((DynamicObject) o));
        }
        return out.toJSONString();
    }

    public static Object[] deserialize(String text, DynamicObjectType type) {
        JSONArray in = JSON.parseArray(text);
        Object[] out = new Object[in.size()];
        for (int i = 0; i < out.length; i++) {
            DynamicObject o = new DynamicObject(type);
            read(o, in.getJSONObject(i));
            out[i] = o;
        }
        return out;
    }

    private static JSONObject write(DynamicObject o) {
        JSONObject json = new JSONObject(true);
        for (Map.Entry<String, Object> e : o.getDataStorage().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(write(row));
                }
                json.put(e.getKey(), rows);
            } else if (v instanceof DynamicObject) {
                json.put(e.getKey(), ((DynamicObject) v).getPkValue());
            } else if (v instanceof Date) {
                JSONObject d = new JSONObject();
                d.put("date", ((Date) v).getTime());
                json.put(e.getKey(), d);
            } else if (v instanceof BigDecimal) {
                json.put(e.getKey(), ((BigDecimal) v).toPlainString());
            } else {
                json.put(e.getKey(), v);
            }
        }
        return json;
    }

    private static void read(DynamicObject o, JSONObject json) {
        DynamicObjectType type = o.getDynamicObjectType();
        for (String name : json.keySet()) {
            Object v = json.get(name);
            DynamicProperty p = type.getProperty(name);
            if (v instanceof JSONArray) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(name);
                for (Object r : (JSONArray) v) {
                    read(rows.addNew(), (JSONObject) r);
                }
                continue;
            }
            if (v instanceof JSONObject && ((JSONObject) v).containsKey("date")) {
                o.set(name, new Date(((JSONObject) v).getLongValue("date")));
                continue;
            }
            String kind = p == null || p instanceof EntryProp ? null : Kinds.kindOf(p);
            if (v != null && kind != null) {
                switch (kind) {
                    case Kinds.DECIMAL:
                        v = Kinds.toDecimal(v);
                        break;
                    case Kinds.LONG:
                        v = Kinds.toDecimal(v).longValue();
                        break;
                    case Kinds.INTEGER:
                        v = Kinds.toDecimal(v).intValue();
                        break;
                    case Kinds.BOOLEAN:
                        v = Kinds.toBoolean(v);
                        break;
                    case Kinds.BASEDATA:
                        v = Kinds.toDecimal(v).longValue();
                        break;
                    default:
                        break;
                }
            }
            o.set(name, v);
        }
    }
}
