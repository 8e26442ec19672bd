// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.service.ebservice.data;

/** Result of one bank-interface call, as a service reports it. */
public class EBResult {
    private EBResultStatusCode statusCode;
    private String errMsg;
    private String errCode;
    private Long bankBillId;

    public EBResultStatusCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(EBResultStatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public Long getBankBillId() {
        return bankBillId;
    }

    public void setBankBillId(Long bankBillId) {
        this.bankBillId = bankBillId;
    }
}
