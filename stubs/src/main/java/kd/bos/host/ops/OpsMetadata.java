// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.host.ops;

import kd.bos.host.MetadataFiles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The operations and conversion rules of the app, read once from every metadata/operations.json
 * and metadata/conversions.json on the classpath and merged.
 * <pre>
 * operations.json  {"entity": {"opkey": {"type": "save|submit|unsubmit|audit|unaudit|delete|push|other",
 *                    "name": "shown name (optional)", "target": "push target entity (push only)",
 *                    "validators": ["fqcn", ...], "services": ["fqcn", ...]}}}
 * conversions.json [{"source": "entity", "target": "entity", "plugin": "fqcn[,fqcn...] (optional)",
 *                    "mappings": {"targetField": "sourceField"}}]
 * </pre>
 */
public final class OpsMetadata {
    /** The operation types the engine gives an effect of their own. */
    public static final List<String> STANDARD_TYPES = List.of("save", "submit", "unsubmit", "audit", "unaudit", "delete");
    /** The platform's names of the standard operations. */
    private static final Map<String, String> STANDARD_NAMES = Map.of("save", "保存", "submit", "提交", "unsubmit", "撤销",
            "audit", "审核", "unaudit", "反审核", "delete", "删除");

    /** One operation of an entity. */
    public record OperationDef(String entity, String key, String type, String name, String target,
            List<String> validators, List<String> services) {
    }

    /** One conversion rule. */
    public record ConversionRule(String source, String target, String plugin, Map<String, String> mappings) {
    }

    private static Map<String, Map<String, OperationDef>> operations;
    private static List<ConversionRule> conversions;

    private OpsMetadata() {
    }

    /**
     * The operation of the entity by key. An undeclared key that names a standard type is that
     * operation, named as the platform names it, with no validators and services; any other
     * undeclared key gives null.
     */
    public static synchronized OperationDef findOperation(String entity, String key) {
        if (operations == null) {
            operations = readOperations();
        }
        OperationDef def = operations.getOrDefault(entity, Map.of()).get(key);
        if (def == null && STANDARD_TYPES.contains(key)) {
            def = new OperationDef(entity, key, key, STANDARD_NAMES.get(key), null, List.of(), List.of());
        }
        return def;
    }

    /** The rule from source to target entity; null when there is none. */
    public static synchronized ConversionRule findRule(String source, String target) {
        for (ConversionRule rule : rules()) {
            if (rule.source().equals(source) && rule.target().equals(target)) {
                return rule;
            }
        }
        return null;
    }

    /** The rules whose source is the entity, in file order. */
    public static synchronized List<ConversionRule> rulesFrom(String source) {
        List<ConversionRule> found = new ArrayList<>();
        for (ConversionRule rule : rules()) {
            if (rule.source().equals(source)) {
                found.add(rule);
            }
        }
        return found;
    }

    private static List<ConversionRule> rules() {
        if (conversions == null) {
            conversions = readConversions();
        }
        return conversions;
    }

    private static Map<String, Map<String, OperationDef>> readOperations() {
        Map<String, Map<String, OperationDef>> all = new LinkedHashMap<>();
        for (String text : MetadataFiles.texts("operations")) {
            JSONObject root = JSON.parseObject(text);
            for (String entity : root.keySet()) {
                JSONObject ops = root.getJSONObject(entity);
                Map<String, OperationDef> byKey = all.computeIfAbsent(entity, k -> new LinkedHashMap<>());
                for (String key : ops.keySet()) {
                    JSONObject op = ops.getJSONObject(key);
                    String type = op.getString("type") == null ? key : op.getString("type");
                    String name = op.getString("name") == null ? key : op.getString("name");
                    byKey.put(key, new OperationDef(entity, key, type, name, op.getString("target"),
                            strings(op.getJSONArray("validators")), strings(op.getJSONArray("services"))));
                }
            }
        }
        return all;
    }

    private static List<ConversionRule> readConversions() {
        List<ConversionRule> all = new ArrayList<>();
        for (String text : MetadataFiles.texts("conversions")) {
            JSONArray rules = JSON.parseArray(text);
            for (int i = 0; i < rules.size(); i++) {
                JSONObject rule = rules.getJSONObject(i);
                Map<String, String> mappings = new LinkedHashMap<>();
                JSONObject map = rule.getJSONObject("mappings");
                if (map != null) {
                    for (String field : map.keySet()) {
                        mappings.put(field, map.getString(field));
                    }
                }
                all.add(new ConversionRule(rule.getString("source"), rule.getString("target"),
                        rule.getString("plugin"), mappings));
            }
        }
        return all;
    }

    private static List<String> strings(JSONArray array) {
        if (array == null) {
            return List.of();
        }
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            list.add(array.getString(i));
        }
        return Collections.unmodifiableList(list);
    }

    /** Creates an instance of the named class with its no-argument constructor. */
    public static <T> T newInstance(String className, Class<T> kind) {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class<?> cls = Class.forName(className, true, loader == null ? OpsMetadata.class.getClassLoader() : loader);
            return kind.cast(cls.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className + ": " + e, e);
        }
    }
}
