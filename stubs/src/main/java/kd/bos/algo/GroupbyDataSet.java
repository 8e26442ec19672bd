// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.algo;

/** A grouping being built: the sums, then finish(). */
public interface GroupbyDataSet {
    GroupbyDataSet sum(String field);

    DataSet finish();
}
