// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

/** An entry shown as cards; selecting a card focuses its row. */
public class CardEntry extends EntryGrid {

    public CardEntry(String key) {
        super(key);
    }

    public void selectCard(int rowIndex) {
        selectRows(rowIndex);
    }
}
