// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

/**
 * A branch of an eventually consistent distributed transaction. It is found by its registered
 * service name (the class's simple name with a lower-case first letter) and created with its
 * no-argument constructor.
 */
public abstract class EventualConsistencyService {
    /** Runs the branch with its parameter and the previous branch's response (null for the first). */
    public abstract DtxResponse execute(Object param, Object lastReturn);
}
