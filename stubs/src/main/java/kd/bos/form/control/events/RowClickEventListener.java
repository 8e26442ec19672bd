// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.form.control.events;

/** Receives row clicks of an entry grid. */
public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }
}
