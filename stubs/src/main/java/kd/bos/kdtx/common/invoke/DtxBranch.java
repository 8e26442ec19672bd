// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.kdtx.common.invoke;

/** One branch of a finished distributed transaction: its service and what it handed back. */
public class DtxBranch {
    private final String serviceName;
    private final DtxResponse dtxResponse;

    public DtxBranch(String serviceName, DtxResponse dtxResponse) {
        this.serviceName = serviceName;
        this.dtxResponse = dtxResponse;
    }

    public String getServiceName() {
        return serviceName;
    }

    public DtxResponse getDtxResponse() {
        return dtxResponse;
    }
}
