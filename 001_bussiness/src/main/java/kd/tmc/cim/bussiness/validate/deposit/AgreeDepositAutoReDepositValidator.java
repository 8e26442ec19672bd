/*
 * Gate for the automatic renewal of an agreement deposit. Each bill is checked independently, and
 * every failing rule adds its own message. The bill must be audited, have the automatic extension
 * flag set, be in normal agreement status, have an end date, and have no renewal in progress. The
 * last rule runs one existence query per bill through isExistsDoingRedepositBill, so a batch of n
 * bills issues n queries.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.AgreeDepositStatusEnum;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @desc: 协定存款的自动续期校验器
 */
public class AgreeDepositAutoReDepositValidator extends AbstractTmcBizOppValidator {
    /**
     * Adds the five fields the rules read, so they are loaded before validate runs.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("autoredeposit");
        selector.add("status");
        selector.add("enddate");
        selector.add("billno");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject agreeDeposit = (DynamicObject)extData.getDataEntity();
            if (!StringUtils.equals(BillStatusEnum.AUDIT.getValue(), agreeDeposit.getString("billstatus"))) {
                this.addErrorMessage(extData, ResManager.loadKDString("只有单据状态为已审核的单据才允许续期。", "AgreeDepositAutoReDepositValidator_1", "tmc-cim-business", new Object[0]));
            }

            if (!agreeDeposit.getBoolean("autoredeposit")) {
                this.addErrorMessage(extData, ResManager.loadKDString("只有到期自动延期为是的单据才允许续期。", "AgreeDepositAutoReDepositValidator_2", "tmc-cim-business", new Object[0]));
            }

            if (!AgreeDepositStatusEnum.isNormal(agreeDeposit.getString("status"))) {
                this.addErrorMessage(extData, ResManager.loadKDString("只有协议状态为正常的单据才允许续期。", "AgreeDepositAutoReDepositValidator_3", "tmc-cim-business", new Object[0]));
            }

            if (EmptyUtil.isEmpty(agreeDeposit.getDate("enddate"))) {
                this.addErrorMessage(extData, ResManager.loadKDString("只有协议结束日期不为空的单据才允许续期。", "AgreeDepositAutoReDepositValidator_4", "tmc-cim-business", new Object[0]));
            }

            if (this.isExistsDoingRedepositBill(agreeDeposit)) {
                this.addErrorMessage(extData, ResManager.loadKDString("已存在在途的续期单。", "AgreeDepositAutoReDepositValidator_5", "tmc-cim-business", new Object[0]));
            }
        }

    }

    /**
     * A renewal in progress is a cim_agreement_deposit bill whose srcdepositno equals this bill's
     * number, that is not yet audited, and whose status is normal; an audited renewal does not
     * count here.
     */
    private boolean isExistsDoingRedepositBill(DynamicObject agreeDeposit) {
        QFilter qFilter = new QFilter("srcdepositno", "=", agreeDeposit.getString("billno"));
        qFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()));
        qFilter.and(new QFilter("status", "=", AgreeDepositStatusEnum.NORMAL.getValue()));
        return QueryServiceHelper.exists("cim_agreement_deposit", new QFilter[]{qFilter});
    }
}
