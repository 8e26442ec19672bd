// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/** Named string variables handed to an operation. */
public class OperateOption {
    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name) {
        return variables.get(name);
    }

    public String getVariableValue(String name, String defaultValue) {
        return variables.getOrDefault(name, defaultValue);
    }

    /** The live map of variables. */
    public Map<String, String> getVariables() {
        return variables;
    }
}
