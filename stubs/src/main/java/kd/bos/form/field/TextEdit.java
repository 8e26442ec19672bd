// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.form.field;

import kd.bos.form.control.events.ClickListener;

/** A text field; its button passes clicks to the click listeners. */
public class TextEdit extends FieldEdit {

    public TextEdit(String key) {
        super(key);
    }

    public void addButtonClickListener(ClickListener listener) {
        addClickListener(listener);
    }
}
