// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

/** A list form as its plug-ins see it: a form over the bills of one bill form. */
public interface IListView extends IFormView {

    /** The rows the user has selected. */
    ListSelectedRowCollection getSelectedRows();

    /** The bill form whose bills are listed. */
    String getBillFormId();
}
