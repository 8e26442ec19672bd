/*
 * Sends a buy or redeem financing request for one bill, chosen by the bill's entity name:
 * cim_finsubscribe goes out as buyFinancing with FinSubscribeDataSource, and cim_redeem as
 * redeemFinancing with RedeemDataSource, both through FinSubscribeRequestBuilder. Each outcome
 * handler stores a SyncStatusResult in the shared result field and then writes the bill back in a
 * new transaction. rollback clears bebankstatus and submittime, and handleEBException sets NC,
 * plus finservicestatus for subscriptions. handleResultBody passes the returned details to
 * FinSubscribeHelper or RedeemBillHelper. Every handler writes trace entries through one static
 * PayLogger, and a failure inside its transaction is logged, marked for rollback and rethrown.
 */
package kd.tmc.cim.bussiness.opservice.ebservice.service.finsubscribe;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.bussiness.opservice.ebservice.request.FinSubscribeRequestBuilder;
import kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.finsubscribe.FinSubscribeDataSource;
import kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.redeem.RedeemDataSource;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.helper.FinSubscribeHelper;
import kd.tmc.cim.common.helper.RedeemBillHelper;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.log.PayLogger;
import kd.tmc.fbp.common.log.builder.PayTraceLogBankBillBuilder;
import kd.tmc.fbp.common.log.enums.PayLogLevelEnum;
import kd.tmc.fbp.common.log.enums.PayTraceLogStepEmum;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.finsubscribe.FinsubscribeBody;
import kd.tmc.fbp.webapi.ebentity.biz.finsubscribe.FinsubscribeDetail;

/**
 * 理财申购、赎回业务的在线服务(实时服务)
 **/
public class FinSubscribeOnlineService implements IEBService<SyncStatusResult> {

    /**
     * Every handler sets fields on this same instance and saves it.
     */
    private final DynamicObject finSubscribeBill;
    /**
     * Null until a handler assigns it; getEBResult exposes it as is.
     */
    private SyncStatusResult result;
    /**
     * Static, so all instances share it; each entry is built by PayTraceLogBankBillBuilder from a
     * one-element list holding the bill.
     */
    private final static PayLogger traceLogger = PayLogger.create(FinSubscribeOnlineService.class);

    public FinSubscribeOnlineService(DynamicObject finSubscribeBill) {
        this.finSubscribeBill = finSubscribeBill;
    }

    // 银企理财阶段没有复杂的校验逻辑
    @Override
    public boolean validate() {
        return true;
    }

    @Override
    public void beforeRequest() {}

    @Override
    public void rollback(String errMsg, Exception e) {
        // Logged at INFO with step PAY before anything changes, carrying errMsg and the original
        // exception.
        traceLogger.logBatch( new PayTraceLogBankBillBuilder(
                Collections.singletonList(getFinSubscribeBill()),
                PayLogLevelEnum.INFO.getValue(),
                PayTraceLogStepEmum.PAY.getValue(),
                "处理回滚信息", errMsg, e).build());

        // 银企理财阶段回滚时，只需将提交时间和银企状态清空即可
        result = new SyncStatusResult();
        // The ROLLBACK result is set before the save, so it stays in place even if the save below
        // throws.
        result.setStatusCode(EBResultStatusCode.ROLLBACK);
        result.setErrMsg(errMsg);
        result.setBankBillId(getFinsubscribeBillId());

        // SaveServiceHelper saves inside a transaction opened by TX.requiresNew; if the save
        // throws, the transaction is marked for rollback, the failure is logged with errMsg and
        // the new exception, and that exception is rethrown.
        try (TXHandle txHandle = TX.requiresNew()){
            try{
                finSubscribeBill.set("bebankstatus", null);
                finSubscribeBill.set("submittime", null);
                SaveServiceHelper.save(new DynamicObject[] { finSubscribeBill });
            }catch (Exception ex){
                txHandle.markRollback();
                traceLogger.logBatch( new PayTraceLogBankBillBuilder(
                        Collections.singletonList(getFinSubscribeBill()),
                        PayLogLevelEnum.INFO.getValue(),
                        PayTraceLogStepEmum.PAY.getValue(),
                        "处理回滚信息时产生异常", errMsg, ex).build());

                throw ex;
            }
        }
    }

    public void handleEBException(String resultBody, String errMsg, Exception e) {
        // The exception is logged at INFO with no message text; errMsg goes only into the result.
        traceLogger.logBatch( new PayTraceLogBankBillBuilder(
                Collections.singletonList(getFinSubscribeBill()),
                PayLogLevelEnum.INFO.getValue(),
                PayTraceLogStepEmum.PAY.getValue(),
                "处理异常信息", null, e).build());

        result = new SyncStatusResult();
        result.setStatusCode(EBResultStatusCode.ERROR);
        result.setErrMsg(errMsg);
        result.setBankBillId(getFinsubscribeBillId());
        // 异常时将银企状态置为NC，申购单的金融业务状态置为subscribe_ing
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                finSubscribeBill.set("bebankstatus", BeBillStatusEnum.NC.getValue());
                // 申购单中使用 finservicestatus 字段来表示金融业务状态
                if("cim_finsubscribe".equals(getEntityName())){
                    finSubscribeBill.set("finservicestatus", FinServiceStatusEnum.subscribe_ing.getValue());
                }
                // A single save writes the fields set above; for a cim_redeem bill only
                // bebankstatus has changed.
                SaveServiceHelper.save(new DynamicObject[] { finSubscribeBill });
            }catch (Exception ex){
                // As in rollback, the ERROR result is already set; the failed save is logged at
                // ERROR with resultBody as its message and then rethrown.
                txHandle.markRollback();
                traceLogger.logBatch( new PayTraceLogBankBillBuilder(
                        Collections.singletonList(getFinSubscribeBill()),
                        PayLogLevelEnum.ERROR.getValue(),
                        PayTraceLogStepEmum.PAY.getValue(),
                        "处理异常时产生异常", resultBody, ex).build());

                throw ex;
            }
        }
    }

    @Override
    public void handleResultBody(String resultBody) {
        traceLogger.logBatch( new PayTraceLogBankBillBuilder(
                Collections.singletonList(getFinSubscribeBill()),
                PayLogLevelEnum.INFO.getValue(),
                PayTraceLogStepEmum.PAY.getValue(),
                "处理银企响应报文", null, null).build());

        // fastjson parses the body into FinsubscribeBody, and the details are passed to
        // handleSuccessResult as returned.
        FinsubscribeBody finsubscribeBody = JSON.parseObject(resultBody, FinsubscribeBody.class);
        List<FinsubscribeDetail> details = finsubscribeBody.getDetails();

        // The helper updates to the bill run in a transaction of their own, and result is assigned
        // only when handleSuccessResult returns, so on failure it keeps its previous value while
        // the transaction is marked for rollback and the error is logged and rethrown.
        try(TXHandle txHandle = TX.requiresNew()){
            try {
                result = handleSuccessResult(details);
                traceLogger.logBatch( new PayTraceLogBankBillBuilder(
                        Collections.singletonList(getFinSubscribeBill()),
                        PayLogLevelEnum.INFO.getValue(),
                        PayTraceLogStepEmum.PAY.getValue(),
                        "处理银企响应报文结果", null, null).build());
            }catch (Exception e){
                txHandle.markRollback();
                traceLogger.logBatch( new PayTraceLogBankBillBuilder(
                        Collections.singletonList(getFinSubscribeBill()),
                        PayLogLevelEnum.ERROR.getValue(),
                        PayTraceLogStepEmum.PAY.getValue(),
                        "处理银企响应报文产生异常", null, e).build());
                throw e;
            }
        }
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        FinSubscribeDataSource dataSource;
        // Both branches use the same builder type and differ only in sub-type string and data
        // source; any other entity name yields null.
        if("cim_finsubscribe".equals(getEntityName())){
            dataSource = new FinSubscribeDataSource(finSubscribeBill);
            return new FinSubscribeRequestBuilder("buyFinancing", dataSource);
        }else if("cim_redeem".equals(getEntityName())){
            RedeemDataSource dataSource2 = new RedeemDataSource(finSubscribeBill);
            return new FinSubscribeRequestBuilder("redeemFinancing", dataSource2);
        }
        return null;
    }

    @Override
    public String getEntityName() {
        return finSubscribeBill.getDataEntityType().getName();
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        BankLogInfo logInfo = new BankLogInfo();
        logInfo.setSourceId(finSubscribeBill.getLong("id"));
        logInfo.setBillNo(finSubscribeBill.getString("billno"));
        logInfo.setEntityName(getEntityName());
        // The org reference's primary key is cast to Long for the log entry.
        logInfo.setOrgid((Long) finSubscribeBill.getDynamicObject("org").getPkValue());
        return logInfo;
    }

    @Override
    public SyncStatusResult getEBResult() {
        return result;
    }

    @Override
    public Long getBankCateId() {
        // FinSubscribeHelper resolves the bank category for both bill types, given the bill and
        // its entity name.
        return FinSubscribeHelper.getBankCateId(finSubscribeBill, getEntityName());
    }

    private DynamicObject getFinSubscribeBill() {
        return this.finSubscribeBill;
    }

    /**
     * 处理申购单或赎回单的结果报文
     * @param details：返回的重点字段明细
     */
    private SyncStatusResult handleSuccessResult(List<FinsubscribeDetail> details){
        SyncStatusResult syncInfo = new SyncStatusResult();
        // 判断是理财申购单还是理财赎回单，分别处理
        if("cim_finsubscribe".equals(getEntityName())){
            // The matching helper applies the returned details to the bill; both branches pass
            // false as the third argument.
            FinSubscribeHelper.dealResponseResult(details, finSubscribeBill, false);
        }else if("cim_redeem".equals(getEntityName())){
            RedeemBillHelper.dealResponseResult(details, finSubscribeBill, false);
        }
        // 取首条明细的批次号
        syncInfo.setBatchSeqId(details.get(0).getBatchSeqId());
        // The message is cleared and the bill's Long primary key is recorded, so each success
        // result built here carries its bill id.
        syncInfo.setStatusCode(EBResultStatusCode.SUCCESS);
        syncInfo.setErrMsg(null);
        syncInfo.setBankBillId((Long)finSubscribeBill.getPkValue());
        return syncInfo;
    }

    /**
     * Protected, so subclasses can use it; rollback and handleEBException take the result's bill
     * id from here, while handleSuccessResult reads the key directly.
     */
    protected Long getFinsubscribeBillId() {
        return (Long)this.finSubscribeBill.getPkValue();
    }
}
