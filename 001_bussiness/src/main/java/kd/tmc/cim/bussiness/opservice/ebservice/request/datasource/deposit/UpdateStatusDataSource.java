/*
 * Builds a manual status-change request for one business bill, which can be a deposit, notice
 * deposit, release, notice release or subscription bill. getUpdateBody returns a body holding one
 * detail. That detail is keyed by the bill's primary key, carries a target status chosen from the
 * bill's bebankstatus, uses the message of the EDITBESTATUS_BYHAND error code as its reason, and
 * names the current request user as operator. getAcctNo picks the account field from the bill's
 * entity type name. getDetail and getExtData return null.
 */
package kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.deposit;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.service.ebservice.errorcode.BankPayingErrorCode;
import kd.tmc.fbp.webapi.ebentity.biz.deposit.DepositDetail;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusBody;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusDetail;

public class UpdateStatusDataSource implements IEBRequestDataSource {

    /**
     * The bill's entity type name decides which account field getAcctNo reads.
     */
    private final DynamicObject bussBill;

    public UpdateStatusDataSource(DynamicObject bussBill) {
        this.bussBill = bussBill;
    }

    @Override
    public PayStatusBody getUpdateBody() {
        PayStatusBody body = new PayStatusBody();
        // The total count of 1 matches the single detail added below.
        body.setTotalCount(1);
        List<PayStatusDetail> statusDetails = new ArrayList<>(10);

        BankPayingErrorCode bankPayingErrorCode = new BankPayingErrorCode();
        // The reason text is the same message for every bill: the EDITBESTATUS_BYHAND error code's
        // message.
        String updateReason = bankPayingErrorCode.EDITBESTATUS_BYHAND().getMessage();

        PayStatusDetail statusDetail = new PayStatusDetail();
        statusDetail.setDetailSeqID(bussBill.getPkValue().toString());
        statusDetail.setBatchSeqID(bussBill.getPkValue().toString());
        // Status 12 when bebankstatus equals the BeBillStatusEnum.TS value; any other value,
        // including null, gives 13.
        statusDetail.setModifyStatus(BeBillStatusEnum.TS.getValue().equals(bussBill.getString("bebankstatus")) ? 12 : 13);

        statusDetail.setUpdateReason(updateReason);
        // The operator is the user name of the current request context.
        statusDetail.setOperator(RequestContext.get().getUserName());

        statusDetails.add(statusDetail);
        body.setDetails(statusDetails);

        return body;
    }

    @Override
    public List<DepositDetail> getDetail() {
        // This request carries no deposit details.
        return null;
    }

    @Override
    public String getAcctNo() {
        // Deposit and notice deposit bills read settleaccount, release and notice release bills
        // read finaccountf7, and subscription bills read settleaccount.
        String entity = bussBill.getDynamicObjectType().getName();
        DynamicObject dyn = null;
        switch (entity) {
            case "cim_deposit":
            case "cim_noticedeposit":
                dyn = bussBill.getDynamicObject("settleaccount");
                break;
            case "cim_release":
            case "cim_noticerelease":
                dyn = bussBill.getDynamicObject("finaccountf7");
                break;
            case "cim_finsubscribe":
                dyn = bussBill.getDynamicObject("settleaccount");
                break;
        }
        // An unlisted entity type or an empty account reference gives null instead of an
        // exception.
        return dyn != null ? dyn.getString("bankaccountnumber") : null;
    }

    @Override
    public String getCurrency() {
        return bussBill.getDynamicObject("currency").getString("number");
    }

    @Override
    public String getBatchSeqId() {
        // Matches the detail and batch sequence IDs in getUpdateBody.
        return bussBill.getPkValue().toString();
    }

    @Override
    public String getBatchBizNo() {
        return bussBill.getString("billno");
    }

    @Override
    public String getExtData() {
        return null;
    }
}
