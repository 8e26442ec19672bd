// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A field a list reads for its rows: key, list field key, field name (query path) and property. */
public class ListField {

    private String key;
    private String listFieldKey;
    private String fieldName;
    private IDataEntityProperty fieldProp;

    public ListField() {
    }

    public ListField(String fieldName) {
        this.key = fieldName;
        this.listFieldKey = fieldName;
        this.fieldName = fieldName;
    }


    public void setKey(String key) {
        this.key = key;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }


    public void setFieldProp(IDataEntityProperty fieldProp) {
        this.fieldProp = fieldProp;
    }
}
