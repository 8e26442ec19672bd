/*
 * Base for branch services that the distributed transaction runs. execute first restores the user
 * from the parameters, then calls the subclass's doExecute. It then fills one response with the
 * ids as JSON, getTransBillEntity, the business type and the trace id, which
 * PushCasBillDtxCallback reads. doRecive and doPay push receipt or payment bills for source ids
 * that have none. They then drive each bill through submit, audit and receive or pay according to
 * its status. Errors from all bills are gathered and thrown as one exception.
 */
package kd.tmc.cim.mservice.consistency.service;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.mservice.consistency.bean.CimConsistencyInfo;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @des 封装通用方法，并对执行结果、错误、参数等信息进行统一处理
 */
public abstract class AbstractCimConsistencyService extends EventualConsistencyService {
    private final static Log logger = LogFactory.getLog(AbstractCimConsistencyService.class);
    /**
     * 分布式事务处理过程中，返回的信息
     */
    private CommonDtxResponse response = new CommonDtxResponse();
    /**
     * The response is filled only when doExecute returns normally. A failure is logged with the
     * business type and trace id and rethrown, so the branch fails and no response is returned.
     */
    @Override
    public DtxResponse execute(Object param, Object lastReturn) {
        CommonParam commonParam = (CommonParam)param;
        try {
            // 设置当前登录人
            setCurrentUser(commonParam);
            // 具体业务操作
            doExecute(commonParam, lastReturn);
            // 设置结果返回信息
            setResponse(commonParam);
        } catch (Exception e) {
            String businessType = ((CimConsistencyInfo)commonParam.get("consistencyInfo")).getBusinessType();
            logger.error("场景：{}，执行分布式事务失败，错误详情：{}，traceid：{}", businessType, e.getMessage(), RequestContext.get().getTraceId());
            // 抛出异常
            throw e;
        }
        return response;
    }

    /**
     * 具体业务处理方法
     * @param commonParam
     * @param lastReturn
     */
    public abstract void doExecute(CommonParam commonParam, Object lastReturn);

    /**
     * Subclasses override this; the default empty string makes the callback stop without matching.
     */
    public String getTransBillEntity(){
        return "";
    }

    /**
     * 设置当前登录人
     */
    private void setCurrentUser(CommonParam commonParam){
        // 拿不到线程上下文信息时，设置线程上下文信息
        long currUserId = RequestContext.get().getCurrUserId();
        Object currentUser = commonParam.get("currUserId");
        // The user is set only when the context has none (id 0 or less) and the parameters carry
        // one. For example, context id 0 and parameter 1001 sets the user to "1001".
        if (currUserId <= 0L && EmptyUtil.isNoEmpty(currentUser)) {
            RequestContext.get().setUserId(currentUser.toString());
            logger.info("设置当前登录人{}。", currentUser);
        }
    }

    /**
     * 结果返回信息
     * @param commonParam
     */
    private void setResponse(CommonParam commonParam){
        CimConsistencyInfo info = (CimConsistencyInfo)commonParam.get("consistencyInfo");
        // The ids are written as JSON so the callback can parse them back into a list.
        response.put("businessIdStr", SerializationUtils.toJsonString(info.getBusinessIds()));
        response.put("transBillEntity", getTransBillEntity());
        response.put("businessType", info.getBusinessType());
        response.put("traceId", RequestContext.get().getTraceId());
    }

    /**
     * Works on receipt bills (cas_recbill) linked through sourcebillid. For example, with ids
     * {1,2,3} where a receipt already exists for 1, only 2 and 3 are pushed. Receipts for all
     * three are then queried again.
     */
    protected void doRecive(CimConsistencyInfo info, OperateOption option, String pushRecBillOpKey){
        // The copy into a HashSet collapses duplicate ids and keeps removeAll from touching the
        // info's own list.
        Set<Object> businessIds = new HashSet<>(info.getBusinessIds());
        // 找到对应的来源单
        QFilter qFilter = new QFilter("sourcebillid", "in", businessIds);
        DynamicObjectCollection recBills = QueryServiceHelper.query("cas_recbill", "id,billstatus,sourcebillid", qFilter.toArray());
        Set<Long> sourceBillIdSet = recBills.stream().map(p -> p.getLong("sourcebillid")).collect(Collectors.toSet());
        // 剩余的就是尚未生成单据的来源单据
        businessIds.removeAll(sourceBillIdSet);
        // 推收款单并保存
        if (!businessIds.isEmpty()) {
            TmcOperateServiceHelper.execOperate(pushRecBillOpKey, info.getCimEntityName(),
                    businessIds.toArray(), option);

            // The second query uses the full id list, so bills from the push and older bills are
            // handled together. It keeps only statuses A, B and C, which leaves out bills past C.
            // When nothing was pushed, the first query's rows are used with no status filter.
            qFilter = new QFilter("sourcebillid", "in", info.getBusinessIds())
                    .and("billstatus", "in", Arrays.asList("A", "B", "C"));
            recBills = QueryServiceHelper.query("cas_recbill", "id,billstatus,sourcebillid", qFilter.toArray());
        }
        // WF is set after the push, so only the follow-up operations below carry it.
        option.setVariableValue("WF", "TRUE");

        // 收款、提交、审核、收付实时处理
        StringBuilder builder = new StringBuilder();
        for (DynamicObject recBill : recBills) {
            List<String> operateKeys = null;
            long recBillId = recBill.getLong("id");
            long sourcebillid = recBill.getLong("sourcebillid");
            // Status A runs submit, audit and receivingrec; B runs audit and receivingrec; C runs
            // only receivingrec. Any other status runs nothing.
            switch (recBill.getString("billstatus")) {
                case "A":
                    operateKeys = Arrays.asList("submit", "audit", "receivingrec");
                    break;
                case "B":
                    operateKeys = Arrays.asList("audit", "receivingrec");
                    break;
                case "C":
                    operateKeys = Collections.singletonList("receivingrec");
                    break;
                default:
                    operateKeys = Collections.emptyList();
            }
            // A failure stops the remaining operations for that one bill, but the loop still goes
            // on to the next bill.
            try {
                for (String operateKey : operateKeys) {
                    TmcOperateServiceHelper.execOperate(operateKey, "cas_recbill", new Object[]{recBillId}, option);
                }
            } catch (Exception e) {
                String error = String.format("receivingrec recbill error, sourcebillid: %d, recBillId: %d, error: %s", sourcebillid, recBillId, e.getMessage());
                builder.append(error).append("\n");
                logger.error(error, e);
            }
        }
        // All gathered errors, one per line, are thrown together as a KDBizException, which fails
        // the branch in execute.
        if (builder.length() > 0) {
            throw new KDBizException(builder.toString());
        }
    }

    /**
     * Same flow as doRecive, but for payment bills (cas_paybill), which are linked through the
     * entry field e_sourcebillid.
     */
    protected void doPay(CimConsistencyInfo info, OperateOption option, String pushPayBillOpKey){
        Set<Object> businessIds = new HashSet<>(info.getBusinessIds());
        // 找到对应的来源单
        QFilter qFilter = new QFilter("entry.e_sourcebillid", "in", businessIds);
        // The query returns one row per entry, so a payment bill with several entries appears
        // several times.
        DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill", "id,billstatus,entry.e_sourcebillid", qFilter.toArray());
        Set<Long> sourceBillIdSet = payBills.stream().map(p -> p.getLong("entry.e_sourcebillid")).collect(Collectors.toSet());
        // 剩余的就是尚未生成单据的来源单据
        businessIds.removeAll(sourceBillIdSet);
        if (!businessIds.isEmpty()) {
            TmcOperateServiceHelper.execOperate(pushPayBillOpKey, info.getCimEntityName(),
                    businessIds.toArray(), option);

            // 对于尚未审批的付款单进行拯救
            qFilter = new QFilter("entry.e_sourcebillid", "in", info.getBusinessIds())
                    .and("billstatus", "in", Arrays.asList("A", "B", "C"));
            payBills =  QueryServiceHelper.query("cas_paybill", "id,billstatus,entry.e_sourcebillid", qFilter.toArray());
        }
        option.setVariableValue("WF", "TRUE");

        // 付款、提交、审核、收付实时处理
        StringBuilder builder = new StringBuilder();
        // Tracks bill ids already handled so that submit, audit and pay run only once per bill,
        // even when it has several entries.
        Set<Long> payBillIds = new HashSet<>(payBills.size());
        for (DynamicObject payBill : payBills) {

            List<String> operateKeys = null;
            long payBillId = payBill.getLong("id");
            if (!payBillIds.add(payBillId)) {
                continue;
            }
            // Taken from the first row seen for the bill, and used only in the error message.
            long sourcebillid = payBill.getLong("entry.e_sourcebillid");

            // Status A runs submit, audit and pay; B runs audit and pay; C runs only pay. Any
            // other status runs nothing.
            switch (payBill.getString("billstatus")) {
                case "A":
                    operateKeys = Arrays.asList("submit", "audit", "pay");
                    break;
                case "B":
                    operateKeys = Arrays.asList("audit", "pay");
                    break;
                case "C":
                    operateKeys = Collections.singletonList("pay");
                    break;
                default:
                    operateKeys = Collections.emptyList();
            }

            try {
                for (String operateKey : operateKeys) {
                    TmcOperateServiceHelper.execOperate(operateKey, "cas_paybill", new Object[]{payBillId}, option);
                }
            } catch (Exception e) {
                String error = String.format("pay paybill error, sourcebillid: %d, paybillId: %d, error: %s", sourcebillid, payBillId, e.getMessage());
                builder.append(error).append("\n");
                logger.error(error, e);
            }
        }
        if (builder.length() > 0) {
            throw new KDBizException(builder.toString());
        }
    }
}
