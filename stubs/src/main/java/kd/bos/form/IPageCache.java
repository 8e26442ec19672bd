// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.form;

import java.util.Map;

/** String key/value cache kept by a view for its plug-ins. */
public interface IPageCache {
    void put(String key, String value);

    String get(String key);

    Map<String, String> getAll();

    void remove(String key);
}
