/*
 * Asks the bank-enterprise interface, through updateFinancingStatus, to change the status of an
 * online wealth-management order held on a subscription or redemption bill, and turns the reply
 * into an EBResult. The methods are IEBService callbacks that share the bill and the ebResult
 * field. getRequestBuilder builds the request from the bill and the reason. handleResultBody
 * parses the reply and hands the details to the helper for the bill's entity type. rollback and
 * handleEBException build a ROLLBACK or ERROR result instead, so ebResult holds whichever of these
 * three ran.
 */
package kd.tmc.cim.bussiness.opservice.ebservice.service.finsubscribe;

import com.alibaba.fastjson.JSON;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.bussiness.opservice.ebservice.request.FinSubscribeUpdateRequestBuilder;
import kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.finsubscribe.FinSubscribeUpdateStatusDataSource;
import kd.tmc.cim.common.helper.FinSubscribeHelper;
import kd.tmc.cim.common.helper.RedeemBillHelper;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.service.ebservice.data.EBResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.exception.EBBizNCException;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.finsubscribe.FinsubscribeBody;
import kd.tmc.fbp.webapi.ebentity.biz.finsubscribe.FinsubscribeDetail;

/**
 * @description: 更新理财线上订单状态（修改状态接口）
 */
public class FinSubscribeUpdateStatusService implements IEBService<EBResult> {

    /**
     * Null until rollback, handleEBException or handleResultBody assigns it. It also stays null
     * after handleResultBody when the entity is neither cim_finsubscribe nor cim_redeem.
     */
    private EBResult ebResult;

    /**
     * The bill being updated; its entity type name selects the response helper and also feeds the
     * request, the bank log and the bank category lookup.
     */
    private final DynamicObject bussBill;

    /**
     * Used only to build the request data source.
     */
    private final String reason;

    public FinSubscribeUpdateStatusService(DynamicObject bussBill, String reason) {

        this.reason = reason;

        this.bussBill = bussBill;
    }

    @Override
    public boolean validate() {
        return true;
    }

    @Override
    public void beforeRequest() {
    }

    @Override
    public void rollback(String param, Exception e) {
        // A new result is created on every call, so any earlier result is replaced; the bank bill
        // id is the bill's primary key.
        this.ebResult = new EBResult();
        this.ebResult.setStatusCode(EBResultStatusCode.ROLLBACK);
        this.ebResult.setErrMsg(param);
        this.ebResult.setBankBillId(this.getBankBillId());
    }

    @Override
    public void handleEBException(String param, String errMsg, Exception e) {
        this.ebResult = new EBResult();
        this.ebResult.setStatusCode(EBResultStatusCode.ERROR);
        this.ebResult.setErrMsg(errMsg);
        this.ebResult.setBankBillId(this.getBankBillId());
        // Only EBBizNCException carries an error code; for other exceptions the code is left
        // unset.
        if (e instanceof EBBizNCException) {
            ebResult.setErrCode(((EBBizNCException) e).getErrorCode());
        }
        // The NC bank status is saved in its own new transaction so it commits apart from the
        // caller's transaction. If the save fails, only this inner transaction is marked for
        // rollback and the exception is rethrown.
        TXHandle tx = TX.requiresNew();
        try {
            this.bussBill.set("bebankstatus", BeBillStatusEnum.NC.getValue());
            TmcDataServiceHelper.save(new DynamicObject[]{this.bussBill});
        } catch (Exception exp) {
            tx.markRollback();
            throw exp;
        } finally {
            tx.close();
        }
    }

    @Override
    public void handleResultBody(String resultBodyStr) {
        FinsubscribeBody resultBody = JSON.parseObject(resultBodyStr, FinsubscribeBody.class);
        List<FinsubscribeDetail> details = resultBody.getDetails();
        // With no details, no result is built and the exception leaves ebResult as it was.
        if (details == null || details.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("修改状态时，银企返回的明细为空。请查看同步日志获取详情。", "UpdateStatusService_0", "tmc-cim-business", new Object[0]));
        }
        // Dispatch on the bill's entity name; each helper builds the final result from the
        // returned details and the bill.
        if ("cim_finsubscribe".equals(getEntityName())) {
            this.ebResult = FinSubscribeHelper.dealResponseResult(details, this.bussBill, true);
        }
        else if ("cim_redeem".equals(getEntityName())) {
            this.ebResult = RedeemBillHelper.dealResponseResult(details, this.bussBill, true);
        }
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        FinSubscribeUpdateStatusDataSource dataSource = new FinSubscribeUpdateStatusDataSource(this.bussBill, this.reason);
        return new FinSubscribeUpdateRequestBuilder("updateFinancingStatus", dataSource);
    }

    @Override
    public String getEntityName() {
        return this.bussBill.getDataEntityType().getName();
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        BankLogInfo log = new BankLogInfo();
        log.setSourceId(this.bussBill.getLong("id"));
        log.setBillNo(this.bussBill.getString("billno"));
        log.setEntityName(this.getEntityName());
        // The bill must have an org set, because its primary key is read here directly.
        log.setOrgid((Long) this.bussBill.getDynamicObject("org").getPkValue());
        return log;
    }

    @Override
    public EBResult getEBResult() {
        return this.ebResult;
    }

    @Override
    public Long getBankCateId() {
        // The bank category is derived from the bill together with its entity name, so both bill
        // kinds share one lookup.
        return FinSubscribeHelper.getBankCateId(this.bussBill, this.getEntityName());
    }

    private Long getBankBillId() {
        return (Long) this.bussBill.getPkValue();
    }
}
