// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.orm.util;

import java.util.Collection;
import java.util.Map;

/** Null-safe emptiness checks. */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }
}
