// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** One imported row before it is written into the model; a plug-in may refuse it with messages. */
public class BeforeImportDataEventArgs {
    private final Map<String, Object> sourceData;
    private final List<String> cancelMessages = new ArrayList<>();
    private boolean cancel;

    public BeforeImportDataEventArgs(Map<String, Object> sourceData) {
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    /** Records why the row is refused; index and row locate it in the imported file. */
    public void addCancelMessage(Integer index, Integer row, String message) {
        cancelMessages.add("[" + index + "," + row + "] " + message);
    }

    public List<String> getCancelMessages() {
        return cancelMessages;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
