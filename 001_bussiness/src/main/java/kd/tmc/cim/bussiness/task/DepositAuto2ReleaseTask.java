/*
 * Scheduled job that finds fixed deposits due for redeposit and runs the redeposit operation on
 * all of them in one call. A deposit qualifies when it is audited, expires today, has principal or
 * principal-and-interest redeposit, has a subscribed business status and has a positive surplus
 * amount. The job logs the count found and the operation's outcome. When nothing qualifies, it
 * returns without calling the operation.
 */
package kd.tmc.cim.bussiness.task;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.ExpireRedepositTypeEnum;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 定期存款自动续存的定时服务
 */
public class DepositAuto2ReleaseTask extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(DepositAuto2ReleaseTask.class);

    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        QFilter[] filters =  getDepositFilter();
        // 满足自动续存条件的单据
        List<Object> depositBillIds = QueryServiceHelper.queryPrimaryKeys("cim_deposit", filters, "", -1);
        // An empty match makes no operation call, so a day without due deposits logs nothing.
        if (EmptyUtil.isEmpty(depositBillIds)) return;
        LOG.info(DateUtils.formatString(DateUtils.getCurrentDate(),"yyyy-MM-dd")+"日满足定期存款自动续存的单据数有：{}张", depositBillIds.size());
        // Every matching id goes into one redeposit call, so the logged result covers the whole
        // batch.
        OperationResult operResult = TmcOperateServiceHelper.execOperate("redeposit", "cim_deposit",
                depositBillIds.toArray(), OperateOption.create());
        LOG.info("定期存款自动续存: " + (operResult.isSuccess() ? "成功" : "失败；失败信息" + operResult.getMessage()));
    }

    /**
     * The five conditions are passed together to the query. A deposit must expire exactly on the
     * current date, so a deposit due on a day the job did not run is not picked up on a later day.
     */
    private QFilter[] getDepositFilter() {
        // 到期日=当前日
        QFilter curDateFilter = new QFilter("expiredate", "=", DateUtils.getCurrentDate());
        // 定期续存类型 本金续存或本息续存
        QFilter expireRedepositFilter =  new QFilter("expireredeposit", "in", new String[]{ExpireRedepositTypeEnum.PRINCIPALREDEPOSIT.getValue(), ExpireRedepositTypeEnum.PRINCIPALINTREDEPOSIT.getValue()});
        // 单据状态 已审核
        QFilter statusFilter =  new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        // 业务状态 全额认购or部分认购
        QFilter bizStatusFilter =  new QFilter("bizstatus", "in", new String[]{FinServiceStatusEnum.subscribe_done.getValue(), FinServiceStatusEnum.subscribe_part.getValue()});
        // 可用金额 >0
        QFilter surpAmtFilter =  new QFilter("surplusamount", ">", 0);
        return new QFilter[]{ curDateFilter, expireRedepositFilter, statusFilter, bizStatusFilter, surpAmtFilter };
    }
}
