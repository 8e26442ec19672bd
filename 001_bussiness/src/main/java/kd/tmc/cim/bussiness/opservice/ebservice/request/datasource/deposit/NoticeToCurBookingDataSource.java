/*
 * Builds the single transaction detail for booking a draw from a notice deposit, or for cancelling
 * that booking. It works from a release apply bill and a bizType chosen by the caller. Both modes
 * send the apply bill's identifiers, the release amount, the current account with its bank, the
 * currency, and the notice account of the linked deposit. bizType then picks between the booking
 * fields (notice days, draw date and the deposit's request number) and the cancel fields (notify
 * id and the request number stored on the apply). Any bizType other than cancelbooking is handled
 * as a booking.
 */
package kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.deposit;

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
 * 通知存款预约支取、取消预约发报文数据来源
 * <p>
 * The source bill is the release apply (cim_deposit_apply). "booking" books a draw of the release
 * amount from the notice account of the linked deposit on the estimated date; "cancelbooking"
 * cancels the booking by the notice id and request number that the booking returned.
 */
public class NoticeToCurBookingDataSource implements IEBRequestDataSource {

    /**
     * 预约
     */
    public static final String BOOKING = "booking";

    /**
     * 取消预约
     */
    public static final String CANCEL_BOOKING = "cancelbooking";

    private final DynamicObject applyBill;

    /**
     * Only an exact match with CANCEL_BOOKING takes the cancel branch in getDetail.
     */
    private final String bizType;

    public NoticeToCurBookingDataSource(DynamicObject applyBill, String bizType) {
        this.applyBill = applyBill;
        this.bizType = bizType;
    }

    @Override
    public List<DepositDetail> getDetail() {
        List<DepositDetail> list = new ArrayList<>();
        DepositDetail depositDetail = new DepositDetail();
        depositDetail.setDetailSeqID(applyBill.getPkValue().toString());//交易明细序号
        depositDetail.setBatchSeqID(applyBill.getPkValue().toString());//交易批次序号
        depositDetail.setDetailBizNo(applyBill.getString("billno"));//交易明细号

        // 账号，取申请单的活期账户
        depositDetail.setAccNo(getAcctNo());
        // The amount comes from releaseamount, not amount, and is rounded half up to six decimals,
        // so 500.0000004 is sent as "500.000000".
        depositDetail.setAmount(applyBill.getBigDecimal("releaseamount").setScale(6, RoundingMode.HALF_UP).toString());

        // 账户名、开户行名称、开户行银联行号
        DynamicObject finaccountf7 = TmcDataServiceHelper.loadSingleFromCache(applyBill.getDynamicObject("finaccountf7").getPkValue(), "bd_accountbanks", "id,acctname,name,bank");
        depositDetail.setAccName(finaccountf7.getString("acctname"));
        // The bank record is loaded by the bank key on the reloaded current account.
        DynamicObject bankObj = TmcDataServiceHelper.loadSingleFromCache(finaccountf7.getDynamicObject("bank").getPkValue(), "bd_finorginfo", "union_number,name");
        depositDetail.setAcntBank(bankObj.getString("name"));
        depositDetail.setAcntBankNo(bankObj.getString("union_number"));
        depositDetail.setCurrency(getCurrency());

        // 关联存款单的通知存款账户。The deposit is reloaded by its own entity, because the
        // reference on the apply may not carry these fields.
        DynamicObject depositF7 = applyBill.getDynamicObject("deposit");
        // The entity name is taken from the reference itself, so the linked deposit is loaded from
        // whatever entity type the apply points to.
        DynamicObject deposit = TmcDataServiceHelper.loadSingleFromCache(depositF7.getPkValue(),
                depositF7.getDynamicObjectType().getName(), "id,finaccount,reqnbr,prenoticeday");
        depositDetail.setFixedAccNo(deposit.getString("finaccount"));

        // equals is called on the constant, so a null bizType gives false here and takes the
        // booking branch.
        if (CANCEL_BOOKING.equals(bizType)) {
            // 取消预约：通知单号、事项申请号取预约时银行返回的值
            depositDetail.setNotifyId(applyBill.getString("notifyid"));
            depositDetail.setReqNbr(applyBill.getString("reqnbr"));
        } else {
            // 预约：提前通知天数优先取申请单，其次取存款单
            String preNoticeDay = applyBill.getString("prenoticeday");
            // The apply's notice days win when filled. For example, an empty apply value with a
            // deposit value of "7" sends "7", while an apply value of "1" sends "1" whatever the
            // deposit holds.
            depositDetail.setInftyp(EmptyUtil.isNoEmpty(preNoticeDay) ? preNoticeDay : deposit.getString("prenoticeday"));
            Date estimateDate = applyBill.getDate("estimatedate");
            if (EmptyUtil.isNoEmpty(estimateDate)) {
                depositDetail.setDrawDate(DateUtils.formatString(estimateDate, "yyyyMMdd"));
            }
            // A booking uses the deposit's request number, while a cancel uses the number saved on
            // the apply.
            depositDetail.setReqNbr(deposit.getString("reqnbr"));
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
        // getDetail calls this method, so the header account and the detail's AccNo always match.
        return applyBill.getDynamicObject("finaccountf7").getString("bankaccountnumber");
    }

    @Override
    public String getCurrency() {
        return applyBill.getDynamicObject("currency").getString("number");
    }

    @Override
    public String getBatchSeqId() {
        return applyBill.getPkValue().toString();
    }

    @Override
    public String getBatchBizNo() {
        return applyBill.getString("billno");
    }

    @Override
    public String getExtData() {
        return null;
    }
}
