/*
 * Queries the current state of a financing subscription or redemption bill and writes the reply
 * back onto it. The request sub-type comes from the bill's entity name. handleResultBody rejects
 * an empty detail list and otherwise hands the details to FinSubscribeHelper or RedeemBillHelper
 * before recording SUCCESS. rollback only records a ROLLBACK result. handleEBException records
 * ERROR and, in a new transaction, sets bebankstatus to NC, stores errMsg in returnmsg and, for
 * subscriptions, resets finservicestatus. Every outcome lands in the one EBResult field that
 * getEBResult returns.
 */
package kd.tmc.cim.bussiness.opservice.ebservice.service.finsubscribe;

import com.alibaba.fastjson.JSON;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.bussiness.opservice.ebservice.request.QueryFinSubscribeRequestBuilder;
import kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.finsubscribe.FinSubscribeQueryDataSource;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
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

public class FinSubscribeQueryService implements IEBService<EBResult> {

    /**
     * Null until a handler assigns it; a handleResultBody call that throws leaves it unchanged.
     */
    private EBResult ebResult;
    // 业务单据
    private final DynamicObject finSubscribeBill;

    public FinSubscribeQueryService(DynamicObject finSubscribeBill) {
        this.finSubscribeBill = finSubscribeBill;
    }

    @Override
    public boolean validate() {
        return true;
    }

    // 同步状态,无需组装NC数据
    @Override
    public void beforeRequest() {}

    @Override
    public void handleResultBody(String resultBody) {
        // No transaction is opened here, so the helper updates run in whatever transaction is
        // current.
        FinsubscribeBody result = JSON.parseObject(resultBody, FinsubscribeBody.class);
        List<FinsubscribeDetail> details = result.getDetails();
        if (details == null || details.size() == 0) {
            // The check comes before any update, so an empty reply leaves the bill untouched and
            // ebResult unchanged.
            throw new KDBizException(ResManager.loadKDString("同步状态时，银企返回的明细为空。请查看同步日志详情。",
                    "DepositQueryService_0", "tmc-cim-business", new Object[0]));
        }
        // 将查询结果拿去更新申购单和赎回单
        if("cim_finsubscribe".equals(getEntityName())){
            FinSubscribeHelper.dealResponseResult(details, finSubscribeBill, false);
        }else if("cim_redeem".equals(getEntityName())){
            RedeemBillHelper.dealResponseResult(details, finSubscribeBill, false);
        }
        // Unlike the ROLLBACK and ERROR results, SUCCESS carries no bill id or message.
        ebResult = new EBResult();
        ebResult.setStatusCode(EBResultStatusCode.SUCCESS);
    }

    private Long getBankBillId() {
        return (Long) finSubscribeBill.getPkValue();
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        // cim_finsubscribe maps to queryBuyFinancing and cim_redeem to queryRedeemFinancing; any
        // other entity leaves subBizType null, and it is passed on as is.
        String subBizType = null;
        switch (getEntityName()){
            case "cim_finsubscribe":
                subBizType = "queryBuyFinancing";
                break;
            case "cim_redeem":
                subBizType = "queryRedeemFinancing";
                break;
            default:
                break;
        }
        FinSubscribeQueryDataSource dataSource = new FinSubscribeQueryDataSource(finSubscribeBill);
        // The builder receives the bill itself as well as the data source built from it.
        return new QueryFinSubscribeRequestBuilder(subBizType, dataSource, finSubscribeBill);
    }

    @Override
    public String getEntityName() {
        // The name is read from the bill's dynamic object type, and every entity branch in this
        // class compares against it.
        return finSubscribeBill.getDynamicObjectType().getName();
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        BankLogInfo logInfo = new BankLogInfo();
        logInfo.setSourceId(finSubscribeBill.getLong("id"));
        logInfo.setBillNo(finSubscribeBill.getString("billno"));
        logInfo.setEntityName(getEntityName());
        logInfo.setOrgid((Long) finSubscribeBill.getDynamicObject("org").getPkValue());
        return logInfo;
    }

    // 不对状态做处理,只是返回失败原因
    @Override
    public void rollback(String errMsg, Exception e) {
        // Nothing on the bill is changed or saved here, so its fields keep whatever state they
        // had.
        ebResult = new EBResult();
        ebResult.setStatusCode(EBResultStatusCode.ROLLBACK);
        ebResult.setErrMsg(errMsg);
        ebResult.setBankBillId(getBankBillId());
    }

    @Override
    public void handleEBException(String body, String errMsg, Exception e) {
        ebResult = new EBResult();
        ebResult.setStatusCode(EBResultStatusCode.ERROR);
        ebResult.setErrMsg(errMsg);
        ebResult.setBankBillId(getBankBillId());
        // The result is set before handleException runs, so it survives a failed save.
        if (e instanceof EBBizNCException) ebResult.setErrCode(((EBBizNCException) e).getErrorCode());

        // handleException runs in a new transaction; if it throws, that transaction is marked for
        // rollback and the exception is rethrown.
        try(TXHandle txHandle = TX.requiresNew()){
            try {
                handleException(errMsg);
            }catch (Exception ex){
                txHandle.markRollback();
                throw ex;
            }
        }
    }

    /**
     * 异常业务对单据更新的操作
     * 银企方异常时，单据的银企状态更新为NC，并记录返回信息
     */
    protected void handleException(String errMsg){
        // 申购单同时更新金融业务状态
        if("cim_finsubscribe".equals(getEntityName())){
            finSubscribeBill.set("finservicestatus", FinServiceStatusEnum.subscribe_ing.getValue());
        }
        finSubscribeBill.set("bebankstatus", BeBillStatusEnum.NC.getValue());
        // errMsg is stored on the bill with it, and all the fields set here go out in one save
        // through TmcDataServiceHelper.
        finSubscribeBill.set("returnmsg", errMsg);
        TmcDataServiceHelper.save(new DynamicObject[] { finSubscribeBill });
    }

    @Override
    public EBResult getEBResult() {
        return ebResult;
    }

    @Override
    public Long getBankCateId() {
        // FinSubscribeHelper resolves the bank category from the bill and its entity name, the
        // same lookup the online service uses.
        return FinSubscribeHelper.getBankCateId(finSubscribeBill, getEntityName());
    }
}
