// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.form.control.events;

/** Receives uploads of a control. */
public interface UploadListener {
    default void upload(UploadEvent evt) {
    }
}
