/*
 * Generates the next term of agreement deposits. Each selected bill is reloaded in full and
 * cloned, and the clone gets a new number, normal status and a date range that starts at the old
 * end date. Without OPERATE_BY_USER the clone is created already audited and the source bill is
 * closed; with it the clone is left in save status and the source is untouched. Closed sources are
 * written with update and the clones with save, each in one batched call after the loop.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.AgreeDepositStatusEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 协议存款生成重定服务
 */
public class AgreeDepositAutoReDepositService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("status");
        selector.add("startdate");
        selector.add("enddate");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<DynamicObject> oriBillList = new ArrayList<>(dataEntities.length);
        List<DynamicObject> newBillList = new ArrayList<>(dataEntities.length);
        Map<String, String> operMap = this.getOperationVariable();
        // 用户手动操作标识
        String operateByUser = operMap.get("OPERATE_BY_USER");
        for (DynamicObject agreeDeposit : dataEntities) {
            // The clone is built from the fully loaded bill so it carries every field, while dates
            // and billno are read from the selector-loaded entity.
            DynamicObject oriBill = TmcDataServiceHelper.loadSingle(agreeDeposit.getPkValue(),
                    "cim_agreement_deposit");
            // 新生成数据
            DynamicObject newBill = TmcDataServiceHelper.clone(oriBill);
            newBill.set("billno", CodeRuleServiceHelper.getNumber("cim_agreement_deposit", newBill,
                    String.valueOf(newBill.getDynamicObject("org").getPkValue())));
            newBill.set("status", AgreeDepositStatusEnum.NORMAL.getValue());
            // 原结束日期作为新开始日期
            Date endDate = agreeDeposit.getDate("enddate");
            newBill.set("startdate", endDate);
            // 获取差值
            Date startDate = agreeDeposit.getDate("startdate");
            // Example: if getDiffDays returns 90 for the old range, the new end date is
            // getNextDay(endDate, 89).
            int diffDays = DateUtils.getDiffDays(startDate, endDate);
            // 新结束日期为旧结束日期加上差值 - 1
            newBill.set("enddate", DateUtils.getNextDay(endDate, diffDays - 1));
            newBill.set("isredepositgenerate", Boolean.TRUE);
            newBill.set("srcdepositno", agreeDeposit.getString("billno"));
            newBill.set("creator", RequestContext.get().getCurrUserId());
            newBill.set("createtime", new Date());
            // 非用户手动操作时，直接产生审核的单据并关闭源单
            if (EmptyUtil.isEmpty(operateByUser)) {
                newBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
                // The close is set on the selector-loaded entity, which is the object later passed
                // to update.
                agreeDeposit.set("status", AgreeDepositStatusEnum.CLOSED.getValue());
                oriBillList.add(agreeDeposit);
            } else {
                newBill.set("billstatus", BillStatusEnum.SAVE.getValue());
            }
            newBillList.add(newBill);
        }
        // Only non-user runs add sources, so in user runs no source is updated.
        if (EmptyUtil.isNoEmpty(oriBillList)) {
            SaveServiceHelper.update(oriBillList.toArray(new DynamicObject[0]));
        }
        if (EmptyUtil.isNoEmpty(newBillList)) {
            SaveServiceHelper.save(newBillList.toArray(new DynamicObject[0]));
        }
    }
}
