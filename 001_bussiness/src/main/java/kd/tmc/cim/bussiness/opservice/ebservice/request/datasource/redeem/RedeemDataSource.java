/*
 * Turns a wealth-product redemption bill into the single FinsubscribeDetail sent to the bank. The
 * detail gets the bill's primary key and billno as identifiers and takes the receiving account and
 * currency from the header getters. The holding data comes from the linked subscription. Depending
 * on the redemption way, the detail carries either an amount or copies with an optional unit
 * value. The header getters read the same bill, and there is no update body or extra data.
 */
package kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.redeem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.webapi.ebentity.biz.finsubscribe.FinsubscribeDetail;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusBody;

/**
 * 理财赎回发报文数据来源
 * <p>
 * The redemption bill (cim_redeem) names the holding through its subscription ("finbillno"):
 * product code, the bank's financing sequence number and securities account. An amount
 * redemption sends the amount; a copies redemption sends the copies and the unit value.
 */
public class RedeemDataSource implements IEBRequestDataSource {

    private final DynamicObject redeemBill;

    public RedeemDataSource(DynamicObject redeemBill) {
        this.redeemBill = redeemBill;
    }

    @Override
    public List<FinsubscribeDetail> getDetail() {
        List<FinsubscribeDetail> list = new ArrayList<>();
        FinsubscribeDetail detail = new FinsubscribeDetail();
        detail.setDetailSeqID(redeemBill.getPkValue().toString());//交易明细序号
        // The detail number and batch sequence ID reuse the header getters, so they equal the
        // billno and the primary key.
        detail.setDetailBizNo(getBatchBizNo());//交易明细号
        detail.setBatchSeqId(getBatchSeqId());
        detail.setAccNo(getAcctNo());
        detail.setCurrency(getCurrency());

        // 原申购单的产品代码、银行理财流水号、证券账号
        DynamicObject finSubscribe = redeemBill.getDynamicObject("finbillno");
        // These values are read from the finbillno reference as loaded with the bill; no reload
        // happens here.
        detail.setProductCode(finSubscribe.getString("productno"));
        detail.setBankFinancingSeqId(finSubscribe.getString("reqnbr"));
        detail.setSecuritiesAccNo(finSubscribe.getString("securitiesaccno"));

        String redeemWay = redeemBill.getString("redeemway");
        detail.setRedeemWay(redeemWay);
        // The way is sent as stored. Any way for which isAmountRedeem returns false takes the
        // copies branch, which sends copies instead of an amount.
        if (RedeemWayEnum.isAmountRedeem(redeemWay)) {
            detail.setAmount(redeemBill.getBigDecimal("amount").toPlainString());
        } else {
            detail.setNumber(redeemBill.getBigDecimal("copies").toPlainString());
            // The unit value is optional for online redemptions, so it is sent only when filled.
            BigDecimal iopv = redeemBill.getBigDecimal("iopv");
            // An empty or zero unit value leaves the price unset.
            if (EmptyUtil.isNoEmpty(iopv) && iopv.signum() != 0) {
                detail.setPrice(iopv.toPlainString());
            }
        }

        // 赎回日
        Date redeemDate = redeemBill.getDate("redeemdate");
        if (EmptyUtil.isNoEmpty(redeemDate)) {
            // Unlike the deposit sources, the redemption date is sent as yyyy-MM-dd, with dashes.
            detail.setEndDate(DateUtils.formatString(redeemDate, "yyyy-MM-dd"));
        }
        list.add(detail);
        return list;
    }

    @Override
    public PayStatusBody getUpdateBody() {
        return null;
    }

    @Override
    public String getAcctNo() {
        // 收款账户优先取账户引用，为空时取文本账号
        return EmptyUtil.isEmpty(redeemBill.getDynamicObject("recaccountf7")) ? redeemBill.getString("recaccount")
                : redeemBill.getDynamicObject("recaccountf7").getString("bankaccountnumber");
    }

    @Override
    public String getCurrency() {
        return redeemBill.getDynamicObject("currency").getString("number");
    }

    @Override
    public String getBatchSeqId() {
        // This is the primary key, the same value used as the detail sequence ID and the batch
        // sequence ID inside the detail.
        return redeemBill.getPkValue().toString();
    }

    @Override
    public String getBatchBizNo() {
        return redeemBill.getString("billno");
    }

    @Override
    public String getExtData() {
        return null;
    }
}
