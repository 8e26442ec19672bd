// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.host.lists;

import kd.bos.host.MetadataFiles;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.host.forms.FormMetadata;
import kd.bos.host.forms.Forms;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;

/**
 * The start's way into lists. A list is opened by the id of a list form (forms.json type "list",
 * whose entity is the listed bill form) or by the id of a bill form (its list form in forms.json
 * is used, or a list without plug-ins when there is none). Loading this class also lets
 * {@link Forms#open} open forms of type "list", and a chart's linkage (a report parameter over a
 * bill form, the clicked items' primary keys under "id") as the list of those bills.
 */
public final class Lists {

    /** The form id of a list that has no list form of its own in forms.json. */
    public static final String PLAIN_LIST_FORM = "bos_list";

    static {
        Forms.registerViewFactory("list", Lists::newView);
    }

    private Lists() {
    }

    /** Opens the list of a list form id or of a bill form id. */
    public static ListView open(String formId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        return open(parameter, null);
    }

    /** Opens a list as asked by a show parameter (e.g. one a plug-in showed), optionally under a parent view. */
    public static ListView open(FormShowParameter parameter, IFormView parentView) {
        ListView view = newView(parameter, parentView);
        view.open();
        return view;
    }

    /** Makes (without opening) the view of the list a show parameter asks for. */
    public static ListView newView(FormShowParameter parameter, IFormView parentView) {
        FormMetadata.FormDef def = FormMetadata.form(parameter.getFormId());
        ListShowParameter list = parameter instanceof ListShowParameter
                ? (ListShowParameter) parameter : copy(parameter);
        String billFormId;
        String listFormId;
        if ("list".equals(def.type)) {
            listFormId = def.formId;
            billFormId = parameter.getFormId().equals(list.getBillFormId()) ? def.entity : list.getBillFormId();
        } else {
            billFormId = list.getBillFormId();
            listFormId = listFormOf(FormMetadata.form(billFormId).entity, billFormId);
        }
        String entity = FormMetadata.form(billFormId).entity;
        list.setFormId(listFormId);
        list.setBillFormId(billFormId);
        return new ListView(list, parentView, billFormId, entity);
    }

    private static ListShowParameter copy(FormShowParameter parameter) {
        ListShowParameter list = new ListShowParameter();
        list.setFormId(parameter.getFormId());
        list.setCaption(parameter.getCaption());
        list.setAppId(parameter.getAppId());
        list.setStatus(parameter.getStatus());
        list.setCustomParams(parameter.getCustomParams());
        list.setCloseCallBack(parameter.getCloseCallBack());
        list.getOpenStyle().setShowType(parameter.getOpenStyle().getShowType());
        Object linked = parameter.getCustomParam("id");
        if (parameter instanceof ReportShowParameter && linked instanceof Collection) {
            // a chart's linkage: the bills whose primary key ("id") is among the clicked items'
            List<Long> ids = new ArrayList<>();
            for (Object id : (Collection<?>) linked) {
                ids.add(Long.valueOf(id.toString()));
            }
            list.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
        }
        return list;
    }

    /**
     * The list form of a bill form in forms.json: one of type "list" over the bill form (or its
     * entity), preferring one whose id starts with the bill form id; the plain list when there is none.
     */
    private static String listFormOf(String entity, String billFormId) {
        String found = null;
        for (String text : MetadataFiles.texts("forms")) {
            JSONObject forms = JSON.parseObject(text);
            for (String formId : forms.keySet()) {
                FormMetadata.FormDef def = FormMetadata.form(formId);
                if ("list".equals(def.type) && (billFormId.equals(def.entity) || entity.equals(def.entity))
                        && (found == null || (formId.startsWith(billFormId) && !found.startsWith(billFormId)))) {
                    found = formId;
                }
            }
        }
        return found != null ? found : PLAIN_LIST_FORM;
    }
}
