// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.service.ebservice.bean;

import kd.tmc.fbp.service.ebservice.data.EBResult;

/** Result of submitting one bill to the bank, with the batch the bank filed it under. */
public class SyncStatusResult extends EBResult {
    private String batchSeqId;

    public String getBatchSeqId() {
        return batchSeqId;
    }

    public void setBatchSeqId(String batchSeqId) {
        this.batchSeqId = batchSeqId;
    }
}
