/*
 * Holds one bill's primary key and interest range, so a batch service can give each bill its own
 * begin and end dates.
 */
package kd.tmc.cim.mservice.api;

import java.io.Serializable;
import java.util.Date;

/**
 * 单张单据的计息请求：单据主键与计息区间
 */
public class CalcBillIntReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long billId;
    /**
     * Not every caller sets it; the subscription test sets only billId and endDate.
     */
    private Date beginDate;
    private Date endDate;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
