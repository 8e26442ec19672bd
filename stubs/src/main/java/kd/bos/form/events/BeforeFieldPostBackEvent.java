// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.form.events;

import java.util.EventObject;

/** The user entered a value in a field (the source control); plug-ins may refuse it. */
public class BeforeFieldPostBackEvent extends EventObject {
    private final String key;
    private final Object value;
    private boolean cancel;

    public BeforeFieldPostBackEvent(Object source, String key, Object value) {
        super(source);
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
