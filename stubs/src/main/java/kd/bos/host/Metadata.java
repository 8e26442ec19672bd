// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * Reader of metadata/entities.json, merged across every copy on the classpath:
 * {"entity": {"alias": "t_x", "properties": {"p": "text|decimal|integer|long|boolean|date|combo"
 * or {"type": "basedata", "entity": "e"}}, "entries": {"entry": {"properties": {..},
 * "entries": {..}}}}}; an entry may name its table with "alias" (default: the owner's table + "_" +
 * the entry name).
 * A basedata property may name its column ({"type": "basedata", "entity": "e",
 * "column": "fx"}; default f + name + id), and any property may give the value a new object starts
 * with ({"type": "combo", "default": "0"}; a date {"type": "date", "default": "today"});
 * "extension": {"alias": "t_x_e", "properties": {..}} puts those properties in an extension table
 * of the entity (one row per object, by fid);
 * "codeRule": false says the entity's save gives new bills no number of its own; "writeBack":
 * {"sourceEntity": "fqcn"} on the pay bill names the write-back of each source type (see
 * {@link kd.bos.host.ops.PayBillWriteBackCall}). Later copies add
 * to (or override) what earlier ones declared.
 */
public final class Metadata {
    private static Map<String, JSONObject> entities;

    private Metadata() {
    }

    /** The declaration of an entity, or null when no file declares it. */
    public static synchronized JSONObject entity(String name) {
        return all().get(name);
    }

    /** Names of all declared entities. */
    public static synchronized List<String> entityNames() {
        return new ArrayList<>(all().keySet());
    }

    /** The table of an entity: its declared alias, else t_ + its name. */
    public static String alias(String entity) {
        JSONObject decl = entity(entity);
        String alias = decl != null ? decl.getString("alias") : null;
        return alias != null && !alias.isEmpty() ? alias : "t_" + entity;
    }

    /** Reads the files again (e.g. after the classpath changed). */
    public static synchronized void reload() {
        entities = null;
    }

    private static Map<String, JSONObject> all() {
        if (entities == null) {
            Map<String, JSONObject> merged = new LinkedHashMap<>();
            for (String text : MetadataFiles.texts("entities")) {
                JSONObject file = JSON.parseObject(text, Feature.OrderedField);
                for (String name : file.keySet()) {
                    merged.merge(name, file.getJSONObject(name), Metadata::merge);
                }
            }
            entities = merged;
        }
        return entities;
    }

    private static JSONObject merge(JSONObject a, JSONObject b) {
        JSONObject out = new JSONObject(true);
        out.putAll(a);
        for (Map.Entry<String, Object> e : b.entrySet()) {
            Object old = out.get(e.getKey());
            if (old instanceof JSONObject && e.getValue() instanceof JSONObject) {
                out.put(e.getKey(), merge((JSONObject) old, (JSONObject) e.getValue()));
            } else {
                out.put(e.getKey(), e.getValue());
            }
        }
        return out;
    }
}
