// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;

/** Helpers for form input: must-input, enabled and visible state, quiet value setting, entry filling. */
public final class TmcViewInputHelper {

    private TmcViewInputHelper() {
    }

    /** Replaces the rows of an entry with one row per map (keys are field names), without change events. */
    public static void batchFillEntity(String entryKey, AbstractFormDataModel model, List<Map<String, Object>> rows) {
        batchFillEntity(entryKey, model, rows, true);
    }

    /** Fills an entry with one row per map; clearEntry false appends to the rows already there. */
    public static void batchFillEntity(String entryKey, AbstractFormDataModel model, List<Map<String, Object>> rows,
                                       boolean clearEntry) {
        if (clearEntry) {
            model.deleteEntryData(entryKey);
        }
        if (rows == null || rows.isEmpty()) {
            return;
        }
        Set<String> fields = new LinkedHashSet<>();
        for (Map<String, Object> row : rows) {
            fields.addAll(row.keySet());
        }
        TableValueSetter setter = new TableValueSetter(fields.toArray(new String[0]));
        for (Map<String, Object> row : rows) {
            List<Object> values = new ArrayList<>();
            for (String field : fields) {
                values.add(row.get(field));
            }
            setter.addRow(values.toArray());
        }
        model.beginInit();
        try {
            model.batchCreateNewEntryRow(entryKey, setter);
        } finally {
            model.endInit();
        }
    }

    /**
     * Whether every named field has a value; with showTip the missing ones are named in a tip.
     */
    public static boolean checkMustInput(IFormView view, IDataModel model, boolean showTip, String... keys) {
        List<String> missing = new ArrayList<>();
        for (String key : keys) {
            if (isEmptyValue(model.getValue(key))) {
                Control control = view.getControl(key);
                String caption = control instanceof FieldEdit && ((FieldEdit) control).getCaption() != null
                        ? ((FieldEdit) control).getCaption().getLocaleValue() : key;
                missing.add(caption);
            }
        }
        if (!missing.isEmpty() && showTip) {
            view.showTipNotification("Please fill in: " + String.join(", ", missing));
        }
        return missing.isEmpty();
    }

    public static void registerMustInput(IFormView view, String... keys) {
        registerMustInput(view, true, keys);
    }

    /** Makes the named fields must-input, or not. */
    public static void registerMustInput(IFormView view, boolean mustInput, String... keys) {
        for (String key : keys) {
            Control control = view.getControl(key);
            if (control instanceof FieldEdit) {
                ((FieldEdit) control).setMustInput(mustInput);
            }
        }
    }

    public static void registerDisableStatus(IFormView view, String[] keys) {
        view.setEnable(Boolean.FALSE, keys);
    }

    public static void registerShowingStatus(IFormView view, String[] keys) {
        view.setVisible(Boolean.TRUE, keys);
    }

    public static void registerVisibleStatus(IFormView view, String[] keys, boolean visible) {
        view.setVisible(visible, keys);
    }

    /** Sets a value without change events and without marking the data changed. */
    public static void setValWithoutDataChanged(IDataModel model, String key, Object value) {
        boolean changed = model.getDataChanged();
        model.beginInit();
        try {
            model.setValue(key, value);
        } finally {
            model.endInit();
        }
        model.setDataChanged(changed);
    }

    public static void setValWithoutDataChanged(IDataModel model, String key, Object value, int rowIndex) {
        boolean changed = model.getDataChanged();
        model.beginInit();
        try {
            model.setValue(key, value, rowIndex);
        } finally {
            model.endInit();
        }
        model.setDataChanged(changed);
    }

    /** Sets a value without raising propertyChanged, and refreshes the field. */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value) {
        model.beginInit();
        try {
            model.setValue(key, value);
        } finally {
            model.endInit();
        }
        view.updateView(key);
    }

    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value, int rowIndex) {
        model.beginInit();
        try {
            model.setValue(key, value, rowIndex);
        } finally {
            model.endInit();
        }
        view.updateView(key, rowIndex);
    }

    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value,
                                               int rowIndex, int parentRowIndex) {
        model.beginInit();
        try {
            model.setValue(key, value, rowIndex, parentRowIndex);
        } finally {
            model.endInit();
        }
        view.updateView(key, rowIndex, parentRowIndex);
    }

    /** Whether a value counts as not filled in (null, blank, zero, empty collection). */
    private static boolean isEmptyValue(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return ((String) value).trim().isEmpty();
        }
        if (value instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) value).signum() == 0;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() == 0;
        }
        if (value instanceof java.util.Collection) {
            return ((java.util.Collection<?>) value).isEmpty();
        }
        return false;
    }
}
