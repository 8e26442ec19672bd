// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResult;

/** Called once a distributed transaction has run all its branches. */
public interface DTXCallback {
    void callback(DtxResult dtxResult);
}
