// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

/** Lets a convert plug-in ask for source fields beyond the mapped ones. */
public class AfterBuildQueryParemeterEventArgs {
    private final List<String> srcFields = new ArrayList<>();

    public void addSrcField(String fieldName) {
        if (!srcFields.contains(fieldName)) {
            srcFields.add(fieldName);
        }
    }

    public List<String> getSrcFields() {
        return srcFields;
    }
}
