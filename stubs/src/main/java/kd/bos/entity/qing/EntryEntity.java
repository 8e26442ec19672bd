// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.entity.qing;

import kd.bos.dataentity.entity.LocaleString;

/** An entity of an analysis data set. */
public class EntryEntity {

    private String key;
    private LocaleString name;
    private String pkFieldName;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getPkFieldName() {
        return pkFieldName;
    }

    public void setPkFieldName(String pkFieldName) {
        this.pkFieldName = pkFieldName;
    }
}
