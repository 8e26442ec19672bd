/*
 * Stops reversing the write-off of a revenue accrual bill when a later accrual exists for the same
 * subscription. For each bill it orders by creation time, newest first, and queries only the
 * single latest interest-revenue bill for that subscription. It adds an error unless that bill's
 * id equals this bill's writeoffpreintbillid.
 */
package kd.tmc.cim.bussiness.validate.intbatch;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.OperaTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 理财收益预提单反冲销时的校验器
 */
public class IntRevenueBillUnWriteOffValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {

        List<String> sid = super.getSelector();
        sid.add("finbillno");
        sid.add("revenuestartdate");
        sid.add("writeoffpreintbillid");
        return sid;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject intRevenue = dataEntity.getDataEntity();
            QFilter qFilter = new QFilter("operatype", "=", OperaTypeEnum.INTERESTREV.getValue());
            qFilter.and("datasource", "=", OperaTypeEnum.INTERESTREV.getValue());
            qFilter.and("finbillno", "=", intRevenue.getDynamicObject("finbillno").getPkValue());
            DynamicObjectCollection lastRevenue = QueryServiceHelper.query("cim_intbill_revenue", "id", qFilter.toArray(), "createtime desc", 1);
            // The check is skipped when no revenue bill is found, or when the operation option
            // carries a non-empty back variable.
            if (EmptyUtil.isNoEmpty(lastRevenue)
                    && EmptyUtil.isEmpty((String) this.getOption().getVariables().get("back"))) {
                Long id = lastRevenue.get(0).getLong("id");
                // Example: if accrual A was written off by this bill and a newer accrual B was
                // created later, the latest id is B's, which differs from writeoffpreintbillid A,
                // so the reversal is rejected.
                if (!id.equals(intRevenue.getLong("writeoffpreintbillid"))) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("已存在后续预提单不能反冲销。",
                            "IntRevenueBillUnWriteOffValidator_1", "tmc-cim-business", new Object[0]));
                }
            }
        }
    }
}
