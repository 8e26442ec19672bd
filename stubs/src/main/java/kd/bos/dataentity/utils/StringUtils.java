// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.dataentity.utils;

/** Null-safe string checks. */
public class StringUtils {

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsAny(String a, String... candidates) {
        if (candidates == null) {
            return false;
        }
        for (String c : candidates) {
            if (equals(a, c)) {
                return true;
            }
        }
        return false;
    }

    public static boolean endsWith(String s, String suffix) {
        return s != null && suffix != null && s.endsWith(suffix);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
