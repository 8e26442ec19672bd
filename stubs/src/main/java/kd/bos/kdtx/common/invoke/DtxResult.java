// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.kdtx.common.invoke;

import java.util.List;

/** The outcome of a distributed transaction, handed to its callbacks. */
public class DtxResult {
    private final String businessType;
    private final List<DtxBranch> branchList;

    public DtxResult(String businessType, List<DtxBranch> branchList) {
        this.businessType = businessType;
        this.branchList = branchList;
    }

    public String getBusinessType() {
        return businessType;
    }

    public List<DtxBranch> getBranchList() {
        return branchList;
    }
}
