// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.ksql.util;

/** Null-safe string equality. */
public class StringUtil {

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
