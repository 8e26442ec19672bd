/*
 * Pushes each selected financial subscription bill into a cim_revenue bill through the conversion
 * rule and saves all results in one batch. The new bills are then submitted, and possibly audited,
 * according to the billstatus operation variable. The bills are reloaded by primary key before
 * pushing. A subscription whose push fails is logged and left out while the rest continue.
 */
package kd.tmc.cim.bussiness.schedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 理财申购自动推收益单服务
 */
public class FinSubscribeAutoRevenueService extends AbstractTmcBizOppService {
    private static final Log LOG = LogFactory.getLog(FinSubscribeAutoRevenueService.class);

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        Map<String, String> operationVariable = getOperationVariable();
        // Defaults to saved, so with no billstatus variable the new bills are only saved.
        String revenueBillStatus = BillStatusEnum.SAVE.getValue();
        String status = operationVariable.get("billstatus");
        if (EmptyUtil.isNoEmpty(status)) {
            revenueBillStatus = status;
        }
        Object[] finsubIds = Arrays.stream(dataEntities).map(entity -> entity.getLong("id")).toArray();
        DynamicObject[] finsubBills = TmcDataServiceHelper.load(finsubIds, MetadataServiceHelper.getDataEntityType("cim_finsubscribe"));
        List<DynamicObject> revenueList = new ArrayList<>(dataEntities.length);
        for (DynamicObject finsub : finsubBills) {
            try {
                DynamicObject[] revenueBills = TmcBotpHelper.push(finsub, "cim_revenue");
                // Only the first pushed bill is used. An empty push result fails here, and the
                // catch skips that subscription.
                DynamicObject revenueBill = revenueBills[0];
                revenueList.add(revenueBill);
            } catch (Exception e) {
                LOG.error("AutoRevenue Schedule occured an exception: finsubNo={},exception={},e={}",
                        finsub.getString("billno"), e.getMessage(), e);
            }
        }
        OperateOption option = OperateOption.create();
        OperationResult saveResult = TmcOperateServiceHelper.execOperateWithoutThrow("save", "cim_revenue", revenueList.toArray(new DynamicObject[0]), option);
        // Stops after saving when the target is save, or when the batch save did not fully
        // succeed. Any other target value goes on to submission.
        if ("save".equals(revenueBillStatus) || EmptyUtil.isEmpty(saveResult) || !saveResult.isSuccess()) {
            return;
        }
        // Set after saving, so only submit and audit run with the WF flag.
        option.setVariableValue("WF", "TRUE");
        List<Object> revenueIds = saveResult.getSuccessPkIds();
        OperationResult submitResult = TmcOperateServiceHelper.execOperateWithoutThrow("submit", "cim_revenue", revenueIds.toArray(), option);
        // Audit runs only for the literal audit target, and only on the ids that submitted
        // successfully.
        if ("audit".equals(revenueBillStatus) && EmptyUtil.isNoEmpty(submitResult) && submitResult.isSuccess()) {
            revenueIds = submitResult.getSuccessPkIds();
            TmcOperateServiceHelper.execOperateWithoutThrow("audit", "cim_revenue", revenueIds.toArray(), option);
        }
    }
}
