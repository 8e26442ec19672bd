// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.kdtx.sdk.session;

import java.util.ArrayList;
import java.util.List;

import kd.bos.host.ops.DtxRunner;
import kd.bos.kdtx.sdk.api.DTXCallback;

/**
 * A distributed transaction being set up: its business type and ids, its branches and callbacks.
 * Closing it commits it, which runs it in line; a handle marked for rollback runs nothing.
 */
public class DTXHandle implements AutoCloseable {
    private String businessType;
    private List<String> businessInfo = new ArrayList<>();
    private final List<DtxRunner.Branch> branches = new ArrayList<>();
    private final List<DTXCallback> callbacks = new ArrayList<>();
    private boolean rollback;
    private boolean closed;

    DTXHandle(String businessType) {
        this.businessType = businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    /** The business ids the transaction is about, as the unfinished-transaction check matches them. */
    public void setBusinessInfo(List<String> businessInfo) {
        this.businessInfo = new ArrayList<>(businessInfo);
    }

    /** Adds a branch: the service registered under serviceName in the app, run with param. */
    public void register(String cloudId, String appId, String serviceName, Object param) {
        branches.add(new DtxRunner.Branch(cloudId, appId, serviceName, param));
    }

    public void setCallback(String appId, DTXCallback callback) {
        callbacks.add(callback);
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (!rollback && !branches.isEmpty()) {
            DtxRunner.run(businessType, businessInfo, branches, callbacks);
        }
    }
}
