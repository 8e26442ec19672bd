// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.host.ListDataSet;
import kd.bos.host.Store;

/** Raw SQL against the same store the data helpers use (every route reaches it). */
public class DB {

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return Store.sql(sql, false, c -> {
            try (PreparedStatement ps = c.prepareStatement(Store.dialect(sql))) {
                Store.bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            } catch (SQLException e) {
                throw e;
            } catch (Exception e) {
                throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e.getMessage(), e);
            }
        });
    }

    /** Runs a statement; true when it ran. */
    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    /** Runs a statement with parameters; true when it ran. */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return Store.sql(sql, true, c -> {
            try (PreparedStatement ps = c.prepareStatement(Store.dialect(sql))) {
                Store.bind(ps, params);
                ps.execute();
                return true;
            }
        });
    }

    /** Runs a statement once per parameter row; the rows each run changed. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return Store.sql(sql, true, c -> {
            int[] counts = new int[paramsList.size()];
            try (PreparedStatement ps = c.prepareStatement(Store.dialect(sql))) {
                for (int i = 0; i < counts.length; i++) {
                    Store.bind(ps, paramsList.get(i));
                    counts[i] = ps.executeUpdate();
                }
            }
            return counts;
        });
    }

    /** The rows a query gives, as a data set (field names in lower case). */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return Store.sql(sql, false, c -> {
            try (PreparedStatement ps = c.prepareStatement(Store.dialect(sql))) {
                Store.bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return ListDataSet.of(rs);
                }
            }
        });
    }

    /** A new id for an object of the entity. */
    public static long genLongId(String entity) {
        return Store.newId();
    }
}
