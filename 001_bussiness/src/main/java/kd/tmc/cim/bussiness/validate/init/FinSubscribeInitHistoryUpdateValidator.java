/*
 * Checks that an initial wealth-management subscription bill can still take backfilled history.
 * The bill must be audited and flagged as an initialization bill. The redemption must not already
 * be recorded on the bill, and the revenue must not already be recorded as an initialization
 * revenue bill. The checks are independent and none of them stops the loop, so one bill can
 * collect several messages.
 */
package kd.tmc.cim.bussiness.validate.init;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 期初理财补录历史单据校验
 */
public class FinSubscribeInitHistoryUpdateValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("isinit");
        selector.add("handredeemamt");
        selector.add("handlastredeemdate");
        selector.add("handrevenueamt");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject initBill = extData.getDataEntity();
            // An unaudited bill that is also not flagged as init gets both messages, because
            // neither check skips the next one.
            if (!BillStatusEnum.isAudit(initBill.getString("billstatus"))) {
                addErrorMessage(extData, ResManager.loadKDString("请选择已审核的单据。", "FinSubscribeInitHistoryUpdateValidator_1", "tmc-cim-business", new Object[0]));
            }
            if(!initBill.getBoolean("isinit")) {
                addErrorMessage(extData, ResManager.loadKDString("请选择初始化标识为是的单据。", "FinSubscribeInitHistoryUpdateValidator_2", "tmc-cim-business", new Object[0]));
            }
            // Redemption counts as already backfilled only when both the amount and the last
            // redeem date are filled. A bill with only one of the two passes.
            if(EmptyUtil.isNoEmpty(initBill.getBigDecimal("handredeemamt")) &&
                EmptyUtil.isNoEmpty(initBill.getDate("handlastredeemdate"))) {
                addErrorMessage(extData, ResManager.loadKDString("该单已补录过初始化赎回单。", "FinSubscribeInitHistoryUpdateValidator_3", "tmc-cim-business", new Object[0]));
            }
            // The revenue query runs only when a revenue amount is filled. It looks in
            // cim_revenue, where the link back to this bill is finbillno rather than sourcebillid,
            // and counts only records flagged as init.
            if(EmptyUtil.isNoEmpty(initBill.getBigDecimal("handrevenueamt"))){
                QFilter qFilter = new QFilter("finbillno", "=", initBill.getPkValue());
                qFilter.and(new QFilter("isinit", "=", Boolean.TRUE));
                boolean exists = QueryServiceHelper.exists("cim_revenue", new QFilter[]{qFilter});
                if(exists) {
                    addErrorMessage(extData, ResManager.loadKDString("该单已补录过初始化收益单。", "FinSubscribeInitHistoryUpdateValidator_4", "tmc-cim-business", new Object[0]));
                }
            }
        }
    }


}
