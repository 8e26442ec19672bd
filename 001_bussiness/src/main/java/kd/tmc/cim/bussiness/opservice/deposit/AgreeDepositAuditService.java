/*
 * Runs on approval of agreement deposit bills and passes the whole batch to DepositHelper, first
 * with the closed status value for source bills, then with true for the apply update. The selector
 * adds the re-deposit flag, source number and apply reference so these fields are loaded on the
 * entities handed to the helper.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cim.common.enums.AgreeDepositStatusEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * @Description 协议存款审核服务
 */
public class AgreeDepositAuditService extends AbstractTmcBizOppService {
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
        DepositHelper.updateSrcAgreeDepositBill(dataEntities, AgreeDepositStatusEnum.CLOSED.getValue());
        //回填申请单状态
        DepositHelper.updateSrcDepositApply(dataEntities, true);
    }
}
