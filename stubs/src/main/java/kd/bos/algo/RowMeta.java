// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.algo;

/** The field names of a data set's rows. */
public interface RowMeta {
    String[] getFieldNames();
}
