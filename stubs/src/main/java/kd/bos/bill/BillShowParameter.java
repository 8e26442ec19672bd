// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Parameter for opening a bill form, new or over an existing bill (pkId). */
public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus billStatus;
    private boolean enableUserReentrant;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }

    public boolean isEnableUserReentrant() {
        return enableUserReentrant;
    }

    public void setEnableUserReentrant(boolean enableUserReentrant) {
        this.enableUserReentrant = enableUserReentrant;
    }

    @Override
    public String toString() {
        return super.toString().replaceFirst("\\}$", "") + ", pkId=" + pkId + ", billStatus=" + billStatus + "}";
    }
}
