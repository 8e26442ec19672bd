/*
 * Keeps a fixed deposit bill in step with the payment bill pushed from it, as the deposit-side
 * handler of the AbstractPayBillWriteBackService framework. It supplies the framework with the
 * deposit via getSourceBill, its currency id and the amount it must pay. Validation hooks run the
 * base checks, then the deposit payment rules, then the online pay-type check. Every execute hook
 * goes to payBillWriteBack, which records or clears the linked pay bill id and locked amount and
 * saves the deposit in its own transaction.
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
 * @Description 定期存单回写付款单
 */
public class Deposit2PayBillWriteBackService extends AbstractPayBillWriteBackService {

    /**
     * 需要查询的源单字段
     */
    private static final String selectProps = "id,billno,currency,paybill,lockpayamt,amount," +
            "accepttransfer,transferamount,tradechannel,investvarieties,isredepositgenerate,isinit,eassrcid," +
            "bebankstatus,billstatus,bizstatus";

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
        // A failed deposit rule throws before the online pay-type check is reached.
        super.doSaveValidateExecute(param, sourceBill);
        this.validateBizCore(param, sourceBill);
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
        this.validateBizCore(param, sourceBill);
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
        this.validateBizCore(param, sourceBill);
        BizBill2PayBillWriteBackHelper.checkPayTypeWhenOnline(param, sourceBill);
    }

    @Override
    protected DynamicObject getSourceBill(PayBillWriteBackParam.PayBillInfo payBillInfo) {
        return TmcDataServiceHelper.loadSingle("cim_deposit", selectProps,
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
        // A deposit that accepts a transfer pays its transfer amount; otherwise it pays the full
        // deposit amount.
        if (sourceBill.getBoolean("accepttransfer")) {
            return sourceBill.getBigDecimal("transferamount");
        }
        return sourceBill.getBigDecimal("amount");
    }

    /**
     * @Description 支付类单据支付单回写逻辑
     * @Param [param, sourceBill]
     * @Return void
     */
    private void payBillWriteBack(PayBillWriteBackParam param, DynamicObject sourceBill) {
        PayBillWriteBackParam.PayBillInfo payBill = param.getPayBill();
        String operateKey = param.getOperate();
        // These defaults clear the link: any operation other than save or submit, delete and
        // consign included, writes pay bill 0 and locked amount 0.
        Long payBillId = 0L;
        BigDecimal lockAmt = BigDecimal.ZERO;
        switch (operateKey) {
            case "save":
            case "submit":
                // Save and submit record which pay bill is linked and lock its amount against the
                // deposit.
                payBillId = payBill.getPayBillId();
                lockAmt = payBill.getAmount();
                break;
            case "delete":
            case "consign":
                break;
        }
        // Set on the deposit loaded with selectProps, which lists both fields; the save below
        // persists them.
        sourceBill.set("paybill", payBillId);
        sourceBill.set("lockpayamt", lockAmt);

        // Saved in a new transaction so the write-back commits or rolls back apart from the
        // caller's. A failed save marks it for rollback and is rethrown as a KDBizException
        // carrying the original message.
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
     * @Param [param, sourceBill]
     * @Return void
     */
    private void validateBizCore(PayBillWriteBackParam param, DynamicObject sourceBill) {
        // 支付校验来源
        String msg = PushPayBillVerifyHelper.verifyDepositBill(sourceBill, param.getPayBill().getAmount(), "");
        // Any non-empty message from the deposit rules, checked against this payment's amount,
        // stops the operation and is shown as the error.
        if (EmptyUtil.isNoEmpty(msg)) {
            throw new KDBizException(msg);
        }
    }
}
