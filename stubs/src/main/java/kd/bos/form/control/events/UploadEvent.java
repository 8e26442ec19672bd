// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.form.control.events;

import java.util.EventObject;

/** Files uploaded through a control, given by their urls. */
public class UploadEvent extends EventObject {
    private final Object[] urls;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    public Object[] getUrls() {
        return urls;
    }
}
