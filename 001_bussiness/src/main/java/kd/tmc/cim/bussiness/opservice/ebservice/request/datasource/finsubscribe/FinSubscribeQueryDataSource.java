/*
 * Supplies the data for querying the bank about a subscription bill or a redemption bill.
 * getDetail returns one detail that carries only the batch sequence ID, which is the bill's
 * primary key. getAcctNo chooses the account source from the bill's entity type. getUpdateBody and
 * getExtData return null.
 */
package kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.finsubscribe;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.webapi.ebentity.biz.finsubscribe.FinsubscribeDetail;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusBody;

/**
 * 业务单据实体：cim_finsubscribe、cim_redeem
 *
 */
public class FinSubscribeQueryDataSource implements IEBRequestDataSource {
    /**
     * Either a cim_finsubscribe or a cim_redeem bill; getAcctNo branches on which.
     */
    private final DynamicObject finsubscribeBill;

    public FinSubscribeQueryDataSource(DynamicObject finsubscribeBill) {
        this.finsubscribeBill = finsubscribeBill;
    }

    @Override
    public List<FinsubscribeDetail> getDetail() {
        List<FinsubscribeDetail> list = new ArrayList<>();
        // No other detail field is set, because the query is identified by the batch sequence ID
        // alone.
        FinsubscribeDetail detail = new FinsubscribeDetail();
        //交易批次序号
        detail.setBatchSeqId(getBatchSeqId());
        list.add(detail);
        return list;
    }

    @Override
    public PayStatusBody getUpdateBody() {
        return null;
    }

    @Override
    public String getAcctNo() {
        String acctNo = null;
        // Subscription bills use settleaccount's number. Redemption bills use recaccountf7's
        // number when that reference is set, and otherwise the free-text recaccount value. Any
        // other type gives null.
        String entity = finsubscribeBill.getDynamicObjectType().getName();
        switch (entity) {
            case "cim_finsubscribe":
                acctNo = finsubscribeBill.getDynamicObject("settleaccount").getString("bankaccountnumber");
                break;
            case "cim_redeem":
                acctNo = EmptyUtil.isEmpty(finsubscribeBill.getDynamicObject("recaccountf7")) ? finsubscribeBill.getString("recaccount") : finsubscribeBill.getDynamicObject("recaccountf7").getString("bankaccountnumber");
                break;
        }
        return acctNo;
    }

    @Override
    public String getCurrency() {
        return finsubscribeBill.getDynamicObject("currency").getString("number");
    }

    @Override
    public String getBatchSeqId() {
        // The same value is put in the single detail by getDetail.
        return finsubscribeBill.getPkValue().toString();
    }

    @Override
    public String getBatchBizNo() {
        return finsubscribeBill.getString("billno");
    }

    @Override
    public String getExtData() {
        return null;
    }
}
