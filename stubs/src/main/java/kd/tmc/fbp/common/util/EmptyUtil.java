// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.util;

import java.math.BigDecimal;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Emptiness checks. Empty means: null, a blank text, an empty collection, map or array, or a
 * number equal to zero (so an amount read as zero from an empty field counts as empty).
 */
public final class EmptyUtil {

    private EmptyUtil() {
    }

    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).signum() == 0;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() == 0d;
        }
        return false;
    }

    public static boolean isNoEmpty(Object value) {
        return !isEmpty(value);
    }

    /** True when any of the values is empty (or when none is given). */
    public static boolean isAnyoneEmpty(Object... values) {
        if (values == null || values.length == 0) {
            return true;
        }
        for (Object value : values) {
            if (isEmpty(value)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNotBlank(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
