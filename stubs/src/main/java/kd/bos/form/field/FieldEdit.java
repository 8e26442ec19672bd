// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

/** The edit control of a field: caption and must-input flag. */
public class FieldEdit extends Control {
    private LocaleString caption;
    private boolean mustInput;

    public FieldEdit(String key) {
        super(key);
    }

    /** The property of the form's data that this field edits. */
    public IDataEntityProperty getProperty() {
        return view.getModel().getProperty(key);
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
