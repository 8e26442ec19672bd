// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.form.control.events;

import java.util.EventObject;

/** A click on a row of an entry grid. */
public class RowClickEvent extends EventObject {
    private final int row;

    public RowClickEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

    public int getRow() {
        return row;
    }
}
