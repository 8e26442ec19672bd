// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.util;

import java.util.Collection;

/** Null-safe emptiness checks. */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }
}
