// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

/** The grid of an entry (its key is the entry name): selected rows, row clicks and hyperlinks. */
public class EntryGrid extends Control {
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public EntryGrid(String key) {
        super(key);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** Rows the user has selected in the grid. */
    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** Selects rows; the first one becomes the focused row of the entry. */
    public void selectRows(int... rows) {
        selectRows = rows.clone();
        if (rows.length > 0 && view != null) {
            view.getModel().setEntryCurrentRowIndex(key, rows[0]);
        }
    }

    /** A click on a row: it is focused and selected, then the row click listeners hear of it. */
    public void fireRowClick(int row) {
        selectRows(row);
        RowClickEvent evt = new RowClickEvent(this, row);
        for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
            listener.entryRowClick(evt);
        }
    }

    /** A click on a hyperlink cell of the grid. */
    public void fireHyperLinkClick(String fieldName, int row) {
        if (row >= 0 && view != null) {
            view.getModel().setEntryCurrentRowIndex(key, row);
        }
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener listener : new ArrayList<>(hyperLinkListeners)) {
            listener.hyperLinkClick(evt);
        }
    }
}
