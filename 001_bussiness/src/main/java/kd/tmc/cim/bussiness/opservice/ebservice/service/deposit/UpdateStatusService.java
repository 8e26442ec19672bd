/*
 * Drives one status-update request for a deposit bill and turns its outcome into an EBResult held
 * in a single field. The request is built from the bill alone through UpdateStatusDataSource and
 * UpdateRequestBuilder. A parsed response with at least one detail gives SUCCESS, and rollback
 * gives ROLLBACK with the message and the bill's key. handleEBException gives ERROR and also saves
 * the bill with bebankstatus set to NC in a transaction of its own. Apart from that save, the bill
 * is only read, for logging and for the bank category lookup.
 */
package kd.tmc.cim.bussiness.opservice.ebservice.service.deposit;

import com.alibaba.fastjson.JSON;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.bussiness.opservice.ebservice.request.UpdateRequestBuilder;
import kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.deposit.UpdateStatusDataSource;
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

public class UpdateStatusService implements IEBService<EBResult> {

    /**
     * Null until rollback, handleEBException or a successful handleResultBody assigns it;
     * getEBResult returns whatever was set last.
     */
    private EBResult ebResult;
    // 业务单据
    private final DynamicObject bussBill;

    public UpdateStatusService(DynamicObject bussBill) {
        this.bussBill = bussBill;
    }

    // 同步状态无需校验
    @Override
    public boolean validate() {
        return true;
    }

    // 同步状态,无需组装NC数据
    @Override
    public void beforeRequest() {}

    // 不对状态做处理,只是返回失败原因
    @Override
    public void rollback(String errMsg, Exception e) {
        ebResult = new EBResult();
        ebResult.setStatusCode(EBResultStatusCode.ROLLBACK);
        ebResult.setErrMsg(errMsg);
        ebResult.setBankBillId(getBankBillId());
    }

    @Override
    public void handleEBException(String body, String errMsg, Exception e) {
        // The ERROR result is built before the save below, so it stays set even if the save
        // throws.
        ebResult = new EBResult();
        ebResult.setStatusCode(EBResultStatusCode.ERROR);
        ebResult.setErrMsg(errMsg);
        ebResult.setBankBillId(getBankBillId());
        // Only an EBBizNCException contributes an error code, which is copied as is; any other
        // exception leaves errCode unset.
        if (e instanceof EBBizNCException) ebResult.setErrCode(((EBBizNCException) e).getErrorCode());
        // 异常时将单据的银企状态置为NC
        try (TXHandle txHandle = TX.requiresNew()){
            try{
                bussBill.set("bebankstatus", BeBillStatusEnum.NC.getValue());
                TmcDataServiceHelper.save(new DynamicObject[] { bussBill });
            }catch (Exception ex){
                txHandle.markRollback();
                throw ex;
            }
        }
    }

    @Override
    public void handleResultBody(String resultBody) {
        // The body is parsed with fastjson into DepositBody; only the presence of details is
        // checked, and their contents are not applied to the bill.
        DepositBody result = JSON.parseObject(resultBody, DepositBody.class);
        List<DepositDetail> details = result.getDetails();
        if (details == null || details.size() == 0) {
            // Throwing here leaves ebResult as it was, so on a first call with no details it stays
            // null.
            throw new KDBizException(ResManager.loadKDString("修改状态时，银企返回的明细为空。请查看同步日志获取详情。",
                    "UpdateStatusService_0", "tmc-cim-business", new Object[0]));
        }
        ebResult = new EBResult();
        ebResult.setStatusCode(EBResultStatusCode.SUCCESS);
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        return new UpdateRequestBuilder(new UpdateStatusDataSource(bussBill));
    }

    @Override
    public String getEntityName() {
        return bussBill.getDataEntityType().getName();
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        BankLogInfo logInfo = new BankLogInfo();
        // The log entry ties the request to the bill through its id, billno, entity name and the
        // primary key of its org reference, cast to Long.
        logInfo.setSourceId(bussBill.getLong("id"));
        logInfo.setBillNo(bussBill.getString("billno"));
        logInfo.setEntityName(getEntityName());
        logInfo.setOrgid((Long) bussBill.getDynamicObject("org").getPkValue());
        return logInfo;
    }

    @Override
    public EBResult getEBResult() {
        return ebResult;
    }

    @Override
    public Long getBankCateId() {
        // DepositHelper resolves the bank category from the bill and its entity name.
        return DepositHelper.getBankCateId(bussBill, getEntityName());
    }

    /**
     * The primary key is cast to Long, so the bill's key must be a Long for the ROLLBACK and ERROR
     * results.
     */
    private Long getBankBillId() {
        return (Long) bussBill.getPkValue();
    }
}
