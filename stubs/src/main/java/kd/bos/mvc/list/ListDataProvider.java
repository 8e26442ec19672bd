// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Gives a list its rows: the stored bills of the list's entity that pass the list's filters,
 * ordered by id, one row per bill holding the list fields (and always "id"). Plug-ins may
 * replace it with a subclass that changes the rows it gives.
 */
public class ListDataProvider {

    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();
    private List<ListField> listFields = new ArrayList<>();

    /** Set by the list before it asks for data: the entity whose bills are listed. */
    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }


    /** Set by the list before it asks for data: the filters every row must pass. */
    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = new ArrayList<>(qFilters);
    }


    public void setListFields(List<ListField> listFields) {
        this.listFields = listFields;
    }


    /** The rows from index start (0 is the first), at most limit of them (limit <= 0: all). */
    public DynamicObjectCollection getData(int start, int limit) {
        if (entityId == null) {
            throw new IllegalStateException("the list has no entity to read");
        }
        int top = limit <= 0 || (long) start + limit > Integer.MAX_VALUE ? -1 : start + limit;
        DynamicObjectCollection rows = QueryServiceHelper.query(entityId, String.join(",", selectFields()),
                qFilters.toArray(new QFilter[0]), "id", top);
        for (int i = 0; i < start && !rows.isEmpty(); i++) {
            rows.remove(0);
        }
        return rows;
    }

    /** "id" and the list fields that are paths through the entity's header properties. */
    private List<String> selectFields() {
        DynamicObjectType type = MetadataServiceHelper.getDataEntityType(entityId);
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        for (ListField field : listFields) {
            String name = field.getFieldName();
            if (name == null || name.isEmpty()) {
                continue;
            }
            String root = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
            IDataEntityProperty prop = type.getProperties().get(root);
            if (prop != null && !(prop instanceof EntryProp)) {
                fields.add(name);
            }
        }
        return new ArrayList<>(fields);
    }
}
