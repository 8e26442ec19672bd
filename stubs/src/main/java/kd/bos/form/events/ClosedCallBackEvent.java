// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.form.events;

import java.util.EventObject;

/** A form shown with a close callback has closed, returning data (or null). */
public class ClosedCallBackEvent extends EventObject {
    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
