/*
 * Builds a manual status-change request for a subscription or redemption bill. The reason text is
 * supplied by the caller at construction. getUpdateBody returns a body with one detail keyed by
 * the bill's primary key. That detail carries a target status chosen from bebankstatus, the given
 * reason and the current request user as operator. getAcctNo picks the account source by entity
 * type. getDetail and getExtData return null.
 */
package kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.finsubscribe;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.webapi.ebentity.biz.finsubscribe.FinsubscribeDetail;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusBody;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusDetail;

public class FinSubscribeUpdateStatusDataSource implements IEBRequestDataSource {

    private final DynamicObject bussBill;
    /**
     * Placed as given into the detail's update reason.
     */
    private final String reason;

    public FinSubscribeUpdateStatusDataSource(DynamicObject bussBill, String reason) {
        this.reason = reason;
        this.bussBill = bussBill;
    }

    @Override
    public PayStatusBody getUpdateBody() {
        PayStatusBody body = new PayStatusBody();
        // The total count of 1 matches the single detail added below.
        body.setTotalCount(1);
        List<PayStatusDetail> statusDetails = new ArrayList<>(10);

        PayStatusDetail statusDetail = new PayStatusDetail();
        statusDetail.setDetailSeqID(bussBill.getPkValue().toString());
        statusDetail.setBatchSeqID(bussBill.getPkValue().toString());

        // Status 12 when bebankstatus equals the BeBillStatusEnum.TS value; any other value,
        // including null, gives 13.
        statusDetail.setModifyStatus(BeBillStatusEnum.TS.getValue().equals(bussBill.getString("bebankstatus")) ? 12 : 13);
        statusDetail.setUpdateReason(reason);//修改原因
        // The operator is the user name of the current request context.
        statusDetail.setOperator(RequestContext.get().getUserName());

        statusDetails.add(statusDetail);
        body.setDetails(statusDetails);

        return body;
    }

    @Override
    public List<FinsubscribeDetail> getDetail() {
        // This request carries no subscription details.
        return null;
    }

    @Override
    public String getAcctNo() {
        String acctNo = null;
        // Subscription bills read settleaccount, and redemption bills read recaccountf7 or, when
        // it is empty, the recaccount text. Other types give null.
        String entity = bussBill.getDynamicObjectType().getName();
        switch (entity) {
            case "cim_finsubscribe":
                acctNo = bussBill.getDynamicObject("settleaccount").getString("bankaccountnumber");
                break;
            case "cim_redeem":
                acctNo = EmptyUtil.isEmpty(bussBill.getDynamicObject("recaccountf7")) ? bussBill.getString("recaccount") : bussBill.getDynamicObject("recaccountf7").getString("bankaccountnumber");
                break;
        }
        return acctNo;
    }

    @Override
    public String getCurrency() {
        return bussBill.getDynamicObject("currency").getString("number");
    }

    @Override
    public String getBatchSeqId() {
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
