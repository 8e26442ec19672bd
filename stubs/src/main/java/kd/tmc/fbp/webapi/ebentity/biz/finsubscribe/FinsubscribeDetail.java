// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.webapi.ebentity.biz.finsubscribe;

/** One wealth-product subscription or redemption as sent to and answered by the bank. */
public class FinsubscribeDetail {
    private String detailSeqID;
    private String batchSeqId;
    private String detailBizNo;
    private String accNo;
    private String productCode;
    private String currency;
    private String redeemWay;
    private String amount;
    private String number;
    private String price;
    private String rollDate;
    private String startDate;
    private String endDate;
    private String follFlag;
    private String cshDraFlag;
    private String ebStatus;
    private String ebStatusMsg;
    private String updateStatus;
    private String backAmount;
    private String ebSeqId;
    private String bankFinancingSeqId;
    private String securitiesAccNo;
    private String reserved1;
    private String reserved2;
    private String reserved3;

    public String getDetailSeqID() {
        return detailSeqID;
    }

    public void setDetailSeqID(String detailSeqID) {
        this.detailSeqID = detailSeqID;
    }

    public String getBatchSeqId() {
        return batchSeqId;
    }

    public void setBatchSeqId(String batchSeqId) {
        this.batchSeqId = batchSeqId;
    }

    public String getDetailBizNo() {
        return detailBizNo;
    }

    public void setDetailBizNo(String detailBizNo) {
        this.detailBizNo = detailBizNo;
    }

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getRedeemWay() {
        return redeemWay;
    }

    public void setRedeemWay(String redeemWay) {
        this.redeemWay = redeemWay;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getRollDate() {
        return rollDate;
    }

    public void setRollDate(String rollDate) {
        this.rollDate = rollDate;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getFollFlag() {
        return follFlag;
    }

    public void setFollFlag(String follFlag) {
        this.follFlag = follFlag;
    }

    public String getCshDraFlag() {
        return cshDraFlag;
    }

    public void setCshDraFlag(String cshDraFlag) {
        this.cshDraFlag = cshDraFlag;
    }

    public String getEbStatus() {
        return ebStatus;
    }

    public void setEbStatus(String ebStatus) {
        this.ebStatus = ebStatus;
    }

    public String getEbStatusMsg() {
        return ebStatusMsg;
    }

    public void setEbStatusMsg(String ebStatusMsg) {
        this.ebStatusMsg = ebStatusMsg;
    }

    public String getUpdateStatus() {
        return updateStatus;
    }

    public void setUpdateStatus(String updateStatus) {
        this.updateStatus = updateStatus;
    }

    public String getBackAmount() {
        return backAmount;
    }

    public void setBackAmount(String backAmount) {
        this.backAmount = backAmount;
    }

    public String getEbSeqId() {
        return ebSeqId;
    }

    public void setEbSeqId(String ebSeqId) {
        this.ebSeqId = ebSeqId;
    }

    public String getBankFinancingSeqId() {
        return bankFinancingSeqId;
    }

    public void setBankFinancingSeqId(String bankFinancingSeqId) {
        this.bankFinancingSeqId = bankFinancingSeqId;
    }

    public String getSecuritiesAccNo() {
        return securitiesAccNo;
    }

    public void setSecuritiesAccNo(String securitiesAccNo) {
        this.securitiesAccNo = securitiesAccNo;
    }

    public String getReserved1() {
        return reserved1;
    }

    public void setReserved1(String reserved1) {
        this.reserved1 = reserved1;
    }

    public String getReserved2() {
        return reserved2;
    }

    public void setReserved2(String reserved2) {
        this.reserved2 = reserved2;
    }

    public String getReserved3() {
        return reserved3;
    }

    public void setReserved3(String reserved3) {
        this.reserved3 = reserved3;
    }
}
