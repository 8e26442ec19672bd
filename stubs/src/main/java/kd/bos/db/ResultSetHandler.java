// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.db;

import java.sql.ResultSet;

/** Turns a query's result set into a value. */
public interface ResultSetHandler<T> {
    T handle(ResultSet resultSet) throws Exception;
}
