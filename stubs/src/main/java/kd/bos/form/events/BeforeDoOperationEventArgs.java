// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

/** An operation is about to run; its source is the operation (FormOperate); plug-ins may cancel it. */
public class BeforeDoOperationEventArgs extends EventObject {
    private final ListSelectedRowCollection listSelectedData;
    private boolean cancel;

    /** For a list: the rows selected when the operation was asked for (null on a bill form). */
    public BeforeDoOperationEventArgs(Object source, ListSelectedRowCollection listSelectedData) {
        super(source);
        this.listSelectedData = listSelectedData;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
