// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.helper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** In-process locks on objects for an operation, keyed by entity, operation and id. */
public final class MutexServiceHelper {

    private static final Set<String> LOCKS = new HashSet<>();

    private MutexServiceHelper() {
    }

    /** Tries to lock each id; the map tells per id whether the lock was granted (false when already held). */
    public static synchronized Map<String, Boolean> batchRequest(List<String> ids, String entity, String operation) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (String id : ids) {
            result.put(id, LOCKS.add(key(id, entity, operation)));
        }
        return result;
    }

    public static synchronized void batchRelease(List<String> ids, String entity, String operation) {
        for (String id : ids) {
            LOCKS.remove(key(id, entity, operation));
        }
    }

    private static String key(String id, String entity, String operation) {
        return entity + '|' + operation + '|' + id;
    }
}
