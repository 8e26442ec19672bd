// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.host.forms.FormMetadata;
import kd.bos.list.ListShowParameter;

/**
 * A basedata (F7) field. Clicking it prepares the selection list of the referenced entity, lets
 * the beforeF7Select listeners filter or cancel it, and shows it; when the list closes with a
 * choice (and no plug-in took over the close callback) the chosen object becomes the value.
 */
public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public BasedataEdit(String key) {
        super(key);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!f7Listeners.contains(listener)) {
            f7Listeners.add(listener);
        }
    }

    /** The entity this field refers to. */
    public String getBaseEntityId() {
        IDataModel model = view.getModel();
        FormMetadata.FieldDef def = FormMetadata.entity(model.getDataEntityType().getName()).fields.get(key);
        if (def != null && def.refEntity != null) {
            return def.refEntity;
        }
        IDataEntityProperty prop = model.getProperty(key);
        if (prop instanceof BasedataProp) {
            return ((BasedataProp) prop).getBaseEntityId();
        }
        throw new IllegalStateException("field " + key + " does not say which entity it refers to");
    }

    /** Opens the selection list of the field, as a click on its button does. */
    public void click() {
        IDataModel model = view.getModel();
        ListShowParameter parameter = ShowFormHelper.createShowListForm(getBaseEntityId(), false);
        parameter.setCloseCallBack(new CloseCallBack(this, key));
        int row = -1;
        if (model instanceof AbstractFormDataModel) {
            String entry = ((AbstractFormDataModel) model).entryOf(key);
            row = entry == null ? -1 : model.getEntryCurrentRowIndex(entry);
        }
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, model.getProperty(key), row, parameter);
        for (BeforeF7SelectListener listener : new ArrayList<>(f7Listeners)) {
            listener.beforeF7Select(evt);
        }
        if (!evt.isCancel()) {
            view.showForm(parameter);
        }
    }

    /** The selection list closed: the first chosen row (or the returned id or object) becomes the value. */
    public void afterF7Closed(Object returnData) {
        Object value = returnData;
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
            if (rows.isEmpty()) {
                return;
            }
            value = rows.get(0).getPrimaryKeyValue();
        }
        if (value != null) {
            view.getModel().setValue(key, value);
        }
    }
}
