// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.entity.datamodel.events;

import java.util.Map;

/** One imported row after it was written into the model. */
public class ImportDataEventArgs {
    private final Map<String, Object> sourceData;

    public ImportDataEventArgs(Map<String, Object> sourceData) {
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }
}
