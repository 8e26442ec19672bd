/*
 * Builds one FinsubscribeDetail for a product subscription request from the subscription bill
 * given at construction. The amount precision and the cash/transfer flag depend on the category
 * number of the settlement account's bank. getBankCateNumber finds that number through two cached
 * loads, first bd_accountbanks and then bd_finorginfo. getAmount and getCshDraFlag each call it,
 * so one getDetail runs the lookup twice. Dates are formatted yyyy-MM-dd, and the roll days and
 * end date are filled only when the bill has an expiry date.
 */
package kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.finsubscribe;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.cim.common.enums.ExpireRedepositTypeEnum;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.webapi.ebentity.biz.finsubscribe.FinsubscribeDetail;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusBody;

public class FinSubscribeDataSource implements IEBRequestDataSource {
    private final DynamicObject finSubscribeBill;

    public FinSubscribeDataSource(DynamicObject finSubscribeBill) {
        this.finSubscribeBill = finSubscribeBill;
    }

    @Override
    public List<FinsubscribeDetail> getDetail() {
        List<FinsubscribeDetail> list = new ArrayList<>();
        FinsubscribeDetail finsubscribeDetail = new FinsubscribeDetail();
        finsubscribeDetail.setDetailSeqID(finSubscribeBill.getPkValue().toString());//交易明细序号
        // Reuses the batch getters so the detail's business number and batch sequence ID match the
        // batch values.
        finsubscribeDetail.setDetailBizNo(getBatchBizNo());//交易明细号
        finsubscribeDetail.setBatchSeqId(getBatchSeqId());
        finsubscribeDetail.setAccNo(getAcctNo());
        finsubscribeDetail.setProductCode(finSubscribeBill.getString("productno"));
        finsubscribeDetail.setCurrency(finSubscribeBill.getDynamicObject("currency").getString("number"));
        String redeemway = finSubscribeBill.getString("redeemway");
        finsubscribeDetail.setRedeemWay(redeemway);

        // The text's scale depends on the bank category; see getAmount.
        finsubscribeDetail.setAmount(getAmount());
        finsubscribeDetail.setNumber(finSubscribeBill.getString("buycopies"));
        // The price is the bill's iopv value as BigDecimal text.
        finsubscribeDetail.setPrice(finSubscribeBill.getBigDecimal("iopv").toString());

        if (EmptyUtil.isNoEmpty(finSubscribeBill.getDate("expiredate"))) {
            // Roll days are TermHelper.getDiffDays between the value date and the expiry date,
            // sent as text. Without an expiry date, neither the roll days nor the end date is set.
            finsubscribeDetail.setRollDate(TermHelper.getDiffDays(finSubscribeBill.getDate("valuedate"), finSubscribeBill.getDate("expiredate")) + "");
            finsubscribeDetail.setEndDate(DateUtils.formatString(finSubscribeBill.getDate("expiredate"), "yyyy-MM-dd"));
        }
        finsubscribeDetail.setFollFlag(getFollFlag(finSubscribeBill));
        finsubscribeDetail.setCshDraFlag(getCshDraFlag());
        // The start date is always formatted from valuedate, whether or not an expiry date exists.
        finsubscribeDetail.setStartDate(DateUtils.formatString(finSubscribeBill.getDate("valuedate"), "yyyy-MM-dd"));
        list.add(finsubscribeDetail);
        return list;
    }

    //现金/划款标志
    private String getCshDraFlag() {
        // "BC-0031" gives "N" and "BC-0024" gives "0"; any other or null category gives an empty
        // string.
        String cshDraFlag = "";
        String bankCateNumber = getBankCateNumber();
        if ("BC-0031".equals(bankCateNumber)) {
            cshDraFlag = "N";
        } else if ("BC-0024".equals(bankCateNumber)) {
            cshDraFlag = "0";
        }
        return cshDraFlag;
    }

    //根据银企云客户档案银行类别确定入参份数/金额精度
    private String getAmount() {
        // "BC-0031" truncates toward zero to a whole number, so 1234.56 becomes "1234". "BC-0024"
        // truncates to two decimals, so 1234.567 becomes "1234.56". Other categories keep the
        // stored scale.
        String bankCateNumber = getBankCateNumber();
        if ("BC-0031".equals(bankCateNumber)) {
            return finSubscribeBill.getBigDecimal("amount").setScale(0, RoundingMode.DOWN).toString();
        } else if ("BC-0024".equals(bankCateNumber)) {
            return finSubscribeBill.getBigDecimal("amount").setScale(2, RoundingMode.DOWN).toString();
        }
        return finSubscribeBill.getBigDecimal("amount").toString();
    }

    //银企云客户档案银行类别
    private String getBankCateNumber() {
        //查询结算银行账户
        DynamicObject settleAccount = finSubscribeBill.getDynamicObject("settleaccount");
        // Reloads the settlement account by its key to get its bank reference. That bank is then
        // loaded with only the bank_cate field.
        DynamicObject finAccount = TmcDataServiceHelper.loadSingleFromCache(settleAccount.getPkValue(), "bd_accountbanks", "id,acctname,name,bank");
        //查询账户所属银行
        DynamicObject finOrg = TmcDataServiceHelper.loadSingleFromCache(finAccount.getDynamicObject("bank").getPkValue(), "bd_finorginfo", "bank_cate");
        // The dotted path reads the number of the referenced bank category.
        return finOrg.getString("bank_cate.number");
    }


    /**
     * "2" when expireredeposit equals the NOREDEPOSIT value, and "1" for anything else, including
     * empty or null.
     */
    private String getFollFlag(DynamicObject finSubscribeBill) {
        String expirereDeposit = finSubscribeBill.getString("expireredeposit");//是否到期再投资
        if (ExpireRedepositTypeEnum.NOREDEPOSIT.getValue().equals(expirereDeposit)) {//不投资
            return "2";
        }
        return "1";//投资
    }

    @Override
    public PayStatusBody getUpdateBody() {
        return null;
    }

    @Override
    public String getAcctNo() {
        // Read directly from the bill's settleaccount reference, without the reload that
        // getBankCateNumber does.
        return finSubscribeBill.getDynamicObject("settleaccount").getString("bankaccountnumber");
    }

    @Override
    public String getCurrency() {
        return finSubscribeBill.getDynamicObject("currency").getString("number");
    }

    @Override
    public String getBatchSeqId() {
        // Also used as the detail sequence ID and batch sequence ID in getDetail.
        return finSubscribeBill.getPkValue().toString();
    }

    @Override
    public String getBatchBizNo() {
        return finSubscribeBill.getString("billno");
    }

    @Override
    public String getExtData() {
        return null;
    }
}
