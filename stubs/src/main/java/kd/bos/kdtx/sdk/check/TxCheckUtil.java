// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.kdtx.sdk.check;

import java.util.List;

import kd.bos.host.ops.DtxRunner;

/** Tells which bills have a distributed transaction that has not finished well. */
public final class TxCheckUtil {
    private TxCheckUtil() {
    }

    /** The given business ids whose distributed transaction failed and is still open. */
    public static List<String> loadUnfinishedTx(List<String> businessIds) {
        return DtxRunner.unfinished(businessIds);
    }
}
