// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/**
 * What a list is opened with: the bill form whose bills it lists, its filter, and whether
 * several rows may be picked when it is opened to select rows.
 */
public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private boolean multiSelect = true;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    /** The bill form listed; the form id when none was set. */
    public String getBillFormId() {
        return billFormId != null ? billFormId : getFormId();
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    @Override
    public String toString() {
        return super.toString() + "{billFormId=" + getBillFormId() + ", filters=" + listFilterParameter.getAllFilters() + "}";
    }
}
