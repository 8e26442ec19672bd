// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.util;

import java.util.ArrayList;
import java.util.List;

/** List conversions. */
public final class ListUtils {

    private ListUtils() {
    }

    /** Parses a comma-separated list of integers such as "3,6,9,12"; blank parts are skipped. */
    public static List<Integer> strToIntList(String text) {
        List<Integer> list = new ArrayList<>();
        if (text == null) {
            return list;
        }
        for (String part : text.split(",")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                list.add(Integer.parseInt(trimmed));
            }
        }
        return list;
    }
}
