/*
 * Sends a cancellation of a notice-deposit booking for one bill. The bank's answer is recorded on
 * that bill through its cancel flag, cancel status and return message. The deposit base routes the
 * response, exception or rollback into the hooks here, each inside a new transaction. When the
 * bank reports the cancellation succeeded, the linked downstream notice-release bills are
 * unaudited and then deleted.
 */
package kd.tmc.cim.bussiness.opservice.ebservice.service.deposit;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.bussiness.opservice.ebservice.request.CancelBookingRequestBuilder;
import kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.deposit.NoticeToCurBookingDataSource;
import kd.tmc.cim.common.enums.NoticeCancelStatusEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.webapi.ebentity.biz.deposit.DepositDetail;

/**
 * 通知存款取消预约
 */
public class NoticeCancelBookingService extends AbstractDepositService {

    private final DynamicObject depositBill;

    public NoticeCancelBookingService(DynamicObject depositBill) {
        this.depositBill = depositBill;
    }

    @Override
    protected DynamicObject getDepositBill() {
        return depositBill;
    }

    @Override
    protected void handleRollbackResult() {
        // Rollback clears only cancelstatus; iscancel and returnmsg keep their values.
        depositBill.set("cancelstatus", null);
        SaveServiceHelper.save(new DynamicObject[]{depositBill});
    }

    @Override
    protected Long getDepositBillId() {
        return (Long) depositBill.getPkValue();
    }

    @Override
    protected SyncStatusResult handleSuccessResult(List<DepositDetail> details) {
        SyncStatusResult syncInfo = new SyncStatusResult();
        // The bill is written back and saved before the result is built; the batch id is read from
        // the first detail.
        writeBackApply(details);
        syncInfo.setBatchSeqId(details.get(0).getBatchSeqID());
        syncInfo.setStatusCode(EBResultStatusCode.SUCCESS);
        syncInfo.setErrMsg(null);
        syncInfo.setBankBillId((Long) depositBill.getPkValue());
        return syncInfo;
    }

    @Override
    protected void handleEBException() {
        // The bank exception path marks the cancel status UNKNOWN and does not set iscancel.
        depositBill.set("cancelstatus", NoticeCancelStatusEnum.UNKNOWN.getValue());
        SaveServiceHelper.save(new DynamicObject[]{depositBill});
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        // This uses the same data source class as the booking request, but in cancelbooking mode.
        NoticeToCurBookingDataSource dataSource = new NoticeToCurBookingDataSource(depositBill, "cancelbooking");
        return new CancelBookingRequestBuilder("cancelNotification", "cancelNotification", dataSource);
    }

    @Override
    public String getEntityName() {
        return depositBill.getDataEntityType().getName();
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        BankLogInfo logInfo = new BankLogInfo();
        logInfo.setSourceId(depositBill.getLong("id"));
        logInfo.setBillNo(depositBill.getString("billno"));
        logInfo.setEntityName(getEntityName());
        logInfo.setOrgid((Long) depositBill.getDynamicObject("org").getPkValue());
        return logInfo;
    }

    @Override
    public Long getBankCateId() {
        return DepositHelper.getBankCateId(depositBill, getEntityName());
    }

    private void writeBackApply(List<DepositDetail> details) {
        // Only the first detail is used; any further details are not read.
        DepositDetail detail = details.get(0);
        String status = detail.getStatus();
        // iscancel is set true whatever status the bank returned, and the status string is stored
        // as given.
        depositBill.set("iscancel", Boolean.TRUE);
        depositBill.set("cancelstatus", status);
        depositBill.set("returnmsg", detail.getStatusMsg());
        // Saved before the downstream operations run, inside the base class's transaction.
        SaveServiceHelper.save(new DynamicObject[]{depositBill});
        // The decision rests on the raw bank status string stored above.
        if (NoticeCancelStatusEnum.isSuccess(status)) {
            // 取消预约成功，则先反审核再删除下游的通知存款支取单
            Long[] noticeReleaseIds = TmcBotpHelper.getTargetBillIds("cim_deposit_apply", depositBill.getPkValue(), "cim_noticerelease");
            // The same option, carrying fromApplyCancel=true, is passed to both the unaudit and
            // the delete.
            OperateOption option = OperateOption.create();
            option.setVariableValue("fromApplyCancel", "true");
            OperationResult unauditResult = TmcOperateServiceHelper.execOperate("unaudit", "cim_noticerelease", noticeReleaseIds, option);
            // The delete runs only when unaudit returns a non-empty, successful result; otherwise
            // the release bills are not deleted and nothing is thrown from here.
            if (EmptyUtil.isNoEmpty(unauditResult) && unauditResult.isSuccess()) {
                TmcOperateServiceHelper.execOperate("delete", "cim_noticerelease", noticeReleaseIds, option);
            }
        }
    }
}
