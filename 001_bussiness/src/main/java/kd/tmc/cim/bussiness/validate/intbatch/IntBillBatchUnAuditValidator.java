/*
 * Blocks un-auditing a batch revenue accrual bill through two independent checks, so one bill can
 * collect both errors. validate first looks for any batch accrual bill not yet audited whose
 * entries hold one of this bill's subscription ids. validateRevBillWriteOff then looks up the
 * revenue accrual bills referenced by this bill's entries and rejects the un-audit if any of them,
 * of interest-revenue operation type, has been red written off.
 */
package kd.tmc.cim.bussiness.validate.intbatch;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.OperaTypeEnum;
import kd.tmc.cim.common.enums.WriteOffStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 理财收益批量预提反审核校验器
 */
public class IntBillBatchUnAuditValidator extends AbstractTmcBizOppValidator {


    @Override
    public List<String> getSelector() {
        List<String> sid = super.getSelector();
        sid.add("entry");
        sid.add("intbillid");
        sid.add("intdetailnum");
        sid.add("finbillid");
        return sid;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject intRevenue = dataEntity.getDataEntity();
            DynamicObjectCollection entrys = intRevenue.getDynamicObjectCollection("entry");
            List<Long> collect = entrys.stream().map(s -> s.getLong("finbillid")).collect(Collectors.toList());
            // When the bill being un-audited is in audited status, the status condition excludes
            // it, so only other in-progress batch bills can match.
            QFilter qFilter = new QFilter("entry.finbillid", "in", collect);
            qFilter.and("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
            boolean exists = TmcDataServiceHelper.exists("cim_intbill_batch", qFilter.toArray());
            if (exists) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("存在在途的批量预提，不允许反审核。",
                        "IntBillBatchUnAuditValidator_2",
                        "tmc-cim-business",
                        new Object[]{}));
            }

            validateRevBillWriteOff(dataEntity, entrys);
        }
    }

    /**
     * Takes the entry rows already loaded by validate and matches each row's intbillid against
     * revenue bill ids; the numbers of all matching bills are joined with commas into one message.
     */
    private void validateRevBillWriteOff(ExtendedDataEntity dataEntity, DynamicObjectCollection entrys) {
        List<Long> intBillIds = entrys.stream().map(r -> r.getLong("intbillid")).collect(Collectors.toList());
        QFilter intBillFilter = new QFilter("id", "in", intBillIds);
        // Only interest-revenue bills in red write-off status count; a referenced bill in any
        // other write-off status does not block the un-audit.
        intBillFilter.and(new QFilter("operatype", "=", OperaTypeEnum.INTERESTREV.getValue()));
        intBillFilter.and(new QFilter("writeoffstatus", "=", WriteOffStatusEnum.RED_WRITEOFF.getValue()));
        DynamicObjectCollection intRevenueBills = QueryServiceHelper.query("cim_intbill_revenue", "billno", new QFilter[]{intBillFilter}, "", -1);
        if (EmptyUtil.isNoEmpty(intRevenueBills)) {
            List<String> intRevNumbers = intRevenueBills.stream().map(r -> r.getString("billno")).collect(Collectors.toList());
            this.addErrorMessage(dataEntity, ResManager.loadKDString("预提记账处理单【%s】已经红字冲销，理财收益批量预提单不能反审核。",
                    "IntBillBatchUnAuditValidator_3", "tmc-cim-business", new Object[]{String.join(",", intRevNumbers)}));
        }

    }


}
