// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

/** Builds the parameters for showing the list of an entity. */
public final class ShowFormHelper {

    private ShowFormHelper() {
    }

    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setBillFormId(formId);
        parameter.setMultiSelect(isMultiSelect);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }

    /** As above; f7Style and isShowUsed only change how the list looks. */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style, boolean isShowUsed) {
        return createShowListForm(formId, isMultiSelect);
    }
}
