package kd.tmc.cim.bussiness.opservice.deposit;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cim.common.property.DptRevenueProp;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 解活单提交服务
 * <p>
 * A release that pays its interest pushes, once it is stored, its deposit's revenue bill
 * (push2revenue from the release, DepositDeal2RevenueConvertPlugin.dealByReleaseBill), which the
 * release's audit or the bank's success audits (DepositHelper.setSrcDepositBillValues).
 */
public class DepositReleaseSubmitService extends AbstractTmcBizOppService {

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject release : dataEntities) {
            if (release.getBoolean("isrevenue")) {
                DynamicObject deposit = release.getDynamicObject("finbillno");
                OperateOption option = OperateOption.create();
                option.setVariableValue(DptRevenueProp.CONST_OPERATE_VAR, DptRevenueProp.CONST_FROMRELEASE);
                option.setVariableValue("srcreleaseid", release.getPkValue().toString());
                option.setVariableValue("bizdate", DateUtils.formatString(release.getDate("redeemdate"), "yyyy-MM-dd"));
                TmcOperateServiceHelper.execOperate("push2revenue", deposit.getDynamicObjectType().getName(),
                        new Object[]{deposit.getPkValue()}, option);
            }
        }
    }
}
