// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.host.ops;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The conversion links between bills (source entity and id to target entity and id), written by
 * pushes and by explicit relation calls and read by the link lookups. A change made inside an
 * operation is undone when that operation rolls back.
 */
public final class LinkStore {
    /** One link from a source bill to a target bill. */
    public record Link(String sourceEntity, long sourceId, String targetEntity, long targetId) {
    }

    private static final List<Link> LINKS = new ArrayList<>();

    private LinkStore() {
    }

    public static synchronized void add(String sourceEntity, Object sourceId, String targetEntity, Object targetId) {
        Link link = new Link(sourceEntity, toLong(sourceId), targetEntity, toLong(targetId));
        if (!LINKS.contains(link)) {
            LINKS.add(link);
            OpFrame.recordUndo(() -> {
                synchronized (LinkStore.class) {
                    LINKS.remove(link);
                }
            });
        }
    }

    /** Removes the links that match and returns how many there were. */
    public static synchronized int remove(Predicate<Link> filter) {
        List<Link> removed = new ArrayList<>();
        for (Link link : LINKS) {
            if (filter.test(link)) {
                removed.add(link);
            }
        }
        LINKS.removeAll(removed);
        if (!removed.isEmpty()) {
            OpFrame.recordUndo(() -> {
                synchronized (LinkStore.class) {
                    LINKS.addAll(removed);
                }
            });
        }
        return removed.size();
    }

    /** Removes every link from or to the bill. */
    public static int removeBill(String entity, Object id) {
        long pk = toLong(id);
        return remove(l -> (l.sourceEntity().equals(entity) && l.sourceId() == pk)
                || (l.targetEntity().equals(entity) && l.targetId() == pk));
    }

    /** Target ids by target entity (all target entities when targetEntity is null), in link order. */
    public static synchronized Map<String, Set<Long>> findTargets(String sourceEntity, Object sourceId, String targetEntity) {
        long pk = toLong(sourceId);
        Map<String, Set<Long>> found = new LinkedHashMap<>();
        for (Link link : LINKS) {
            if (link.sourceEntity().equals(sourceEntity) && link.sourceId() == pk
                    && (targetEntity == null || link.targetEntity().equals(targetEntity))) {
                found.computeIfAbsent(link.targetEntity(), k -> new LinkedHashSet<>()).add(link.targetId());
            }
        }
        return found;
    }

    /** Source ids by source entity (all source entities when sourceEntity is null), in link order. */
    public static synchronized Map<String, Set<Long>> findSources(String targetEntity, Object targetId, String sourceEntity) {
        long pk = toLong(targetId);
        Map<String, Set<Long>> found = new LinkedHashMap<>();
        for (Link link : LINKS) {
            if (link.targetEntity().equals(targetEntity) && link.targetId() == pk
                    && (sourceEntity == null || link.sourceEntity().equals(sourceEntity))) {
                found.computeIfAbsent(link.sourceEntity(), k -> new LinkedHashSet<>()).add(link.sourceId());
            }
        }
        return found;
    }

    public static synchronized List<Link> all() {
        return new ArrayList<>(LINKS);
    }

    /** Forgets every link, e.g. when the start loads a fresh data file. */
    public static synchronized void clear() {
        LINKS.clear();
    }

    /** A primary key as a long: numbers, numeric strings and BigDecimal alike; null is 0. */
    public static long toLong(Object id) {
        if (id == null) {
            return 0L;
        }
        if (id instanceof Number number) {
            return number instanceof BigDecimal big ? big.longValue() : number.longValue();
        }
        String text = Objects.toString(id).trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }
}
