/*
 * Keeps a wealth subscription bill in step with the payment bill pushed from it, as the
 * subscription-side handler of the AbstractPayBillWriteBackService framework. It supplies the
 * framework with the subscription via getSourceBill, its currency id and its payable amount.
 * Validation hooks run the base checks, then the subscription payment rules, then the online
 * pay-type check. Every execute hook goes to payBillWriteBack, which records or clears the linked
 * pay bill, locked amount and pushed-to-pay flag and saves the bill in its own transaction.
 */
package kd.tmc.cim.mservice.paybill;

import java.math.BigDecimal;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.helper.PushPayBillVerifyHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.inst.helper.BizBill2PayBillWriteBackHelper;
import kd.tmc.fbp.service.paywriteback.AbstractPayBillWriteBackService;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackParam;

/**
 * @ClassName Finsub2PayBillWriteBackService
 * @Description 现金管理理财认购单回写付款单
 **/
public class Finsub2PayBillWriteBackService extends AbstractPayBillWriteBackService {

    /**
     * 需要查询的源单字段
     */
    private static final String selectProps = "id,billno,currency,paybill,lockpayamt,amount,tradechannel," +
            "isinit,isrenewal,eassrcid,bebankstatus,ispushpay,billstatus,finservicestatus";

    @Override
    protected void doSaveExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        this.payBillWriteBack(param, sourceBill);
    }

    @Override
    protected void doSubmitExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        this.payBillWriteBack(param, sourceBill);
    }

    @Override
    protected void doDeleteExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        this.payBillWriteBack(param, sourceBill);
    }

    @Override
    protected void doChargebackExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        this.payBillWriteBack(param, sourceBill);
    }

    @Override
    protected void doRenoteExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        this.payBillWriteBack(param, sourceBill);
    }

    /**
     * @Description 暂存之前的校验
     * @Param [param, sourceBill]
     * @Return void
     */
    @Override
    protected void doSaveValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        // A failed subscription rule throws before the online pay-type check is reached.
        super.doSaveValidateExecute(param, sourceBill);
        this.validateBizCore(sourceBill);
        BizBill2PayBillWriteBackHelper.checkPayTypeWhenOnline(param, sourceBill);
    }

    /**
     * @Description 提交之前的校验
     * @Param [param, sourceBill]
     * @Return void
     */
    @Override
    protected void doSubmitValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        super.doSubmitValidateExecute(param, sourceBill);
        this.validateBizCore(sourceBill);
        BizBill2PayBillWriteBackHelper.checkPayTypeWhenOnline(param, sourceBill);
    }

    /**
     * @Description 付款之前的校验
     * @Param [param, sourceBill]
     * @Return void
     */
    @Override
    protected void doPayValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        super.doPayValidateExecute(param, sourceBill);
        this.validateBizCore(sourceBill);
        BizBill2PayBillWriteBackHelper.checkPayTypeWhenOnline(param, sourceBill);
    }

    @Override
    protected DynamicObject getSourceBill(PayBillWriteBackParam.PayBillInfo payBillInfo) {
        return TmcDataServiceHelper.loadSingle("cim_finsubscribe", selectProps,
                new QFilter[]{new QFilter("id", "=", payBillInfo.getSourceBillId())});
    }

    @Override
    protected Long getSourceBillCurrencyId(DynamicObject sourceBill) {
        // Returns 0 when the bill or its currency is null.
        return Optional.ofNullable(sourceBill).map(r -> r.getDynamicObject("currency"))
                .map(r -> r.getLong("id")).orElse(0L);
    }

    @Override
    protected BigDecimal getSourceBillPayAmount(DynamicObject sourceBill) {
        // A null amount is treated as zero, so the framework always receives a number.
        return Optional.ofNullable(sourceBill.getBigDecimal("amount")).orElse(BigDecimal.ZERO);
    }

    /**
     * @Description 支付类单据支付单回写逻辑
     * @Param [param, sourceBill]
     * @Return void
     */
    private void payBillWriteBack(PayBillWriteBackParam param, DynamicObject sourceBill) {
        PayBillWriteBackParam.PayBillInfo payBill = param.getPayBill();
        String operateKey = param.getOperate();
        // These defaults clear the link: any operation other than save or submit writes pay bill
        // 0, locked amount 0 and a false push flag.
        Long payBillId = 0L;
        BigDecimal lockAmt = BigDecimal.ZERO;
        Boolean isPushPay = false;
        switch (operateKey) {
            case "save":
            case "submit":
                // Save and submit link the pay bill, lock its amount and mark the subscription as
                // pushed to payment.
                payBillId = payBill.getPayBillId();
                lockAmt = payBill.getAmount();
                isPushPay = true;
                break;
            case "delete":
            case "consign":
                break;
        }
        // Set on the bill loaded with selectProps, which lists all three fields; the save below
        // persists them.
        sourceBill.set("paybill", payBillId);
        sourceBill.set("ispushpay", isPushPay);
        sourceBill.set("lockpayamt", lockAmt);

        // Saved in a new transaction so the write-back commits or rolls back apart from the
        // caller's. A failed save marks it for rollback and is rethrown as a KDBizException with
        // the original message.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{sourceBill});
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * @Description 校验业务类型
     * @Param [sourceBill]
     * @Return void
     */
    private void validateBizCore(DynamicObject sourceBill) {
        // 调用PushPayBillVerifyHelper中的支付校验规则
        String msg = PushPayBillVerifyHelper.verifyFinsubBill(sourceBill);
        // Unlike the deposit check, the subscription rules take no payment amount; any non-empty
        // message stops the operation as the error.
        if (EmptyUtil.isNoEmpty(msg)) {
            throw new KDBizException(msg);
        }
    }
}
