/*
 * Opens a new distributed transaction on the TMC route and registers one branch that runs the
 * service named in the info. The info and the current user id go into a CommonParam under the keys
 * "consistencyInfo" and "currUserId". AbstractCimConsistencyService reads those same keys, so the
 * two classes must agree on them. A callback is attached only when needCallback is true.
 */
package kd.tmc.cim.mservice.consistency.helper;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.DTX;
import kd.bos.kdtx.sdk.session.DTXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cim.mservice.consistency.bean.CimConsistencyInfo;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.TmcAppEnum;

/**
 * @des 执行分部式事务的具体类
 */
public class CimConsistencyServiceHelper {
    private final static Log logger = LogFactory.getLog(CimConsistencyServiceHelper.class);

    public static void asyncPush(CimConsistencyInfo info){
        String businessType = info.getBusinessType();
        logger.info("asyncPush dtx start, businessType:{}, param:{}",businessType ,info.toString());
        try(DTXHandle dtx = DTX.requiresNew(businessType, DBRouteConst.TMC, false);){
            try {
                List<String> ids = info.getIdStr();
                CommonParam param = new CommonParam();
                param.put("consistencyInfo", info);
                // The user id travels with the parameters so that setCurrentUser can restore it
                // when the branch runs without a logged-in user.
                param.put("currUserId", RequestContext.get().getCurrUserId());
                dtx.setBusinessType(businessType);
                // The ids are passed as strings from getIdStr.
                dtx.setBusinessInfo(ids);
                dtx.register(TmcAppEnum.TMC.getValue(), TmcAppEnum.CIM.getValue(), info.getServiceName(), param);
                if(info.needCallback()){
                    dtx.setCallback(TmcAppEnum.CIM.getValue(), info.getCallback());
                }
            } catch (Exception e) {
                // The transaction is marked for rollback before the exception leaves the
                // try-with-resources block that closes the handle. The exception is then rethrown
                // to the caller.
                dtx.markRollback();
                logger.error("asyncPush dtx error,{}", e.getMessage());
                throw e;
            }
        }
    }

}
