// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.form.control.events;

import java.util.EventObject;

/** A click on a toolbar item. */
public class ItemClickEvent extends EventObject {
    private final String itemKey;
    private final String operationKey;

    public ItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source);
        this.itemKey = itemKey;
        this.operationKey = operationKey;
    }

    public String getItemKey() {
        return itemKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
