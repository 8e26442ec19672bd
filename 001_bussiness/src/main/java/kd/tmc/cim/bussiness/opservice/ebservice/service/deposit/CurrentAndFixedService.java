/*
 * Sends one deposit bill to the bank-enterprise channel as a transfer between current, fixed and
 * notice deposits, and writes the outcome back onto that bill. getRequestBuilder picks a data
 * source and business codes from the bill's entity name. The base class routes the response, a
 * bank exception or a rollback into the hooks here, which update the bill's bank status fields and
 * save it. The same bill object serves the whole exchange and is also read for logging, bank
 * category and result ids.
 */
package kd.tmc.cim.bussiness.opservice.ebservice.service.deposit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.bussiness.opservice.ebservice.request.DepositRequestBuilder;
import kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.deposit.CurrentToFixedDataSource;
import kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.deposit.CurrentToNoticeDataSource;
import kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.deposit.FixedToCurrentDataSource;
import kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.deposit.NoticeToCurBookingDataSource;
import kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.deposit.WithDrawFromNAccDataSource;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.webapi.ebentity.biz.deposit.DepositDetail;

/**
 * 活定期及通知存款互转
 */
public class CurrentAndFixedService extends AbstractDepositService {

    /**
     * The hooks change and save this object, and the base class logs against the same instance.
     */
    private final DynamicObject depositBill;

    public CurrentAndFixedService(DynamicObject depositBill) {
        this.depositBill = depositBill;
    }

    @Override
    protected DynamicObject getDepositBill() {
        return depositBill;
    }

    @Override
    protected void handleRollbackResult() {
        // Clears both the bank status and the submit time; the save runs inside the base class's
        // new transaction.
        depositBill.set("bebankstatus", null);
        depositBill.set("submittime", null);
        SaveServiceHelper.save(new DynamicObject[]{depositBill});
    }

    @Override
    protected Long getDepositBillId() {
        // The cast requires the primary key to be a Long.
        return (Long) depositBill.getPkValue();
    }

    @Override
    protected SyncStatusResult handleSuccessResult(List<DepositDetail> details) {
        SyncStatusResult syncInfo = new SyncStatusResult();
        // An empty reply becomes a business exception; the base class then rolls back, rethrows
        // and leaves the result unset.
        if (details == null || details.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("银企响应报文没有存款明细。", "CurrentAndFixedService_0", "tmc-cim-business"));
        }
        // The helper writes the returned details onto the bill; the entity name is passed so it
        // can tell the bill types apart.
        DepositHelper.dealResponseResult(details, depositBill, getEntityName());
        // The bank returned at least one detail, checked above.
        syncInfo.setBatchSeqId(details.get(0).getBatchSeqID());
        // SUCCESS is set whatever statuses the details carry; this method does not inspect them.
        syncInfo.setStatusCode(EBResultStatusCode.SUCCESS);
        syncInfo.setErrMsg(null);
        syncInfo.setBankBillId((Long) depositBill.getPkValue());
        return syncInfo;
    }

    @Override
    protected void handleEBException() {
        // 调用失败置为NC
        depositBill.set("bebankstatus", BeBillStatusEnum.NC.getValue());
        SaveServiceHelper.save(new DynamicObject[]{depositBill});
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        // Example: a cim_release bill gets business type currentAndFixed with sub-type
        // fixedToCurrent. cim_noticerelease is the only entity that uses withdrawFromNAcc for both
        // codes. cim_deposit_apply uses a data source in booking mode with sub-type
        // noticeToCurrent.
        if ("cim_deposit".equals(getEntityName())) {
            CurrentToFixedDataSource dataSource = new CurrentToFixedDataSource(depositBill);
            return new DepositRequestBuilder("currentAndFixed", "currentToFixed", dataSource);
        } else if ("cim_release".equals(getEntityName())) {
            FixedToCurrentDataSource dataSource = new FixedToCurrentDataSource(depositBill);
            return new DepositRequestBuilder("currentAndFixed", "fixedToCurrent", dataSource);
        } else if ("cim_noticedeposit".equals(getEntityName())) {
            CurrentToNoticeDataSource dataSource = new CurrentToNoticeDataSource(depositBill);
            return new DepositRequestBuilder("currentAndFixed", "currentToNotice", dataSource);
        } else if ("cim_noticerelease".equals(getEntityName())) {
            WithDrawFromNAccDataSource dataSource = new WithDrawFromNAccDataSource(depositBill);
            return new DepositRequestBuilder("withdrawFromNAcc", "withdrawFromNAcc", dataSource);
        } else if ("cim_deposit_apply".equals(getEntityName())) {
            NoticeToCurBookingDataSource dataSource = new NoticeToCurBookingDataSource(depositBill, "booking");
            return new DepositRequestBuilder("currentAndFixed", "noticeToCurrent", dataSource);
        } else {
            // Any other entity gets no builder.
            return null;
        }
    }

    @Override
    public String getEntityName() {
        // The name drives both request routing here and the helper calls for response handling and
        // bank category.
        return depositBill.getDataEntityType().getName();
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        BankLogInfo logInfo = new BankLogInfo();
        logInfo.setSourceId(depositBill.getLong("id"));
        logInfo.setBillNo(depositBill.getString("billno"));
        logInfo.setEntityName(getEntityName());
        // Requires the bill's org reference to be loaded.
        logInfo.setOrgid((Long) depositBill.getDynamicObject("org").getPkValue());
        return logInfo;
    }

    @Override
    public Long getBankCateId() {
        // The bank category is resolved by the helper from the bill and its entity name.
        return DepositHelper.getBankCateId(depositBill, getEntityName());
    }

}
