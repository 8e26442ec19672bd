/*
 * Scheduled job that selects financial subscriptions due for redemption and runs the
 * autopushredeem operation on all of them in one batch. A subscription qualifies when it is
 * audited, expires today, has principal or principal-and-interest redeposit, has a subscribed
 * service status and has remaining amount. The job logs how many bills matched and whether the
 * operation succeeded. When none match, it skips the operation entirely.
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
 * 理财自动赎回的定时服务
 */
public class FinsubAuto2RedeemTask extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(FinsubAuto2RedeemTask.class);

    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        QFilter[] filters =  getFinsubFilter();
        // 满足自动赎回条件的单据
        List<Object> finsubBillIds = QueryServiceHelper.queryPrimaryKeys("cim_finsubscribe", filters, "", -1);
        // An empty match ends the run before the operation and its result log.
        if (EmptyUtil.isEmpty(finsubBillIds)) return;
        LOG.info(DateUtils.formatString(DateUtils.getCurrentDate(),"yyyy-MM-dd")+"日满足理财申购到期赎回的单据数有：{}张", finsubBillIds.size());
        // All ids share one operation call, so a single result and message are logged for the
        // batch.
        OperationResult operResult = TmcOperateServiceHelper.execOperate("autopushredeem", "cim_finsubscribe",
                finsubBillIds.toArray(), OperateOption.create());
        LOG.info("理财申购到期自动赎回: " + (operResult.isSuccess() ? "成功" : "失败；失败信息" + operResult.getMessage()));
    }

    /**
     * Only bills expiring exactly on the current date match, so a bill due on a day the job did
     * not run is not picked up later.
     */
    private QFilter[] getFinsubFilter() {
        // 到期日=当前日
        QFilter curDateFilter = new QFilter("expiredate", "=", DateUtils.getCurrentDate());
        // 到期续存类型 本金续存或本息续存
        QFilter expireFinsubFilter =  new QFilter("expireredeposit", "in", new String[]{ExpireRedepositTypeEnum.PRINCIPALREDEPOSIT.getValue(), ExpireRedepositTypeEnum.PRINCIPALINTREDEPOSIT.getValue()});
        // 单据状态 已审核
        QFilter statusFilter =  new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        // 业务状态 全额认购or部分认购
        QFilter bizStatusFilter =  new QFilter("finservicestatus", "in", new String[]{FinServiceStatusEnum.subscribe_done.getValue(), FinServiceStatusEnum.subscribe_part.getValue()});
        // 可用金额 大于0
        QFilter surpAmtFilter =  new QFilter("surplusamount", ">", 0);
        // 可用份数 也应大于0
        surpAmtFilter.and(new QFilter("surpluscopies", ">", 0));
        return new QFilter[]{ curDateFilter, expireFinsubFilter, statusFilter, bizStatusFilter, surpAmtFilter };
    }
}
