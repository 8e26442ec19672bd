/*
 * Unaudits revenue bills. Bills that DepositHelper.isNeedConfirm reports as needing no
 * confirmation first have the cancelconfirm operation of cim_dptrevenue run on them. Afterwards
 * every bill in the batch, cancelled or not, has confirmstatus set to registrying.
 */
package kd.tmc.cim.bussiness.opservice.dptrevenue;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @desc 收益单反审核
 */
public class DptRevenueUnAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("revenuesort");
        selector.add("sourcebillid");
        selector.add("actpreinstamt");
        selector.add("confirmstatus");
        selector.add("finorginfo");
        selector.add("bankcheckflag");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Cancellation runs first, then the status change applies to every bill regardless of the
        // cancellation.
        autoCancelConfirm(dataEntities);
        modifyConfirmStatus(dataEntities);
    }

    /**
     * 不需要确认的收益单，自动取消确认
     */
    private void autoCancelConfirm(DynamicObject[] dataEntities) {
        //不需要确认，直接取消确认
        DynamicObject[] revenueBills = Arrays.stream(dataEntities).filter(v -> !DepositHelper.isNeedConfirm(v)).toArray(DynamicObject[]::new);
        if (EmptyUtil.isNoEmpty(revenueBills)) {
            // The filtered bill objects themselves are passed to the operation rather than their
            // ids.
            TmcOperateServiceHelper.execOperate("cancelconfirm", "cim_dptrevenue", revenueBills, OperateOption.create());
        }
    }

    /**
     * 将所有收益单的确认状态置为登记中
     */
    private void modifyConfirmStatus(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            // Only sets the field in memory; this service makes no save call of its own.
            dataEntity.set("confirmstatus", "registrying");
        }
    }
}
