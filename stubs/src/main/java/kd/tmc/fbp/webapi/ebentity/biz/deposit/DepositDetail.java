// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.webapi.ebentity.biz.deposit;

/** One deposit transaction as sent to and answered by the bank; amounts, rates and dates (yyyyMMdd) travel as text. */
public class DepositDetail {
    private String detailSeqID;
    private String batchSeqID;
    private String detailBizNo;
    private String accNo;
    private String accName;
    private String acntBank;
    private String acntBankNo;
    private String amount;
    private String currency;
    private String term;
    private String inftyp;
    private String startDate;
    private String drawDate;
    private String rate;
    private String nextDepositType;
    private String fixedAccNo;
    private String fixedAccName;
    private String fixedAcntBank;
    private String fixedAcntBankNo;
    private String reqNbr;
    private String notifyId;
    private String status;
    private String statusMsg;
    private String rateDate;
    private String endDate;
    private String fixActInt;

    public String getDetailSeqID() {
        return detailSeqID;
    }

    public void setDetailSeqID(String detailSeqID) {
        this.detailSeqID = detailSeqID;
    }

    public String getBatchSeqID() {
        return batchSeqID;
    }

    public void setBatchSeqID(String batchSeqID) {
        this.batchSeqID = batchSeqID;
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

    public String getAccName() {
        return accName;
    }

    public void setAccName(String accName) {
        this.accName = accName;
    }

    public String getAcntBank() {
        return acntBank;
    }

    public void setAcntBank(String acntBank) {
        this.acntBank = acntBank;
    }

    public String getAcntBankNo() {
        return acntBankNo;
    }

    public void setAcntBankNo(String acntBankNo) {
        this.acntBankNo = acntBankNo;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getTerm() {
        return term;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    public String getInftyp() {
        return inftyp;
    }

    public void setInftyp(String inftyp) {
        this.inftyp = inftyp;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getDrawDate() {
        return drawDate;
    }

    public void setDrawDate(String drawDate) {
        this.drawDate = drawDate;
    }

    public String getRate() {
        return rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public String getNextDepositType() {
        return nextDepositType;
    }

    public void setNextDepositType(String nextDepositType) {
        this.nextDepositType = nextDepositType;
    }

    public String getFixedAccNo() {
        return fixedAccNo;
    }

    public void setFixedAccNo(String fixedAccNo) {
        this.fixedAccNo = fixedAccNo;
    }

    public String getFixedAccName() {
        return fixedAccName;
    }

    public void setFixedAccName(String fixedAccName) {
        this.fixedAccName = fixedAccName;
    }

    public String getFixedAcntBank() {
        return fixedAcntBank;
    }

    public void setFixedAcntBank(String fixedAcntBank) {
        this.fixedAcntBank = fixedAcntBank;
    }

    public String getFixedAcntBankNo() {
        return fixedAcntBankNo;
    }

    public void setFixedAcntBankNo(String fixedAcntBankNo) {
        this.fixedAcntBankNo = fixedAcntBankNo;
    }

    public String getReqNbr() {
        return reqNbr;
    }

    public void setReqNbr(String reqNbr) {
        this.reqNbr = reqNbr;
    }

    public String getNotifyId() {
        return notifyId;
    }

    public void setNotifyId(String notifyId) {
        this.notifyId = notifyId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusMsg() {
        return statusMsg;
    }

    public void setStatusMsg(String statusMsg) {
        this.statusMsg = statusMsg;
    }

    public String getRateDate() {
        return rateDate;
    }

    public void setRateDate(String rateDate) {
        this.rateDate = rateDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getFixActInt() {
        return fixActInt;
    }

    public void setFixActInt(String fixActInt) {
        this.fixActInt = fixActInt;
    }
}
