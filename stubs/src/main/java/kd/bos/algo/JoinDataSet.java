// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.algo;

/** A join being built: the key fields, the fields to keep, then finish(). */
public interface JoinDataSet {
    JoinDataSet on(String leftField, String rightField);

    /** Fields (or "expression as alias") of either side to keep. */
    JoinDataSet select(String[] fields);

    /** Fields of the left side, then fields of the right side, to keep. */
    JoinDataSet select(String[] leftFields, String[] rightFields);

    DataSet finish();
}
