// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.service.paywriteback;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

/**
 * Writes a pay bill's operation back to the business bill it was pushed from. execute finds the
 * source bill, runs the operation's checks (save, submit and pay: the base checks that currency
 * and amount fit the source bill, then the subclass's own) and its write-back.
 */
public abstract class AbstractPayBillWriteBackService {

    /** Runs the write-back of one pay bill operation; a failed check throws a KDBizException. */
    public void execute(PayBillWriteBackParam param) {
        DynamicObject sourceBill = getSourceBill(param.getPayBill());
        if (sourceBill == null) {
            throw new KDBizException(String.format("付款单的来源单据（主键 %s）不存在。", param.getPayBill().getSourceBillId()));
        }
        switch (param.getOperate()) {
            case "save" -> {
                doSaveValidateExecute(param, sourceBill);
                doSaveExecute(param, sourceBill);
            }
            case "submit" -> {
                doSubmitValidateExecute(param, sourceBill);
                doSubmitExecute(param, sourceBill);
            }
            case "pay" -> doPayValidateExecute(param, sourceBill);
            case "delete" -> doDeleteExecute(param, sourceBill);
            case "chargeback" -> doChargebackExecute(param, sourceBill);
            case "renote" -> doRenoteExecute(param, sourceBill);
            default -> throw new KDBizException("付款单操作 " + param.getOperate() + " 没有回写。");
        }
    }

    protected abstract DynamicObject getSourceBill(PayBillWriteBackParam.PayBillInfo payBillInfo);

    /** The source bill's currency id, 0 when it has none. */
    protected abstract Long getSourceBillCurrencyId(DynamicObject sourceBill);

    /** What the source bill has to pay. */
    protected abstract BigDecimal getSourceBillPayAmount(DynamicObject sourceBill);

    protected abstract void doSaveExecute(PayBillWriteBackParam param, DynamicObject sourceBill);

    protected abstract void doSubmitExecute(PayBillWriteBackParam param, DynamicObject sourceBill);

    protected abstract void doDeleteExecute(PayBillWriteBackParam param, DynamicObject sourceBill);

    protected abstract void doChargebackExecute(PayBillWriteBackParam param, DynamicObject sourceBill);

    protected abstract void doRenoteExecute(PayBillWriteBackParam param, DynamicObject sourceBill);

    protected void doSaveValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        validatePayBill(param, sourceBill);
    }

    protected void doSubmitValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        validatePayBill(param, sourceBill);
    }

    protected void doPayValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        validatePayBill(param, sourceBill);
    }

    /** The pay bill must be in the source bill's currency and must not pay more than the source bill has to pay. */
    private void validatePayBill(PayBillWriteBackParam param, DynamicObject sourceBill) {
        PayBillWriteBackParam.PayBillInfo payBill = param.getPayBill();
        Long sourceCurrency = getSourceBillCurrencyId(sourceBill);
        if (sourceCurrency != null && sourceCurrency != 0L && payBill.getCurrencyId() != 0L
                && !sourceCurrency.equals(payBill.getCurrencyId())) {
            throw new KDBizException("付款单的币别与来源单据的币别不一致。");
        }
        BigDecimal payable = getSourceBillPayAmount(sourceBill);
        if (payable != null && payBill.getAmount().compareTo(payable) > 0) {
            throw new KDBizException(String.format("付款金额 %s 大于来源单据的应付金额 %s。",
                    payBill.getAmount().toPlainString(), payable.toPlainString()));
        }
    }
}
