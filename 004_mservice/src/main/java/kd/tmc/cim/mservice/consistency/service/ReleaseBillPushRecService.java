/*
 * Branch service that pushes and saves receipt bills through doRecive with the operation key
 * "pushandsaverec". Its ids are exposed to the callback together with ifm_transhandlebill, for
 * which the callback picks bei_intelpay.
 */
package kd.tmc.cim.mservice.consistency.service;

import java.io.Serializable;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cim.mservice.consistency.bean.CimConsistencyInfo;

public class ReleaseBillPushRecService extends AbstractCimConsistencyService implements Serializable {

    private static Log logger = LogFactory.getLog(ReleaseBillPushRecService.class);
    @Override
    public void doExecute(CommonParam commonParam, Object lastReturn) {
        logger.info("解活单下推收款单和付款交易处理最终一致性服务类：参数{}", SerializationUtils.toJsonString(commonParam));
        CimConsistencyInfo info = (CimConsistencyInfo)commonParam.get("consistencyInfo");
        OperateOption option = OperateOption.create();
        option.setVariableValue("innerautopushflag", "true");
        // The same option object reaches the push and the submit, audit and receivingrec
        // operations, so both flags apply throughout.
        option.setVariableValue("from_settle_release", "true");
        doRecive(info, option, "pushandsaverec");
        logger.info("解活单下推收款单成功。");
    }

    public String getTransBillEntity(){
        return "ifm_transhandlebill";
    }
}
