// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.entity.qing;

import kd.bos.dataentity.entity.LocaleString;

/** A column of an analysis data set. */
public class Field {

    private String key;
    private String entity;
    private LocaleString name;
    private int fieldType;
    private boolean hide;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public int getFieldType() {
        return fieldType;
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }
}
