/*
 * Queries the bank-enterprise channel for the current state of one deposit bill and applies the
 * returned details to that bill. It implements the service interface directly rather than through
 * the deposit base, and keeps a plain EBResult. The response handler needs at least one detail and
 * marks success. The exception handler records ERROR with any bank error code, then sets the
 * bill's bank status in a new transaction. Rollback only records a result and leaves the bill
 * untouched. The query sub-type is chosen from the bill's entity name.
 */
package kd.tmc.cim.bussiness.opservice.ebservice.service.deposit;

import com.alibaba.fastjson.JSON;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.bussiness.opservice.ebservice.request.QueryDepositRequestBuilder;
import kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.deposit.CurrentAndFixedQueryDataSource;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.service.ebservice.data.EBResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.exception.EBBizNCException;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.deposit.DepositBody;
import kd.tmc.fbp.webapi.ebentity.biz.deposit.DepositDetail;

public class DepositQueryService implements IEBService<EBResult> {

    /**
     * Null until a handler runs; each handler call replaces it.
     */
    private EBResult ebResult;

    private final DynamicObject depositBill;

    public DepositQueryService(DynamicObject depositBill) {
        this.depositBill = depositBill;
    }

    @Override
    public boolean validate() {
        return true;
    }

    @Override
    public void beforeRequest() {

    }

    @Override
    public void handleResultBody(String resultBody) {
        // No new transaction is opened here, so the helper's writes join the caller's transaction,
        // unlike the exception path.
        DepositBody result = JSON.parseObject(resultBody, DepositBody.class);
        List<DepositDetail> details = result.getDetails();
        // An empty reply throws before ebResult is set.
        if (details == null || details.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("同步状态时，银企返回的明细为空。请查看同步日志详情。", "DepositQueryService_0", "tmc-cim-business", new Object[0]));
        }
        DepositHelper.dealResponseResult(details, depositBill, getEntityName());
        ebResult = new EBResult();
        // The success result carries only the status code, with no bank bill id or message, unlike
        // the error and rollback results.
        ebResult.setStatusCode(EBResultStatusCode.SUCCESS);
    }

    private Long getBankBillId() {
        return (Long)depositBill.getPkValue();
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        String subBizType = null;
        // Both cim_noticerelease and cim_deposit_apply map to queryNoticeTocurrent, so booking and
        // withdrawal bills share one query type.
        switch (getEntityName()) {
            case "cim_deposit":
                subBizType = "queryCurrentToFixed";
                break;
            case "cim_release":
                subBizType = "queryFixedToCurrent";
                break;
            case "cim_noticedeposit":
                subBizType = "queryCurrentToNotice";
                break;
            case "cim_noticerelease":
                subBizType = "queryNoticeTocurrent";
                break;
            // 通知存款预约
            case "cim_deposit_apply":
                subBizType = "queryNoticeTocurrent";
                break;
            default:
                break;
        }
        // Every entity uses the same data source class; only subBizType differs.
        CurrentAndFixedQueryDataSource dataSource = new CurrentAndFixedQueryDataSource(depositBill);
        return new QueryDepositRequestBuilder(subBizType, dataSource);
    }

    @Override
    public String getEntityName() {
        return depositBill.getDynamicObjectType().getName();
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        BankLogInfo logInfo = new BankLogInfo();
        logInfo.setSourceId(depositBill.getLong("id"));
        logInfo.setBillNo(depositBill.getString("billno"));
        logInfo.setEntityName(getEntityName());
        logInfo.setOrgid((Long)depositBill.getDynamicObject("org").getPkValue());
        return logInfo;
    }

    @Override
    public void rollback(String errMsg, Exception e) {
        // Rollback here only records the status; the bill is neither changed nor saved.
        this.ebResult = new EBResult();
        this.ebResult.setStatusCode(EBResultStatusCode.ROLLBACK);
        this.ebResult.setErrMsg(errMsg);
        this.ebResult.setBankBillId(getBankBillId());
    }

    @Override
    public void handleEBException(String body, String errMsg, Exception e) {
        this.ebResult = new EBResult();
        this.ebResult.setStatusCode(EBResultStatusCode.ERROR);
        this.ebResult.setErrMsg(errMsg);
        this.ebResult.setBankBillId(getBankBillId());
        // The bank error code is copied only from an EBBizNCException; for other exceptions
        // errCode stays unset.
        if (e instanceof EBBizNCException) {
            this.ebResult.setErrCode(((EBBizNCException) e).getErrorCode());
        }
        // The result is set before this transaction, so it survives a failure in handleException.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // Parsing happens inside the try, so a parse failure also marks rollback and is
                // rethrown.
                DepositBody result = JSON.parseObject(body, DepositBody.class);
                handleException(result, e);
            } catch (Exception ee) {
                txHandle.markRollback();
                throw ee;
            }
        }
    }

    /**
     * By default this sets the bill's bank status to NC and saves it through TmcDataServiceHelper;
     * being protected, a subclass can replace it.
     */
    protected void handleException(DepositBody result, Exception e) {
        depositBill.set("bebankstatus", BeBillStatusEnum.NC.getValue());
        TmcDataServiceHelper.save(new DynamicObject[]{depositBill});
    }

    @Override
    public EBResult getEBResult() {
        return ebResult;
    }

    @Override
    public Long getBankCateId() {
        // The bank category comes from the helper, keyed by bill and entity name.
        return DepositHelper.getBankCateId(depositBill, getEntityName());
    }
}
