/*
 * Null-tolerant checks on character sequences: emptiness, blankness by Character.isWhitespace,
 * content equality and prefix tests. The blank and equality checks build on isEmpty and equals.
 */
package kd.tmc.cim.common.util;

/**
 * 字符串工具
 */
public class StringUtils {

    public static final String EMPTY = "";

    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    /**
     * 空、空串或只含空白字符
     */
    public static boolean isBlank(CharSequence cs) {
        if (isEmpty(cs)) {
            return true;
        }
        // Only reached for a non-empty value, so "  \t" is blank and " a " is not.
        for (int i = 0; i < cs.length(); i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotBlank(CharSequence cs) {
        return !isBlank(cs);
    }

    /**
     * 比较内容，两个都为null时相等
     */
    public static boolean equals(CharSequence cs1, CharSequence cs2) {
        if (cs1 == cs2) {
            return true;
        }
        // The identity test already caught two nulls, so a single null here means unequal, and
        // different lengths stop before any string copy.
        if (cs1 == null || cs2 == null || cs1.length() != cs2.length()) {
            return false;
        }
        return cs1.toString().contentEquals(cs2);
    }

    /**
     * 与任一候选相等；候选为空时为false
     */
    public static boolean equalsAny(CharSequence string, CharSequence... searchStrings) {
        // A null array gives false, but a null element still matches a null string because equals
        // treats two nulls as equal.
        if (searchStrings == null) {
            return false;
        }
        for (CharSequence search : searchStrings) {
            if (equals(string, search)) {
                return true;
            }
        }
        return false;
    }

    public static boolean startsWith(CharSequence str, CharSequence prefix) {
        if (str == null || prefix == null) {
            // Both null counts as a match and exactly one null as a mismatch.
            return str == prefix;
        }
        return str.toString().startsWith(prefix.toString());
    }
}
