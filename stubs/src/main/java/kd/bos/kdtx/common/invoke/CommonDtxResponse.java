// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.kdtx.common.invoke;

import java.util.HashMap;

/** A branch response made of named values. */
public class CommonDtxResponse extends HashMap<String, Object> implements DtxResponse {
    private static final long serialVersionUID = 1L;

    /** The value as text, or null when there is none. */
    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }
}
