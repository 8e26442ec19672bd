/*
 * Runs after the distributed transaction and starts automatic matching of transaction details. It
 * reads only the first branch's response, expecting the CommonDtxResponse that
 * AbstractCimConsistencyService fills with businessIdStr and transBillEntity. It finds the
 * transaction handling bills whose sourcebillid is among the business ids. It then finds the
 * ifm_transdetail rows sourced from those bills and runs matchbill on them. Each empty result ends
 * the callback with only a log line.
 */
package kd.tmc.cim.mservice.consistency.callback;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxBranch;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.common.invoke.DtxResult;
import kd.bos.kdtx.sdk.api.DTXCallback;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @des 分布式事务执行完毕后进行自动匹配
 */
public class PushCasBillDtxCallback implements DTXCallback, Serializable {
    private final static Log logger = LogFactory.getLog(PushCasBillDtxCallback.class);

    @Override
    public void callback(DtxResult dtxResult) {
        logger.info("PushCasBillDtxCallback callback start");
        List<DtxBranch> branchList = dtxResult.getBranchList();
        if(EmptyUtil.isEmpty(branchList)){
            logger.info("分支事务执行结果为空");
            return;
        }
        // Only the first branch is read, matching the single branch that
        // CimConsistencyServiceHelper.asyncPush registers.
        DtxResponse dtxResponse =  branchList.get(0).getDtxResponse();
        if(dtxResponse == null){
            logger.info("分支事务执行后返回的结果为空");
            return;
        }

        // The cast assumes the branch returned a CommonDtxResponse; any other response type throws
        // a ClassCastException here.
        doAutoMatch((CommonDtxResponse)dtxResponse);
    }

    private void doAutoMatch(CommonDtxResponse response){
        logger.info("分布式事务场景：{},traceId:{}开始执行回调，事务返回结果：{}",
                response.getString("businessType"),response.getString("traceId"), SerializationUtils.toJsonString(response));
        //异步处理实体id集合
        String businessIdStr = response.getString("businessIdStr");
        //付款交易处理/收款交易处理
        String transBillEntity = response.getString("transBillEntity");
        if(!EmptyUtil.isEmpty(businessIdStr) && !EmptyUtil.isEmpty(transBillEntity)){
            // businessIdStr is the JSON list written by setResponse, so it parses back to the
            // original source bill ids.
            List<Object> businessIds = SerializationUtils.fromJsonString(businessIdStr, List.class);
            // 根据来源id，查询交易处理
            List<Object> transBillList = QueryServiceHelper.queryPrimaryKeys(transBillEntity,
                    new QFilter[]{new QFilter("sourcebillid", "in", businessIds)}, null, -1);
            if(EmptyUtil.isEmpty(transBillList)){
                logger.info("未找到收付款交易处理，回调执行中止");
                return;
            }
            // 根据交易处理，查询交易明细
            List<Object> transDetails = QueryServiceHelper.queryPrimaryKeys("ifm_transdetail",
                    new QFilter[]{new QFilter("sourcebillid", "in", transBillList)}, null, -1);
            if(EmptyUtil.isEmpty(transDetails)){
                logger.info("未找到交易明细，回调执行中止");
                return;
            }
            // 执行自动匹配
            String entityName = transBillEntity.equals("ifm_transhandlebill") ? "bei_intelpay" : "bei_intelrec";
            logger.info("matchbill:{}, billids:{}", entityName, transDetails.stream().map(String::valueOf).collect(Collectors.joining("、")));
            TmcOperateServiceHelper.execOperateWithoutThrow("matchbill", entityName, transDetails.toArray(), OperateOption.create());

            logger.info("回调执行完毕");
        } else {
            logger.info("参数businessIdStr或参数transBillEntity为空，回调执行中止");
        }
    }
}
