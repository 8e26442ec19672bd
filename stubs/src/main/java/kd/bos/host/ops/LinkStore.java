// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.host.ops;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.host.Store;

/**
 * The conversion links between bills (source entity and id to target entity and id), written by
 * pushes and by explicit relation calls and read by the link lookups. They are kept in the store's
 * table t_botp_link, so a rolled-back scope undoes them with the bills.
 */
public final class LinkStore {
    /** One link from a source bill to a target bill. */
    public record Link(String sourceEntity, long sourceId, String targetEntity, long targetId) {
    }

    private static final String TABLE = "t_botp_link";

    private LinkStore() {
    }

    public static void add(String sourceEntity, Object sourceId, String targetEntity, Object targetId) {
        Link link = new Link(sourceEntity, toLong(sourceId), targetEntity, toLong(targetId));
        if (!all().contains(link)) {
            Store.sql("insert", true, c -> {
                try (PreparedStatement ps = table(c).prepareStatement("insert into " + TABLE
                        + " (fsrcentity, fsrcid, ftgtentity, ftgtid) values (?, ?, ?, ?)")) {
                    Store.bind(ps, new Object[]{link.sourceEntity(), link.sourceId(), link.targetEntity(), link.targetId()});
                    return ps.executeUpdate();
                }
            });
        }
    }

    /** Removes the links that match and returns how many there were. */
    public static int remove(Predicate<Link> filter) {
        List<Link> removed = all().stream().filter(filter).toList();
        for (Link link : removed) {
            Store.sql("delete", true, c -> {
                try (PreparedStatement ps = table(c).prepareStatement("delete from " + TABLE
                        + " where fsrcentity = ? and fsrcid = ? and ftgtentity = ? and ftgtid = ?")) {
                    Store.bind(ps, new Object[]{link.sourceEntity(), link.sourceId(), link.targetEntity(), link.targetId()});
                    return ps.executeUpdate();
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
    public static Map<String, Set<Long>> findTargets(String sourceEntity, Object sourceId, String targetEntity) {
        long pk = toLong(sourceId);
        Map<String, Set<Long>> found = new LinkedHashMap<>();
        for (Link link : all()) {
            if (link.sourceEntity().equals(sourceEntity) && link.sourceId() == pk
                    && (targetEntity == null || link.targetEntity().equals(targetEntity))) {
                found.computeIfAbsent(link.targetEntity(), k -> new LinkedHashSet<>()).add(link.targetId());
            }
        }
        return found;
    }

    /** Source ids by source entity (all source entities when sourceEntity is null), in link order. */
    public static Map<String, Set<Long>> findSources(String targetEntity, Object targetId, String sourceEntity) {
        long pk = toLong(targetId);
        Map<String, Set<Long>> found = new LinkedHashMap<>();
        for (Link link : all()) {
            if (link.targetEntity().equals(targetEntity) && link.targetId() == pk
                    && (sourceEntity == null || link.sourceEntity().equals(sourceEntity))) {
                found.computeIfAbsent(link.sourceEntity(), k -> new LinkedHashSet<>()).add(link.sourceId());
            }
        }
        return found;
    }

    /** Every link, in the order they were written. */
    public static List<Link> all() {
        return Store.sql("select", false, c -> {
            List<Link> links = new ArrayList<>();
            try (Statement st = table(c).createStatement();
                 ResultSet rs = st.executeQuery("select fsrcentity, fsrcid, ftgtentity, ftgtid from " + TABLE + " order by fseq")) {
                while (rs.next()) {
                    links.add(new Link(rs.getString(1), rs.getLong(2), rs.getString(3), rs.getLong(4)));
                }
            }
            return links;
        });
    }

    private static Connection table(Connection c) throws SQLException {
        try (Statement st = c.createStatement()) {
            st.execute("create table if not exists " + TABLE + " (fseq bigint auto_increment primary key,"
                    + " fsrcentity varchar(100), fsrcid bigint, ftgtentity varchar(100), ftgtid bigint)");
        }
        return c;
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
