package kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.deposit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.cim.common.enums.ExpireRedepositTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.webapi.ebentity.biz.deposit.DepositDetail;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusBody;

/**
 * 活期转定期发报文数据来源
 * <p>
 * The money leaves the settlement account of the deposit bill (cim_deposit). The term in months
 * (deadline), the value date, the agreed rate and the redeposit way go with it; the fixed account
 * is sent only when the bill already names one, otherwise the bank opens it.
 */
public class CurrentToFixedDataSource implements IEBRequestDataSource {

    private final DynamicObject depositBill;

    public CurrentToFixedDataSource(DynamicObject depositBill) {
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
        // Amount goes out with six decimals, rounded half up, as in the other deposit sources.
        depositDetail.setAmount(depositBill.getBigDecimal("amount").setScale(6, RoundingMode.HALF_UP).toString());

        // 账户名、开户行名称、开户行银联行号
        DynamicObject settleAccount = TmcDataServiceHelper.loadSingleFromCache(depositBill.getDynamicObject("settleaccount").getPkValue(), "bd_accountbanks", "id,acctname,name,bank");
        depositDetail.setAccName(settleAccount.getString("acctname"));
        DynamicObject bankObj = TmcDataServiceHelper.loadSingleFromCache(settleAccount.getDynamicObject("bank").getPkValue(), "bd_finorginfo", "union_number,name");
        depositDetail.setAcntBank(bankObj.getString("name"));
        depositDetail.setAcntBankNo(bankObj.getString("union_number"));

        depositDetail.setCurrency(getCurrency());

        // 存期（月数）、起息日、利率
        depositDetail.setTerm(depositBill.getString("deadline"));
        Date intDate = depositBill.getDate("intdate");
        if (EmptyUtil.isNoEmpty(intDate)) {
            depositDetail.setStartDate(DateUtils.formatString(intDate, "yyyyMMdd"));
        }
        BigDecimal rate = depositBill.getBigDecimal("interestrate");
        if (EmptyUtil.isNoEmpty(rate) && rate.signum() != 0) {
            depositDetail.setRate(rate.toPlainString());
        }

        // 到期续存方式
        depositDetail.setNextDepositType(getNextDepositType(depositBill.getString("expireredeposit")));

        // 定期账户，单据已指定时才发送
        String finAccount = depositBill.getString("finaccount");
        if (EmptyUtil.isNoEmpty(finAccount)) {
            depositDetail.setFixedAccNo(finAccount);
        }
        list.add(depositDetail);
        return list;
    }

    /**
     * 到期续存方式转为银行的续存类型
     * <p>
     * Only the automatic ways have a bank code: "1" principal, "2" principal and interest; every
     * other way, including none, is sent as "0".
     */
    private String getNextDepositType(String expireRedeposit) {
        if (ExpireRedepositTypeEnum.PRINCIPALREDEPOSIT.getValue().equals(expireRedeposit)) {
            return "1";
        } else if (ExpireRedepositTypeEnum.PRINCIPALINTREDEPOSIT.getValue().equals(expireRedeposit)) {
            return "2";
        }
        return "0";
    }

    @Override
    public PayStatusBody getUpdateBody() {
        return null;
    }

    @Override
    public String getAcctNo() {
        return depositBill.getDynamicObject("settleaccount").getString("bankaccountnumber");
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
