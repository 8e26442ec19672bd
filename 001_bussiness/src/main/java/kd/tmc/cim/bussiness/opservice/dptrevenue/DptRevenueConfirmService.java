/*
 * Confirms revenue bills. process marks each bill yetconfirm, copies dates, amounts, rate and
 * interest rows from the ifm_bizdealbill_deposit bill linked to it through BOTP, and saves all
 * bills in one call. beforeCommit then adds the amounts back through DepositHelper and pushes
 * receipt information for settlement bills that are neither combined-interest nor initialisation
 * bills. Any exception raised in beforeCommit is logged and rethrown as a TmcBizException.
 */
package kd.tmc.cim.bussiness.opservice.dptrevenue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.mservice.consistency.bean.CimConsistencyInfo;
import kd.tmc.cim.mservice.consistency.callback.PushCasBillDtxCallback;
import kd.tmc.cim.mservice.consistency.helper.CimConsistencyServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DptRevenueConfirmService extends AbstractTmcBizOppService {
    private static Log logger = LogFactory.getLog(DptRevenueConfirmService.class);

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // Loads the fields that writeBackRevenueInfo overwrites and that isAutoPush and the
        // write-back helper read.
        selector.add("sourcebillid");
        selector.add("prestenddate");
        selector.add("actpreinstamt");
        selector.add("finorginfo");
        selector.add("bizdate");
        selector.add("predictpreinstamt");
        selector.add("realrate");
        selector.add("inststartdate");
        selector.add("instenddate");
        selector.add("instdays");
        selector.add("instprincipalamt");
        selector.add("rate");
        selector.add("ratetrandays");
        selector.add("instamt");
        selector.add("finorginfo");
        selector.add("loanbillno");
        selector.add("investvarieties");
        selector.add("revenuesort");
        selector.add("recbillno");
        selector.add("combineinst");
        selector.add("isinit");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject revenue : dataEntities) {
            writeBackRevenueInfo(revenue);
        }
        // A single save covers every bill after all of them have been updated in memory.
        SaveServiceHelper.save(dataEntities);
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        super.beforeCommit(dataEntities);
        // Amount write-back runs before the push. A failure in either is logged and rethrown as a
        // TmcBizException carrying the original message.
        try {
            DepositHelper.writeBackDptRevAmt(Arrays.asList(dataEntities), "add");
            pushRecInfo(dataEntities);
        } catch (Exception e) {
            logger.error("收益单确认失败，失败信息{}", e.getMessage());
            throw new TmcBizException(TmcErrorCode.COMMON, e.getMessage());
        }
    }

    /**
     * 收益确认后自动下推收款信息
     */
    private void pushRecInfo(DynamicObject[] dptRevenues) {
        // Keeps only the bills that isAutoPush accepts; if none qualify, no operation runs.
        List<Object> autoPushBillIds = Arrays.stream(dptRevenues).filter(this::isAutoPush).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(autoPushBillIds)) {
            // The cim bills' primary keys are passed unchanged to the push2rectransbill operation
            // of the ifm_dptrevenue entity.
            TmcOperateServiceHelper.execOperate("push2rectransbill", "ifm_dptrevenue", autoPushBillIds.toArray(), OperateOption.create());
            if (DepositHelper.isCimRelateAppSet()) {
                // When DepositHelper.isCimRelateAppSet is true, the push is also registered with
                // the consistency service under the given names, with PushCasBillDtxCallback as
                // callback and both entity names set.
                CimConsistencyInfo consistencyInfo = CimConsistencyInfo.build("revenue_asyncPushRec", "renevueBillPushRecService", autoPushBillIds)
                        .setCallback(new PushCasBillDtxCallback());
                consistencyInfo.setCimEntityName("cim_dptrevenue").setIfmEntityName("ifm_dptrevenue");
                CimConsistencyServiceHelper.asyncPush(consistencyInfo);
            }
        }

    }

    /**
     * 是否自动下推资金
     */
    private boolean isAutoPush(DynamicObject dptRevenue) {
        // 结算类型的收益单，且收益类型非合并计息、非初始化
        return DepositHelper.isSettleBill(dptRevenue)
                && !dptRevenue.getBoolean("combineinst")
                && !dptRevenue.getBoolean("isinit");
    }

    /**
     * 将相关信息回写到收益单
     */
    private void writeBackRevenueInfo(DynamicObject revenue) {
        // The status is set before the lookup, so a bill is still marked confirmed when no deal
        // bill is found.
        revenue.set("confirmstatus", "yetconfirm");
        // Finds the deposit deal bill that this revenue bill links to as its BOTP target.
        DynamicObject dptDealBill = TmcBotpHelper.getTargetBill("cim_dptrevenue", revenue.getPkValue(), "ifm_bizdealbill_deposit");
        if (EmptyUtil.isEmpty(dptDealBill)) {
            return;
        }
        // Header mapping: revenuedate to bizdate, predictinstamt to predictpreinstamt, realrevenue
        // to actpreinstamt, revenuerate to realrate, and prestenddate unchanged.
        revenue.set("bizdate", dptDealBill.getDate("revenuedate"));
        revenue.set("predictpreinstamt", dptDealBill.getBigDecimal("predictinstamt"));
        revenue.set("actpreinstamt", dptDealBill.getBigDecimal("realrevenue"));
        revenue.set("realrate", dptDealBill.getBigDecimal("revenuerate"));
        revenue.set("prestenddate",dptDealBill.getDate("prestenddate"));
        DynamicObjectCollection bizDealEntry = dptDealBill.getDynamicObjectCollection("entrys");
        // If the deal bill has no rows, the revenue bill keeps its existing rows.
        if (EmptyUtil.isEmpty(bizDealEntry)) {
            return;
        }
        DynamicObjectCollection entry = revenue.getDynamicObjectCollection("entrys");
        // Rows are rebuilt one for one from the deal bill, so a deal bill with three rows leaves
        // the revenue bill with exactly three rows.
        entry.clear();
        for (DynamicObject row : bizDealEntry) {
            DynamicObject newRow = entry.addNew();
            newRow.set("inststartdate", row.getDate("estartdate"));
            newRow.set("instenddate", row.getDate("eenddate"));
            newRow.set("instdays", row.getInt("edays"));
            newRow.set("instprincipalamt", row.getBigDecimal("efinamount"));
            newRow.set("rate", row.getBigDecimal("eplanrevenue"));
            newRow.set("ratetrandays", row.getInt("econvertdays"));
            newRow.set("instamt", row.getBigDecimal("erevenueamount"));
        }
    }
}
