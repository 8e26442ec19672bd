// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.host.forms;

import kd.bos.host.Metadata;
import kd.bos.host.MetadataFiles;
import kd.bos.host.ops.OpsMetadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * What the forms layer reads from the metadata files on the classpath (merged across modules):
 * forms.json (form id to entity, type and plug-ins; optional "controls": key to control kind,
 * "panels": panel key to the fields laid out in it, "mustInput": the fields the form makes must-input),
 * entities.json (the field and entry layout of an entity, to know which entry a field belongs to,
 * what kind of control edits it and what a basedata field refers to) and operations.json (the
 * type of an operation, to tell the entity's registered operations from form-only ones, and its
 * name).
 */
public final class FormMetadata {

    /** A form as forms.json declares it. */
    public static final class FormDef {
        public final String formId;
        public final String entity;
        public final String type;
        public final List<String> plugins;
        public final Map<String, String> controls;
        /** Panel key to the fields laid out in it (hidden with the panel). */
        public final Map<String, List<String>> panels;
        /** Fields that the form declares must-input, as the form designer does. */
        public final List<String> mustInput;

        FormDef(String formId, String entity, String type, List<String> plugins, Map<String, String> controls,
                Map<String, List<String>> panels, List<String> mustInput) {
            this.formId = formId;
            this.entity = entity;
            this.type = type;
            this.plugins = plugins;
            this.controls = controls;
            this.panels = panels;
            this.mustInput = mustInput;
        }
    }

    /** A field of an entity: its kind (text, decimal, date, basedata, ...), referenced entity, owning entry. */
    public static final class FieldDef {
        public final String name;
        public final String kind;
        public final String refEntity;
        /** Entry the field sits in, or null for a header field. */
        public final String entry;

        FieldDef(String name, String kind, String refEntity, String entry) {
            this.name = name;
            this.kind = kind;
            this.refEntity = refEntity;
            this.entry = entry;
        }
    }

    /** The field and entry layout of one entity. */
    public static final class EntityDef {
        public final String name;
        public final Map<String, FieldDef> fields = new LinkedHashMap<>();
        /** Entry name to its parent entry name ("" for an entry of the header). */
        public final Map<String, String> entries = new LinkedHashMap<>();
        /** Entry name to the rows a new parent row gets in it ("defaultrows" of the entry). */
        public final Map<String, Integer> defaultRows = new LinkedHashMap<>();

        EntityDef(String name) {
            this.name = name;
        }

        /** Parent entry of an entry, or null when the entry sits on the header. */
        public String parentEntry(String entry) {
            String parent = entries.get(entry);
            return parent == null || parent.isEmpty() ? null : parent;
        }
    }

    private static Map<String, FormDef> forms;
    private static Map<String, EntityDef> entities;
    private static Map<String, Map<String, String>> operations;

    private FormMetadata() {
    }

    /** The form's declaration; a form missing from forms.json is a plain form over the entity of the same name. */
    public static synchronized FormDef form(String formId) {
        if (forms == null) {
            forms = loadForms();
        }
        FormDef def = forms.get(formId);
        if (def == null) {
            def = new FormDef(formId, formId, "bill", Collections.emptyList(), Collections.emptyMap(),
                    Collections.emptyMap(), Collections.emptyList());
        }
        return def;
    }

    /** The entity's layout; an entity missing from entities.json has no declared fields. */
    public static synchronized EntityDef entity(String entityName) {
        if (entities == null) {
            entities = loadEntities();
        }
        return entities.computeIfAbsent(entityName, EntityDef::new);
    }

    /** Type of an operation registered for the entity in operations.json, or null when none is. */
    public static synchronized String operationType(String entityName, String opKey) {
        if (operations == null) {
            operations = loadOperations();
        }
        Map<String, String> ops = operations.get(entityName);
        return ops == null ? null : ops.get(opKey);
    }

    private static Map<String, FormDef> loadForms() {
        Map<String, FormDef> result = new LinkedHashMap<>();
        for (JSONObject root : read("forms")) {
            for (String formId : root.keySet()) {
                JSONObject form = root.getJSONObject(formId);
                List<String> plugins = new ArrayList<>();
                JSONArray array = form.getJSONArray("plugins");
                if (array != null) {
                    for (int i = 0; i < array.size(); i++) {
                        plugins.add(array.getString(i));
                    }
                }
                Map<String, String> controls = new LinkedHashMap<>();
                JSONObject ctrl = form.getJSONObject("controls");
                if (ctrl != null) {
                    for (String key : ctrl.keySet()) {
                        controls.put(key, ctrl.getString(key));
                    }
                }
                Map<String, List<String>> panels = new LinkedHashMap<>();
                JSONObject panelDefs = form.getJSONObject("panels");
                if (panelDefs != null) {
                    for (String key : panelDefs.keySet()) {
                        panels.put(key, panelDefs.getJSONArray(key).toJavaList(String.class));
                    }
                }
                String entity = form.getString("entity");
                String type = form.getString("type");
                JSONArray mustInput = form.getJSONArray("mustInput");
                result.put(formId, new FormDef(formId, entity == null ? formId : entity, type == null ? "bill" : type,
                        plugins, controls, panels, mustInput == null ? List.of() : mustInput.toJavaList(String.class)));
            }
        }
        return result;
    }

    private static Map<String, EntityDef> loadEntities() {
        Map<String, EntityDef> result = new LinkedHashMap<>();
        for (String name : Metadata.entityNames()) {
            readShape(result.computeIfAbsent(name, EntityDef::new), Metadata.entity(name), null);
        }
        return result;
    }

    private static void readShape(EntityDef def, JSONObject shape, String entry) {
        JSONObject props = shape.getJSONObject("properties");
        if (props != null) {
            for (String prop : props.keySet()) {
                Object type = props.get(prop);
                String kind;
                String ref = null;
                if (type instanceof JSONObject) {
                    JSONObject obj = (JSONObject) type;
                    kind = obj.getString("type");
                    ref = obj.getString("entity");
                } else {
                    kind = String.valueOf(type);
                }
                def.fields.put(prop, new FieldDef(prop, kind, ref, entry));
            }
        }
        JSONObject ext = shape.getJSONObject("extension");
        if (ext != null && ext.getJSONObject("properties") != null) {
            JSONObject extShape = new JSONObject();
            extShape.put("properties", ext.getJSONObject("properties"));
            readShape(def, extShape, entry);
        }
        JSONObject entries = shape.getJSONObject("entries");
        if (entries != null) {
            for (String sub : entries.keySet()) {
                def.entries.put(sub, entry == null ? "" : entry);
                Integer rows = entries.getJSONObject(sub).getInteger("defaultrows");
                if (rows != null) {
                    def.defaultRows.put(sub, rows);
                }
                readShape(def, entries.getJSONObject(sub), sub);
            }
        }
    }

    /**
     * Name of an operation of the entity (a standard one that operations.json does not declare
     * too), or null when it has none.
     */
    public static String operationName(String entityName, String opKey) {
        OpsMetadata.OperationDef def = OpsMetadata.findOperation(entityName, opKey);
        return def == null ? null : def.name();
    }

    /** Reads the operations' types. */
    private static Map<String, Map<String, String>> loadOperations() {
        Map<String, Map<String, String>> result = new LinkedHashMap<>();
        for (JSONObject root : read("operations")) {
            for (String entity : root.keySet()) {
                JSONObject ops = root.getJSONObject(entity);
                Map<String, String> types = result.computeIfAbsent(entity, k -> new LinkedHashMap<>());
                for (String op : ops.keySet()) {
                    JSONObject def = ops.getJSONObject(op);
                    String type = def == null ? null : def.getString("type");
                    types.put(op, type == null ? op : type);
                }
            }
        }
        return result;
    }

    private static List<JSONObject> read(String kind) {
        List<JSONObject> roots = new ArrayList<>();
        for (String text : MetadataFiles.texts(kind)) {
            roots.add(JSON.parseObject(text));
        }
        return roots;
    }
}
