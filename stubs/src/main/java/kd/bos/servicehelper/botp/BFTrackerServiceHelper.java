// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.servicehelper.botp;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.host.ops.LinkStore;

/** Reads the conversion links between bills. */
public final class BFTrackerServiceHelper {
    private BFTrackerServiceHelper() {
    }

    /** The bills made from these source bills: target ids by target entity. */
    public static Map<String, HashSet<Long>> findTargetBills(String sourceEntity, Long[] sourceIds) {
        Map<String, HashSet<Long>> targets = new LinkedHashMap<>();
        for (Long sourceId : sourceIds) {
            for (Map.Entry<String, Set<Long>> entry : LinkStore.findTargets(sourceEntity, sourceId, null).entrySet()) {
                targets.computeIfAbsent(entry.getKey(), k -> new HashSet<>()).addAll(entry.getValue());
            }
        }
        return targets;
    }
}
