/*
 * Builds the one detail record for a bank request that moves a notice deposit into a current
 * deposit, using the deposit bill given at construction. getDetail reads the bill, its original
 * deposit bill (finbillno), the transfer account reloaded from bd_accountbanks and that account's
 * bank from bd_finorginfo, and puts them into a single DepositDetail. The batch getters return the
 * bill's primary key, bill number, account number and currency number. The detail uses the same
 * key and account number, so detail and batch values agree. getUpdateBody and getExtData return
 * null.
 */
package kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.deposit;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.webapi.ebentity.biz.deposit.DepositDetail;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusBody;

/**
 * 通知结转转活期发报文数据来源
 *
 */
public class NoticeToCurrentDataSource implements IEBRequestDataSource {

    /**
     * Set once in the constructor; every getter reads this bill's current field values on each
     * call.
     */
    private final DynamicObject depositBill;

    public NoticeToCurrentDataSource(DynamicObject depositBill) {
        this.depositBill = depositBill;
    }

    @Override
    public List<DepositDetail> getDetail() {
        List<DepositDetail> list = new ArrayList<>();

        DepositDetail depositDetail = new DepositDetail();
        // Detail and batch sequence IDs are both the bill's primary key, because each request
        // carries exactly one detail.
        depositDetail.setDetailSeqID(depositBill.getPkValue().toString());//交易明细序号
        depositDetail.setBatchSeqID(depositBill.getPkValue().toString());//交易批次序号
        depositDetail.setDetailBizNo(depositBill.getString("billno"));//交易明细号

        //设置账号，账号信息取通知单转结货币账户
        depositDetail.setAccNo(getAcctNo());
        // Amount is rounded to six decimals half-up and sent as text; for example 1000.1234565
        // becomes "1000.123457".
        depositDetail.setAmount(depositBill.getBigDecimal("amount").setScale(6, RoundingMode.HALF_UP).toString());
        // Inftyp comes from the prenoticeday field of the original deposit bill.
        depositDetail.setInftyp(depositBill.getDynamicObject("finbillno").getString("prenoticeday"));

        // 账户名
        DynamicObject finaccountf7 = depositBill.getDynamicObject("finaccountf7");
        // Reloads the account by its key with id, acctname, name and bank, so the account name and
        // bank reference come from the loaded record.
        finaccountf7 = TmcDataServiceHelper.loadSingleFromCache(finaccountf7.getPkValue(), "bd_accountbanks", "id,acctname,name,bank");
        depositDetail.setAccName(finaccountf7.getString("acctname"));

        // 开户行名称、开户行银联行号
        DynamicObject bankObj = TmcDataServiceHelper.loadSingle(finaccountf7.getDynamicObject("bank").getPkValue(), "bd_finorginfo", "union_number,name");
        // Bank name and union number belong to the transfer account's bank; this lookup uses
        // loadSingle, not the cached variant.
        depositDetail.setAcntBank(bankObj.getString("name"));
        depositDetail.setAcntBankNo(bankObj.getString("union_number"));

        // 原存款单据的存款账户
        String finAccountStr = depositBill.getDynamicObject("finbillno").getString("finaccount");
        // Fixed-account fields are filled only when the original bill has a finaccount number,
        // which is matched against bankaccountnumber. If no account matches, FixedAccNo is still
        // set, but the name and bank fields stay unset.
        if (EmptyUtil.isNoEmpty(finAccountStr)) {
            QFilter filter = new QFilter("bankaccountnumber", "=", finAccountStr);
            DynamicObject fixedAccount = TmcDataServiceHelper.loadSingleFromCache("bd_accountbanks", "id,acctname,name,bank", filter.toArray());
            depositDetail.setFixedAccNo(finAccountStr);
            // bankObj is reused here for the fixed account's bank.
            if (EmptyUtil.isNoEmpty(fixedAccount)) {
                depositDetail.setFixedAccName(fixedAccount.getString("acctname"));
                bankObj = TmcDataServiceHelper.loadSingleFromCache(fixedAccount.getDynamicObject("bank").getPkValue(), "bd_finorginfo", "union_number,name");
                depositDetail.setFixedAcntBank(bankObj.getString("name"));
                depositDetail.setFixedAcntBankNo(bankObj.getString("union_number"));
            }
        }

        depositDetail.setCurrency(depositBill.getDynamicObject("currency").getString("number"));

        // Request number comes from the original deposit bill.
        depositDetail.setReqNbr(depositBill.getDynamicObject("finbillno").getString("reqnbr"));//事项申请号
        list.add(depositDetail);

        return list;
    }

    @Override
    public PayStatusBody getUpdateBody() {
        // This request sends no status-update body.
        return null;
    }

    /**
     * Reads bankaccountnumber straight from the bill's finaccountf7 reference without reloading
     * it; getDetail uses this value for AccNo.
     */
    @Override
    public String getAcctNo() {
        // 账号，账号信息取通知单转结货币账户
        return depositBill.getDynamicObject("finaccountf7").getString("bankaccountnumber");
    }

    @Override
    public String getCurrency() {
        return depositBill.getDynamicObject("currency").getString("number");
    }

    @Override
    public String getBatchSeqId() {
        // Equals the detail and batch sequence IDs set in getDetail.
        return depositBill.getPkValue().toString();
    }

    @Override
    public String getBatchBizNo() {
        return depositBill.getString("billno");
    }

    @Override
    public String getExtData() {
        // No extra data is sent.
        return null;
    }


}
