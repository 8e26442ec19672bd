// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.host.forms;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

/** The page cache of one view: a plain map of strings. */
public class MapPageCache implements IPageCache {
    private final Map<String, String> values = new LinkedHashMap<>();

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public Map<String, String> getAll() {
        return new LinkedHashMap<>(values);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
