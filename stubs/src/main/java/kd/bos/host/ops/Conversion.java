// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.host.ops;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.host.Expr;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Converts source bills into new target bills by a rule of metadata/conversions.json: a new
 * target object per source, the same-named fields copied (entries row by row; an empty one leaves
 * the target's default), then the rule's
 * mappings ("targetField": "sourceField"; a dotted name reads through references and entries,
 * and "entry.field" on the target writes the entry's first row; an empty source field leaves the
 * target field empty; a 'quoted' text is a fixed value; any other text is a formula over the
 * source's fields, such as "case when .. then .. else .. end"), sourcebillid and
 * sourcebilltype filled when the target has them, then the rule's plug-in events. The targets
 * come back unsaved; each remembers its source, and the link is recorded when the engine saves
 * it.
 */
public final class Conversion {
    /** Fields a new target never takes from its source. */
    private static final Set<String> NOT_COPIED = Set.of("id", "billno", "billstatus", "auditor", "auditdate",
            "creator", "createtime", "modifier", "modifytime", "sourcebillid", "sourcebilltype");

    private record Source(String entity, Object id) {
    }

    private static final Map<DynamicObject, Source> PENDING = new IdentityHashMap<>();

    private Conversion() {
    }

    /** Builds one unsaved target bill per source bill. */
    public static List<DynamicObject> convert(String sourceEntity, String targetEntity, List<DynamicObject> sources,
            OperateOption option) {
        OpsMetadata.ConversionRule rule = OpsMetadata.findRule(sourceEntity, targetEntity);
        if (rule == null) {
            throw new KDBizException(String.format("没有从 %s 到 %s 的转换规则。", sourceEntity, targetEntity));
        }
        MainEntityType srcType = MetadataServiceHelper.getDataEntityType(sourceEntity);
        MainEntityType tgtType = MetadataServiceHelper.getDataEntityType(targetEntity);
        OperateOption opt = option == null ? OperateOption.create() : option;
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        AfterBuildQueryParemeterEventArgs queryArgs = new AfterBuildQueryParemeterEventArgs();
        // "plugin" may name several plug-ins, comma-separated, fired in that order
        for (String className : rule.plugin() == null ? new String[0] : rule.plugin().split(",")) {
            if (className.isBlank()) {
                continue;
            }
            AbstractConvertPlugIn plugin = OpsMetadata.newInstance(className.trim(), AbstractConvertPlugIn.class);
            plugin.initialize(srcType, tgtType, opt);
            plugin.afterBuildQueryParemeter(queryArgs);
            plugins.add(plugin);
        }

        ExtendedDataEntitySet targetSet = new ExtendedDataEntitySet();
        List<DynamicObject> targets = new ArrayList<>();
        Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
        for (int i = 0; i < sources.size(); i++) {
            DynamicObject source = sources.get(i);
            if (i == 0) {
                List<String> fields = new ArrayList<>();
                fields.add("id");
                for (String sourceField : rule.mappings().values()) {
                    if (Expr.isName(sourceField)) {
                        fields.add(sourceField.split("\\.")[0]);
                    }
                }
                fields.addAll(queryArgs.getSrcFields());
                for (String field : fields) {
                    DynamicProperty property = source.getDynamicObjectType().getProperty(field);
                    fldProperties.putIfAbsent(field, property != null ? property : new DynamicProperty(field));
                }
            }
            DynamicObject target = new DynamicObject(tgtType);
            copySameNamed(source, target, true);
            for (Map.Entry<String, String> mapping : rule.mappings().entrySet()) {
                write(target, mapping.getKey(), read(source, mapping.getValue()));
            }
            if (OperationEngine.has(target, "sourcebillid") && !rule.mappings().containsKey("sourcebillid")) {
                target.set("sourcebillid", source.getPkValue());
            }
            if (OperationEngine.has(target, "sourcebilltype") && !rule.mappings().containsKey("sourcebilltype")) {
                target.set("sourcebilltype", sourceEntity);
            }
            ExtendedDataEntity ext = new ExtendedDataEntity(target, i);
            ext.setValue("ConvertSource", List.of(source));
            targetSet.add(targetEntity, ext);
            targets.add(target);
            synchronized (PENDING) {
                PENDING.put(target, new Source(sourceEntity, source.getPkValue()));
            }
        }
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.afterFieldMapping(new AfterFieldMappingEventArgs(targetSet, fldProperties));
        }
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.afterConvert(new AfterConvertEventArgs(targetSet, fldProperties));
        }
        return targets;
    }

    /**
     * Converts the bills and saves the new bills through the target's save operation; fails with
     * the save's messages when a target cannot be saved.
     */
    public static DynamicObject[] pushAndSave(String sourceEntity, String targetEntity, DynamicObject[] sources,
            OperateOption option) {
        List<DynamicObject> targets = convert(sourceEntity, targetEntity, List.of(sources), option);
        DynamicObject[] array = targets.toArray(new DynamicObject[0]);
        OperationResult saved = OperationEngine.execute("save", targetEntity, array, option, true);
        if (!saved.isSuccess()) {
            throw new KDBizException(Messages.join(saved));
        }
        return array;
    }

    /** Records the link of a converted bill once it has been saved and has its id. */
    public static void recordPendingLinks(DynamicObject target) {
        Source source;
        synchronized (PENDING) {
            source = PENDING.remove(target);
        }
        if (source != null && !OperationEngine.isEmptyPk(target.getPkValue())) {
            LinkStore.add(source.entity(), source.id(), target.getDataEntityType().getName(), target.getPkValue());
        }
    }

    private static void copySameNamed(DynamicObject source, DynamicObject target, boolean header) {
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            if ((header ? NOT_COPIED.contains(name) : "id".equals(name)) || !OperationEngine.has(target, name)) {
                continue;
            }
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection rows) {
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
                for (DynamicObject row : rows) {
                    copySameNamed(row, targetRows.addNew(), false);
                }
            } else if (value != null) {
                target.set(name, value);
            }
        }
    }

    /** Reads a field; a dotted path goes through references and takes an entry's first row. */
    private static Object read(DynamicObject source, String path) {
        if (path.isEmpty()) {
            return null;
        }
        if (path.length() > 1 && path.startsWith("'") && path.endsWith("'")) {
            // a quoted text is a fixed value of the rule
            return path.substring(1, path.length() - 1);
        }
        if (!Expr.isName(path)) {
            return Expr.parse(path).eval(name -> read(source, name));
        }
        Object current = source;
        for (String part : path.split("\\.")) {
            if (current instanceof DynamicObjectCollection rows) {
                current = rows.isEmpty() ? null : rows.get(0);
            }
            if (!(current instanceof DynamicObject object)) {
                return null;
            }
            current = "id".equals(part) ? object.getPkValue() : object.get(part);
        }
        return current;
    }

    /** Writes a field; "entry.field" writes the entry's first row, adding it when there is none. */
    private static void write(DynamicObject target, String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            target.set(path, value);
            return;
        }
        DynamicObjectCollection rows = target.getDynamicObjectCollection(path.substring(0, dot));
        DynamicObject row = rows.isEmpty() ? rows.addNew() : rows.get(0);
        write(row, path.substring(dot + 1), value);
    }
}
