/*
 * Turns a notice deposit bill into the single transaction detail sent when money moves from a
 * current account into a notice deposit. getDetail builds one DepositDetail from the bill. It uses
 * the bill's primary key as both the detail and the batch sequence ID and its billno as the detail
 * number. It reloads the settlement account and that account's bank from cache to get the account
 * name, bank name and union bank number. The header getters read the same bill, so the request
 * header and the detail share the account, currency and batch values. There is no status-change
 * body and no extra data.
 */
package kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.deposit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.webapi.ebentity.biz.deposit.DepositDetail;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusBody;

/**
 * 活期转通知存款发报文数据来源
 * <p>
 * Like CurrentToFixedDataSource for a notice deposit bill (cim_noticedeposit): the notice period
 * (prenoticeday) goes in inftyp instead of a term.
 */
public class CurrentToNoticeDataSource implements IEBRequestDataSource {

    private final DynamicObject depositBill;

    public CurrentToNoticeDataSource(DynamicObject depositBill) {
        this.depositBill = depositBill;
    }

    @Override
    public List<DepositDetail> getDetail() {
        List<DepositDetail> list = new ArrayList<>();
        DepositDetail depositDetail = new DepositDetail();
        depositDetail.setDetailSeqID(depositBill.getPkValue().toString());//交易明细序号
        depositDetail.setBatchSeqID(depositBill.getPkValue().toString());//交易批次序号
        depositDetail.setDetailBizNo(depositBill.getString("billno"));//交易明细号

        // 账号，取存款单的结算账户
        depositDetail.setAccNo(getAcctNo());
        // The amount is rounded half up to six decimals and then turned to text, so 1000.1234565
        // is sent as "1000.123457".
        depositDetail.setAmount(depositBill.getBigDecimal("amount").setScale(6, RoundingMode.HALF_UP).toString());

        // 账户名、开户行名称、开户行银联行号
        DynamicObject settleAccount = TmcDataServiceHelper.loadSingleFromCache(depositBill.getDynamicObject("settleaccount").getPkValue(), "bd_accountbanks", "id,acctname,name,bank");
        depositDetail.setAccName(settleAccount.getString("acctname"));
        // The bank is loaded from bd_finorginfo by the bank key on the settlement account record,
        // so the account record has to be loaded first.
        DynamicObject bankObj = TmcDataServiceHelper.loadSingleFromCache(settleAccount.getDynamicObject("bank").getPkValue(), "bd_finorginfo", "union_number,name");
        depositDetail.setAcntBank(bankObj.getString("name"));
        depositDetail.setAcntBankNo(bankObj.getString("union_number"));

        depositDetail.setCurrency(getCurrency());

        // 提前通知天数、起息日、利率
        depositDetail.setInftyp(depositBill.getString("prenoticeday"));
        // An empty value date leaves the start date unset. Otherwise it is sent as eight digits in
        // yyyyMMdd form.
        Date intDate = depositBill.getDate("intdate");
        if (EmptyUtil.isNoEmpty(intDate)) {
            depositDetail.setStartDate(DateUtils.formatString(intDate, "yyyyMMdd"));
        }
        BigDecimal rate = depositBill.getBigDecimal("interestrate");
        // An empty or zero rate is left unset rather than sent as "0". toPlainString keeps
        // exponent notation out, so a rate stored as 1E+1 is sent as "10".
        if (EmptyUtil.isNoEmpty(rate) && rate.signum() != 0) {
            depositDetail.setRate(rate.toPlainString());
        }

        // 通知存款账户，单据已指定时才发送
        String finAccount = depositBill.getString("finaccount");
        // The notice account travels in the fixed-account field of the detail.
        if (EmptyUtil.isNoEmpty(finAccount)) {
            depositDetail.setFixedAccNo(finAccount);
        }
        list.add(depositDetail);
        return list;
    }

    @Override
    public PayStatusBody getUpdateBody() {
        return null;
    }

    @Override
    public String getAcctNo() {
        // getDetail calls this method for its account number, so the header account and the detail
        // account always match.
        return depositBill.getDynamicObject("settleaccount").getString("bankaccountnumber");
    }

    @Override
    public String getCurrency() {
        return depositBill.getDynamicObject("currency").getString("number");
    }

    @Override
    public String getBatchSeqId() {
        // This is the primary key, the same value getDetail puts into the detail's sequence IDs.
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
