package kd.tmc.cim.bussiness.opservice.deposit;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.property.DptRevenueProp;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 解活单撤销服务
 * <p>
 * The revenue bill that the release pushed on its submit (DepositReleaseSubmitService) goes back
 * with it: unsubmitted and deleted, as a redeposit's revenue goes with its deposit
 * (DepositDealUnSubmitService).
 */
public class DepositReleaseUnSubmitService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject release : dataEntities) {
            if (release.getBoolean("isrevenue")) {
                deleteRevenue(release, "unsubmit");
            }
        }
    }

    /**
     * Takes the release's revenue bills back by the operation (unsubmit or unaudit) and deletes
     * them; the variable tells the revenue's validators that the release's handling asks it.
     */
    static void deleteRevenue(DynamicObject release, String operation) {
        List<Object> revenueIds = QueryServiceHelper.queryPrimaryKeys("cim_dptrevenue",
                new QFilter[]{new QFilter("srcreleaseid", "=", release.getPkValue())}, "", -1);
        OperateOption option = OperateOption.create();
        option.setVariableValue(DptRevenueProp.CONST_FROMRELEASEAUDIT, "true");
        TmcOperateServiceHelper.execOperate(operation, "cim_dptrevenue", revenueIds.toArray(), option);
        TmcOperateServiceHelper.execOperate("delete", "cim_dptrevenue", revenueIds.toArray(), option);
    }
}
