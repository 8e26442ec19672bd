/*
 * Branch service that pushes receipt bills through doRecive with the operation key "push2rec". It
 * reports ifm_rectransbill, which the callback maps to bei_intelrec for matching.
 */
package kd.tmc.cim.mservice.consistency.service;

import java.io.Serializable;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cim.mservice.consistency.bean.CimConsistencyInfo;

public class RenevueBillPushRecService extends AbstractCimConsistencyService implements Serializable {
    private static Log logger = LogFactory.getLog(RenevueBillPushRecService.class);

    @Override
    public void doExecute(CommonParam commonParam, Object lastReturn) {
        logger.info("收益单下推收款单和收款交易处理最终一致性服务类：参数{}", SerializationUtils.toJsonString(commonParam));
        CimConsistencyInfo info = (CimConsistencyInfo)commonParam.get("consistencyInfo");
        OperateOption option = OperateOption.create();
        option.setVariableValue("innerautopushflag", "true");
        // These flags are set before doRecive, so the push and the later submit, audit and
        // receivingrec operations all carry them.
        option.setVariableValue("from_settle_release", "true");
        doRecive(info, option, "push2rec");
        logger.info("收益单下推收款单成功。");
    }

    public String getTransBillEntity(){
        return "ifm_rectransbill";
    }
}
