// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.algo;

/** Rows of named fields, with the relational operations the project uses. */
public interface DataSet extends Iterable<Row>, AutoCloseable {

    /** An independent copy of the rows. */
    DataSet copy();

    /** The rows without repeats. */
    DataSet distinct();

    /** The rows with one more field computed by an expression. */
    DataSet addField(String expression, String alias);

    /** The rows for which the condition holds, e.g. "fbillno is null". */
    DataSet filter(String condition);

    JoinDataSet leftJoin(DataSet right);

    GroupbyDataSet groupBy(String[] fields);

    boolean isEmpty();

    /** How many rows have the field set (each value once when distinct). */
    int count(String field, boolean distinct);

    RowMeta getRowMeta();

    /** Nothing to release here: the rows are held in memory. */
    @Override
    default void close() {
    }
}
