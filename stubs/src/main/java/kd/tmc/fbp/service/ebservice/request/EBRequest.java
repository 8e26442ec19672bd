// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.service.ebservice.request;

/**
 * One request to the bank interface. The builder fills the business part; the framework adds
 * what the call is about (entity, bill, org, bank category) before sending it as JSON.
 */
public class EBRequest {
    private final String bizType;
    private final String subBizType;
    private String acctNo;
    private String currency;
    private String batchSeqID;
    private String batchBizNo;
    private String extData;
    private Object body;
    private String entityName;
    private String billNo;
    private Long sourceId;
    private Long orgId;
    private Long bankCateId;

    public EBRequest(String bizType, String subBizType) {
        this.bizType = bizType;
        this.subBizType = subBizType;
    }

    public String getBizType() {
        return bizType;
    }

    public String getSubBizType() {
        return subBizType;
    }

    public String getAcctNo() {
        return acctNo;
    }

    public void setAcctNo(String acctNo) {
        this.acctNo = acctNo;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getBatchSeqID() {
        return batchSeqID;
    }

    public void setBatchSeqID(String batchSeqID) {
        this.batchSeqID = batchSeqID;
    }

    public String getBatchBizNo() {
        return batchBizNo;
    }

    public void setBatchBizNo(String batchBizNo) {
        this.batchBizNo = batchBizNo;
    }

    public String getExtData() {
        return extData;
    }

    public void setExtData(String extData) {
        this.extData = extData;
    }

    public Object getBody() {
        return body;
    }

    public void setBody(Object body) {
        this.body = body;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getBankCateId() {
        return bankCateId;
    }

    public void setBankCateId(Long bankCateId) {
        this.bankCateId = bankCateId;
    }
}
