// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

/** An image control that receives uploaded files. */
public class Image extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public Image(String key) {
        super(key);
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** Files uploaded through this control: the upload listeners get their urls. */
    public void fireUpload(Object[] urls) {
        UploadEvent evt = new UploadEvent(this, urls);
        for (UploadListener listener : new ArrayList<>(uploadListeners)) {
            listener.upload(evt);
        }
    }
}
