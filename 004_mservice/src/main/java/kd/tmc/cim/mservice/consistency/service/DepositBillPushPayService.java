/*
 * Branch service that pushes and saves payment bills from the source ids through doPay with the
 * operation key "pushandsavepaybill". It reports ifm_transhandlebill as its entity, so the
 * callback matches against bei_intelpay.
 */
package kd.tmc.cim.mservice.consistency.service;

import java.io.Serializable;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cim.mservice.consistency.bean.CimConsistencyInfo;

public class DepositBillPushPayService extends AbstractCimConsistencyService implements Serializable {
    private static Log logger = LogFactory.getLog(DepositBillPushPayService.class);

    public void doExecute(CommonParam commonParam, Object lastReturn){
        logger.info("存款单下推付款单和付款交易处理最终一致性服务类：参数{}", SerializationUtils.toJsonString(commonParam));
        CimConsistencyInfo info = (CimConsistencyInfo)commonParam.get("consistencyInfo");
        OperateOption option = OperateOption.create();
        // These flags are on the option before doPay runs, so they apply to the push and to every
        // later operation. doPay adds WF only after the push.
        option.setVariableValue("innerautopushflag", "true");
        option.setVariableValue("isLock", "true");
        doPay(info, option, "pushandsavepaybill");
        logger.info("存款单下推付款单成功。");
    }

    public String getTransBillEntity(){
        return "ifm_transhandlebill";
    }
}
