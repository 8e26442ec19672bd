// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.host.forms;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * The start's way into forms: open a form (new, or over a stored bill) and get its view, which
 * is then driven with setValue, click, invokeOperation, answerConfirm, closeShownForm ... and read
 * with getMessages, getShownForms, getModel. Views of form types other than bill and form (a list)
 * come from a factory registered for that type.
 */
public final class Forms {
    private static final Map<String, BiFunction<FormShowParameter, IFormView, HostFormView>> FACTORIES = new HashMap<>();

    static {
        // the lists register their factory when loaded; a list may be shown before any was opened
        try {
            Class.forName("kd.bos.host.lists.Lists");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private Forms() {
    }

    /** Lets another part of the host make the views of a form type (e.g. "list"). */
    public static synchronized void registerViewFactory(String type, BiFunction<FormShowParameter, IFormView, HostFormView> factory) {
        FACTORIES.put(type, factory);
    }

    /**
     * Opens a form: a new object when billNoOrId is null, else the stored bill with that bill number
     * (or number), or that id.
     */
    public static HostFormView open(String formId, String billNoOrId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        if (billNoOrId == null || billNoOrId.isEmpty()) {
            parameter.setStatus(OperationStatus.ADDNEW);
        } else {
            parameter.setPkId(findBill(FormMetadata.form(formId).entity, billNoOrId));
            parameter.setStatus(OperationStatus.EDIT);
        }
        return open(parameter, null);
    }

    /** Opens a form as asked by a show parameter, optionally as shown by a parent view. */
    @SuppressWarnings("unchecked")
    public static HostFormView open(FormShowParameter parameter, IFormView parentView) {
        FormMetadata.FormDef def = FormMetadata.form(parameter.getFormId());
        // the platform hands a form its custom parameters through JSON: a map arrives as a JSON object
        // (a date in it as "yyyy-MM-dd" text, a set as a JSON array)
        parameter.getCustomParams().replaceAll((key, value) -> value instanceof Map && !(value instanceof JSONObject)
                ? JSON.parseObject(JSON.toJSONStringWithDateFormat(value, "yyyy-MM-dd")) : value);
        BiFunction<FormShowParameter, IFormView, HostFormView> factory;
        synchronized (Forms.class) {
            // a list asked for by a list show parameter (e.g. ShowFormHelper.createShowListForm of a bill form),
            // or by a report parameter over a bill form (a chart's linkage lists the linked bills)
            boolean list = parameter instanceof kd.bos.list.ListShowParameter
                    || parameter instanceof ReportShowParameter && "bill".equals(def.type);
            factory = FACTORIES.get(list ? "list" : def.type);
        }
        HostFormView view;
        if (factory != null) {
            view = factory.apply(parameter, parentView);
        } else if ("bill".equals(def.type)) {
            view = new BillView(parameter, parentView);
        } else if ("form".equals(def.type)) {
            view = new HostFormView(parameter, parentView);
        } else {
            throw new IllegalArgumentException("no view for form " + parameter.getFormId() + " of type " + def.type);
        }
        view.open();
        return view;
    }

    /** Id of the stored object of the entity with this bill number, number or id. */
    public static Object findBill(String entity, String billNoOrId) {
        for (String field : new String[]{"billno", "number"}) {
            try {
                DynamicObject found = TmcDataServiceHelper.loadSingle(entity, "id",
                        new QFilter[]{new QFilter(field, "=", billNoOrId)});
                if (found != null) {
                    return found.getPkValue();
                }
            } catch (RuntimeException noSuchField) {
                // the entity has no such field; try the next one
            }
        }
        if (billNoOrId.matches("-?\\d+")) {
            return Long.valueOf(billNoOrId);
        }
        throw new IllegalArgumentException("no " + entity + " with bill number, number or id " + billNoOrId);
    }
}
