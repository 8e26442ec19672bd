/*
 * When agreement deposits are deleted, their links are undone. Bills flagged as re-deposit
 * generated put their source agreement deposit, found by bill number, back to normal status.
 * Deposit applications referenced through apply go back to unhandled. Each of the two updates is
 * batched and runs only when its list of keys is non-empty.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.AgreeDepositStatusEnum;
import kd.tmc.cim.common.enums.DepositApplyStatusEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 协议存款删除
 */
public class AgreeDepositDeleteService extends AbstractTmcBizOppService {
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
        // Sources are matched by srcdepositno, so a source named by several deleted bills is
        // loaded and updated once.
        List<String> srcBillList = Arrays.stream(dataEntities)
                .filter(r -> r.getBoolean("isredepositgenerate"))
                .map(r -> r.getString("srcdepositno")).collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(srcBillList)) {
            DynamicObject[] srcDeposits = TmcDataServiceHelper.load("cim_agreement_deposit",
                    "status", new QFilter[]{new QFilter("billno", "in", srcBillList)});
            for (DynamicObject srcDeposit : srcDeposits) {
                srcDeposit.set("status", AgreeDepositStatusEnum.NORMAL.getValue());
            }
            SaveServiceHelper.update(srcDeposits);
        }
        // Bills without an apply reference are skipped; the rest contribute the apply's primary
        // key.
        List<Object> srcBillIdList = Arrays.stream(dataEntities)
                .filter(r -> EmptyUtil.isNoEmpty(r.getDynamicObject("apply")))
                .map(r -> r.getDynamicObject("apply")).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(srcBillIdList)) {
            DynamicObject[] srcBills = TmcDataServiceHelper.load("cim_deposit_apply", "applystatus",
                    new QFilter[]{new QFilter("id", "in", srcBillIdList)});
            // If none of those applications exist any more, nothing is updated.
            if (EmptyUtil.isEmpty(srcBills)) {
                return;
            }
            for (DynamicObject srcBill : srcBills) {
                srcBill.set("applystatus", DepositApplyStatusEnum.UNHANDLE.getValue());
            }
            SaveServiceHelper.update(srcBills);
        }
    }
}
