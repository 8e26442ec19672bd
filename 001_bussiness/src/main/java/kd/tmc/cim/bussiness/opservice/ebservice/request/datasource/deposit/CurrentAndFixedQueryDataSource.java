package kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.deposit;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.fbp.webapi.ebentity.biz.deposit.DepositDetail;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusBody;

/**
 * 活定期及通知存款互转状态查询发报文数据来源
 * <p>
 * Serves cim_deposit, cim_release, cim_noticedeposit, cim_noticerelease and cim_deposit_apply.
 * A query names the bill only: its primary key as detail and batch sequence ID, and its number.
 */
public class CurrentAndFixedQueryDataSource implements IEBRequestDataSource {

    private final DynamicObject depositBill;

    public CurrentAndFixedQueryDataSource(DynamicObject depositBill) {
        this.depositBill = depositBill;
    }

    @Override
    public List<DepositDetail> getDetail() {
        List<DepositDetail> list = new ArrayList<>();
        DepositDetail depositDetail = new DepositDetail();
        depositDetail.setDetailSeqID(depositBill.getPkValue().toString());//交易明细序号
        depositDetail.setBatchSeqID(depositBill.getPkValue().toString());//交易批次序号
        depositDetail.setDetailBizNo(depositBill.getString("billno"));//交易明细号
        depositDetail.setAccNo(getAcctNo());
        depositDetail.setCurrency(getCurrency());
        list.add(depositDetail);
        return list;
    }

    @Override
    public PayStatusBody getUpdateBody() {
        return null;
    }

    @Override
    public String getAcctNo() {
        String entity = depositBill.getDynamicObjectType().getName();
        DynamicObject dyn = null;
        // Deposits use their settlement account; releases and the release apply use their
        // current account. Any other entity type returns null.
        switch (entity) {
            case "cim_deposit":
            case "cim_noticedeposit":
                dyn = depositBill.getDynamicObject("settleaccount");
                break;
            case "cim_release":
            case "cim_noticerelease":
            case "cim_deposit_apply":
                dyn = depositBill.getDynamicObject("finaccountf7");
                break;
            default:
                break;
        }
        return dyn != null ? dyn.getString("bankaccountnumber") : null;
    }

    @Override
    public String getCurrency() {
        return depositBill.getDynamicObject("currency").getString("number");
    }

    @Override
    public String getBatchSeqId() {
        return depositBill.getPkValue().toString();
    }

    @Override
    public String getBatchBizNo() {
        return depositBill.getString("billno");
    }

    @Override
    public String getExtData() {
        return null;
    }
}
