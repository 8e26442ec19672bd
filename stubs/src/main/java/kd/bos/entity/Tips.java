// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** A hover tip of a field: its kind ("text") and content. */
public class Tips {
    private String type;
    private LocaleString content;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public LocaleString getContent() {
        return content;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }
}
