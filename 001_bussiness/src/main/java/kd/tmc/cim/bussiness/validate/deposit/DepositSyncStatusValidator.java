/*
 * Rejects a deposit bill for the status-sync operation unless its bankstatus field holds one of
 * three in-progress codes (OS, BP or NC). Each failing bill gets an error message, and the loop
 * goes on to check the rest.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;

public class DepositSyncStatusValidator extends AbstractTmcBizOppValidator {

    /**
     * Asks the framework to load only the bebankstatus field, which is the one field validate
     * reads.
     */
    @Override
    public List<String> getSelector() {
        // 必填字段
        List<String> sic = new ArrayList<>();
        sic.add("bebankstatus");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject depositBill = dataEntity.getDataEntity();
            String beBankStatus = depositBill.getString("bebankstatus");
            // A null or empty status matches none of the three codes, so such a bill is rejected
            // as well.
            if (!BeBillStatusEnum.OS.getValue().equals(beBankStatus)  // OS=银企处理中
                    && !BeBillStatusEnum.BP.getValue().equals(beBankStatus)  // BP=银行处理中
                    && !BeBillStatusEnum.NC.getValue().equals(beBankStatus)) {  // NC=交易未确认
                this.addErrorMessage(dataEntity, ResManager.loadKDString("只有操作状态为银企处理中或银行处理中或交易未确认的单据才能同步状态。", "DepositSyncStatusValidator_0", "tmc-cim-business"));
            }
        }
    }
}
