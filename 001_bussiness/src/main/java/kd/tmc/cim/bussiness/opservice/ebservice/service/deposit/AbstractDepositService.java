/*
 * Template for bank-enterprise deposit calls. Each instance keeps one SyncStatusResult and fills
 * it from one of three outcomes: a parsed response body, a bank exception or a rollback. Each path
 * logs a trace entry against the bill from getDepositBill and sets or derives the result. It then
 * runs the subclass hook in a new transaction, which is marked for rollback and the error rethrown
 * if the hook fails. Subclasses supply the bill, its id and the three hooks. Callers read the
 * outcome through getEBResult after a handler has run.
 */
package kd.tmc.cim.bussiness.opservice.ebservice.service.deposit;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.tmc.fbp.common.log.PayLogger;
import kd.tmc.fbp.common.log.builder.PayTraceLogBankBillBuilder;
import kd.tmc.fbp.common.log.enums.PayLogLevelEnum;
import kd.tmc.fbp.common.log.enums.PayTraceLogStepEmum;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.deposit.DepositBody;
import kd.tmc.fbp.webapi.ebentity.biz.deposit.DepositDetail;

public abstract class AbstractDepositService implements IEBService<SyncStatusResult> {

    /**
     * Outcome shared by the three handlers; it is null until one of them runs, and each later
     * handler call replaces it.
     */
    private SyncStatusResult result;

    /**
     * Static, so one logger serves every subclass and instance.
     */
    private static final PayLogger traceLogger = PayLogger.create(AbstractDepositService.class);

    @Override
    public boolean validate() {
        return true;
    }

    @Override
    public void beforeRequest() {

    }

    @Override
    public void handleResultBody(String resultBody) {
        // Logged before parsing, so a trace entry exists even when the body cannot be parsed.
        traceLogger.logBatch(new PayTraceLogBankBillBuilder(Collections.singletonList(getDepositBill()),
                PayLogLevelEnum.INFO.getValue(), PayTraceLogStepEmum.PAY.getValue(),
                "处理银企响应报文", null, null).build());
        DepositBody depositBody = JSON.parseObject(resultBody, DepositBody.class);
        // The details may be null or empty; the subclass hook decides how to treat that.
        List<DepositDetail> details = depositBody.getDetails();
        // requiresNew makes the hook's saves commit or roll back apart from the caller's
        // transaction.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // The result is assigned only if the hook returns; on an exception it keeps its
                // earlier value, null on a first call.
                this.result = this.handleSuccessResult(details);
                traceLogger.logBatch(new PayTraceLogBankBillBuilder(Collections.singletonList(getDepositBill()),
                        PayLogLevelEnum.INFO.getValue(), PayTraceLogStepEmum.PAY.getValue(),
                        "处理银企响应报文结果", null, null).build());
            } catch (Exception e) {
                // Marked before rethrowing, so any partial saves made by the hook in this
                // transaction are undone when the handle closes.
                txHandle.markRollback();
                traceLogger.logBatch(new PayTraceLogBankBillBuilder(Collections.singletonList(getDepositBill()),
                        PayLogLevelEnum.ERROR.getValue(), PayTraceLogStepEmum.PAY.getValue(),
                        "处理银企响应报文产生异常", null, e).build());
                throw e;
            }
        }
    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        traceLogger.logBatch(new PayTraceLogBankBillBuilder(Collections.singletonList(getDepositBill()),
                PayLogLevelEnum.INFO.getValue(), PayTraceLogStepEmum.PAY.getValue(),
                "处理异常信息", null, e).build());
        // The ERROR result is built before the hook runs, so getEBResult still reports the error
        // message even if the hook throws.
        this.result = new SyncStatusResult();
        this.result.setStatusCode(EBResultStatusCode.ERROR);
        this.result.setErrMsg(errMsg);
        this.result.setBankBillId(getDepositBillId());
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                this.handleEBException();
            } catch (Exception ee) {
                txHandle.markRollback();
                traceLogger.logBatch(new PayTraceLogBankBillBuilder(Collections.singletonList(getDepositBill()),
                        PayLogLevelEnum.ERROR.getValue(), PayTraceLogStepEmum.PAY.getValue(),
                        "处理异常时产生异常", null, ee).build());
                throw ee;
            }
        }
    }

    @Override
    public void rollback(String errMsg, Exception e) {
        // Unlike the exception path, this log entry also carries errMsg.
        traceLogger.logBatch(new PayTraceLogBankBillBuilder(Collections.singletonList(getDepositBill()),
                PayLogLevelEnum.INFO.getValue(), PayTraceLogStepEmum.PAY.getValue(),
                "处理回滚信息", errMsg, e).build());
        // As in handleEBException, the ROLLBACK result is set before the hook, so it survives a
        // failing hook.
        this.result = new SyncStatusResult();
        this.result.setStatusCode(EBResultStatusCode.ROLLBACK);
        this.result.setErrMsg(errMsg);
        this.result.setBankBillId(getDepositBillId());
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                this.handleRollbackResult();
            } catch (Exception ee) {
                txHandle.markRollback();
                traceLogger.logBatch(new PayTraceLogBankBillBuilder(Collections.singletonList(getDepositBill()),
                        PayLogLevelEnum.INFO.getValue(), PayTraceLogStepEmum.PAY.getValue(),
                        "处理回滚信息时产生异常", errMsg, ee).build());
                throw ee;
            }
        }
    }

    @Override
    public SyncStatusResult getEBResult() {
        // Returns null until one of the three handlers has run.
        return this.result;
    }

    /**
     * 处理回执响应成功的结果
     * @param details 回执明细
     */
    protected abstract SyncStatusResult handleSuccessResult(List<DepositDetail> details);

    /**
     * 处理回执异常
     */
    protected abstract void handleEBException();

    /**
     * 处理回滚单据
     */
    protected abstract void handleRollbackResult();

    /**
     * 获取资金单据ID
     * @return 资金单据ID
     */
    protected abstract Long getDepositBillId();

    /**
     * 获取资金单据
     * @return 资金单据
     */
    protected abstract DynamicObject getDepositBill();
}
