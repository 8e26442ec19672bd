/*
 * Turns a fixed-to-current release bill into the single transaction detail sent to the bank.
 * getDetail fills the detail with the release bill's own current account (finaccountf7) and that
 * account's bank. It then looks up the original deposit's fixed account by account number to add
 * its name and bank. Finally it adds the release date and the deposit's request number and returns
 * a one-element list. The header getters read the same release bill. There is no update body and
 * no extra data.
 */
package kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.deposit;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.webapi.ebentity.biz.deposit.DepositDetail;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusBody;

/**
 * 定期转活期发报文数据来源
 * <p>
 * The release bill (cim_release) draws from the fixed account of its original deposit
 * ("finbillno") into its own account ("finaccountf7"), on its release date when it has one.
 */
public class FixedToCurrentDataSource implements IEBRequestDataSource {

    private final DynamicObject depositBill;

    public FixedToCurrentDataSource(DynamicObject depositBill) {
        this.depositBill = depositBill;
    }

    @Override
    public List<DepositDetail> getDetail() {
        List<DepositDetail> list = new ArrayList<>();
        DepositDetail depositDetail = new DepositDetail();
        depositDetail.setDetailSeqID(depositBill.getPkValue().toString());//交易明细序号
        depositDetail.setBatchSeqID(depositBill.getPkValue().toString());//交易批次序号
        depositDetail.setDetailBizNo(depositBill.getString("billno"));//交易明细号

        // 账号，取解活单的活期账户
        depositDetail.setAccNo(getAcctNo());
        depositDetail.setAmount(depositBill.getBigDecimal("amount").setScale(6, RoundingMode.HALF_UP).toString());

        // 账户名
        DynamicObject finaccountf7 = depositBill.getDynamicObject("finaccountf7");
        // The reference on the bill is replaced by a cached load of bd_accountbanks, so acctname
        // and bank are read from the loaded record.
        finaccountf7 = TmcDataServiceHelper.loadSingleFromCache(finaccountf7.getPkValue(), "bd_accountbanks", "id,acctname,name,bank");
        depositDetail.setAccName(finaccountf7.getString("acctname"));

        // 开户行名称、开户行银联行号
        DynamicObject bankObj = TmcDataServiceHelper.loadSingle(finaccountf7.getDynamicObject("bank").getPkValue(), "bd_finorginfo", "union_number,name");
        depositDetail.setAcntBank(bankObj.getString("name"));
        depositDetail.setAcntBankNo(bankObj.getString("union_number"));

        // 原存款单据的定期账户
        String finAccountStr = depositBill.getDynamicObject("finbillno").getString("finaccount");
        // The original deposit holds its fixed account as text, so the account record is found by
        // matching bankaccountnumber. A blank text skips every fixed-account field.
        if (EmptyUtil.isNoEmpty(finAccountStr)) {
            QFilter filter = new QFilter("bankaccountnumber", "=", finAccountStr);
            DynamicObject fixedAccount = TmcDataServiceHelper.loadSingleFromCache("bd_accountbanks", "id,acctname,name,bank", filter.toArray());
            // The account number is sent as stored even when no account record matches it.
            depositDetail.setFixedAccNo(finAccountStr);
            // 查不到账户时账户名、开户行信息置为空串
            depositDetail.setFixedAccName("");
            depositDetail.setFixedAcntBank("");
            depositDetail.setFixedAcntBankNo("");
            if (EmptyUtil.isNoEmpty(fixedAccount)) {
                depositDetail.setFixedAccName(fixedAccount.getString("acctname"));
                // This is a second bank lookup, keyed by the bank reference on the found
                // fixed-account record. It reuses bankObj only after the current account's bank
                // values have already been copied into the detail.
                bankObj = TmcDataServiceHelper.loadSingleFromCache(fixedAccount.getDynamicObject("bank").getPkValue(), "bd_finorginfo", "union_number,name");
                depositDetail.setFixedAcntBank(bankObj.getString("name"));
                depositDetail.setFixedAcntBankNo(bankObj.getString("union_number"));
            }
        }

        depositDetail.setCurrency(getCurrency());

        // 释放日，未填写时由银行按当日支取
        Date redeemDate = depositBill.getDate("redeemdate");
        if (EmptyUtil.isNoEmpty(redeemDate)) {
            // Formatted as yyyyMMdd, the same form the other deposit sources use for dates.
            depositDetail.setDrawDate(DateUtils.formatString(redeemDate, "yyyyMMdd"));
        }

        // 原存款单的事项申请号，无则发送空串
        String reqNbr = Optional.ofNullable(depositBill.getDynamicObject("finbillno"))
                .map(r -> r.getString("reqnbr")).orElse("");
        depositDetail.setReqNbr(reqNbr);//事项申请号
        list.add(depositDetail);
        return list;
    }

    @Override
    public PayStatusBody getUpdateBody() {
        return null;
    }

    @Override
    public String getAcctNo() {
        // getDetail calls this method, so the detail's AccNo equals the header account.
        return depositBill.getDynamicObject("finaccountf7").getString("bankaccountnumber");
    }

    @Override
    public String getCurrency() {
        return depositBill.getDynamicObject("currency").getString("number");
    }

    @Override
    public String getBatchSeqId() {
        // This is the primary key, the same value used for the detail and batch sequence IDs
        // inside the detail.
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
