// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

/** A combo field; once a plug-in sets its items, only their values can be chosen. */
public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems;

    public ComboEdit(String key) {
        super(key);
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems == null ? null : new ArrayList<>(comboItems);
    }

    /** Whether the value is one of the items set (any value when no items were set). */
    public boolean accepts(Object value) {
        if (comboItems == null || value == null) {
            return true;
        }
        for (ComboItem item : comboItems) {
            if (value.toString().equals(item.getValue())) {
                return true;
            }
        }
        return false;
    }
}
