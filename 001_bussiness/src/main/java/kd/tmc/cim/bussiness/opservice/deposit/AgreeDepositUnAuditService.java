/*
 * Reverses approval of agreement deposit bills by passing the batch to DepositHelper with the
 * normal status value for source bills and false for the apply update, the reverse of the closed
 * value and true used on audit. The selector adds the re-deposit flag, source number and apply
 * reference so they are loaded on the entities handed to the helper.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cim.common.enums.AgreeDepositStatusEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * @Description 协议存款反审核
 */
public class AgreeDepositUnAuditService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("isredepositgenerate");
        selector.add("srcdepositno");
        selector.add("apply");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // 填充源方单据的业务状态
        DepositHelper.updateSrcAgreeDepositBill(dataEntities, AgreeDepositStatusEnum.NORMAL.getValue());
        //回填申请单状态,提交取消
        DepositHelper.updateSrcDepositApply(dataEntities, false);
    }
}
