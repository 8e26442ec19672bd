/*
 * Generates the revenue bill for each deposit deal whose revenue entry falls on today, then
 * optionally submits or audits it. process pushes each such deal to a revenue bill in its own
 * transaction and records the result per deal in pushResults. onReturnOperation turns those
 * results into the operation's success ids and error messages. handlerException uses the same
 * results to unsubmit and delete today's revenue bills. The billstatus_param operation variable
 * sets how far each revenue bill goes: saved, submitted or audited.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.RevenueSortEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @describe 存款交易单定时生成收益
 */
public class DepositDealAutoRevenueService extends AbstractTmcBizOppService {
    /**
     * Holds the push result for each deal, keyed by the deal's primary key, and is shared by
     * process, handlerException and onReturnOperation; a deal appears here only if exactly one
     * revenue row fell on today, and a null value is skipped by both readers.
     */
    private Map<Object, OperationResult> pushResults = new HashMap<>();

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // revenuedate is the revenue entry field compared with today below.
        selector.add("revenuedate");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        Map<String, String> opMap = this.getOperationVariable();
        // The default is the saved status; any non-empty billstatus_param replaces it, with no
        // check of its value.
        String revenueBillStatus = BillStatusEnum.SAVE.getValue();
        String billstatusParam = opMap.get("billstatus_param");
        if (EmptyUtil.isNoEmpty(billstatusParam)) {
            revenueBillStatus = billstatusParam;
        }

        Date currentDate = DateUtils.getCurrentDate();
        for (DynamicObject deposit : dataEntities) {
            DynamicObjectCollection rows = deposit.getDynamicObjectCollection("revenue_entry");
            // 收益明细 中收益日期为 当前日期的集合
            List<DynamicObject> revenueRows = rows.stream()
                    .filter(r -> r.getDate("revenuedate").compareTo(currentDate) == 0)
                    .collect(Collectors.toList());
            // A deal with no row for today, or with more than one, gets no push, no entry in
            // pushResults and no submit.
            if (revenueRows.size() == 1) {
                // 收益明细 中收益日期为 当前日期的记录
                DynamicObject revenueRow = revenueRows.get(0);
                // 存款交易单单据Id
                Object depositId = deposit.getPkValue();
                //单据推收益
                OperateOption option = OperateOption.create();
                option.setVariableValue("const_operate_var", "fromAutoRevenue");
                // The revenue row's date, formatted as yyyy-MM-dd, is passed as the bizdate
                // operation variable.
                option.setVariableValue("bizdate", DateUtils.formatString(revenueRow.getDate("revenuedate"), "yyyy-MM-dd"));
                OperationResult result = null;
                // The push runs in a new transaction named cim_deposit_autorenevue and does not
                // throw on failure, so a failed push leaves its error in the result instead of
                // stopping the loop.
                try (TXHandle txHandle = TX.requiresNew("cim_deposit_autorenevue")) {
                    result = TmcOperateServiceHelper.execOperateWithoutThrow("push2revenue", deposit.getDynamicObjectType().getName(), new Object[]{depositId}, option);
                }
                pushResults.put(deposit.getPkValue(), result);
                // Deal entities whose names start with cim use cim_dptrevenue, and all others use
                // ifm_dptrevenue.
                String entityName = deposit.getDynamicObjectType().getName().startsWith("cim") ? "cim_dptrevenue" : "ifm_dptrevenue";
                // When submit is configured, submission is attempted whatever the push result;
                // when audit is configured, it needs a non-null successful push, and then the
                // bills that were submitted successfully are audited.
                if (BillStatusEnum.SUBMIT.getValue().equals(revenueBillStatus)) {
                    this.doRevenueSubmit(depositId, revenueRow, entityName);
                } else if (null != result && result.isSuccess() && BillStatusEnum.AUDIT.getValue().equals(revenueBillStatus)) {
                    List<Object> revenueIds = this.doRevenueSubmit(depositId, revenueRow, entityName);
                    TmcOperateServiceHelper.execOperate("audit", entityName, revenueIds.toArray(), OperateOption.create(), true);
                }
            }
        }
    }

    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        super.handlerException(dataEntities);
        // 获取配置的操作状态
        String configStatus = this.getOperationVariable().get("billstatus_param");
        if (pushResults.isEmpty() || EmptyUtil.isEmpty(configStatus) || BillStatusEnum.isSave(configStatus)) {
            return;
        }
        // The ids are the success primary keys of every non-null successful push result; the
        // filter matches them against the revenue bills' sourcebillid, together with the ordinary
        // revenue type and today's business date.
        Object[] ids = pushResults.values().stream().filter(EmptyUtil::isNoEmpty).filter(OperationResult::isSuccess).flatMap(v -> v.getSuccessPkIds().stream()).toArray();
        QFilter filter = new QFilter("sourcebillid", "in", ids);
        filter.and("revenuesort", "=", RevenueSortEnum.revenue.getValue());
        filter.and("bizdate", "=", DateUtils.getCurrentDate());
        // A submit configuration limits cleanup to saved bills; any other non-save configuration
        // takes every bill not yet audited.
        if (BillStatusEnum.isSubmit(configStatus)) {
            filter.and("billstatus", "=", BillStatusEnum.SAVE.getValue());
        } else {
            filter.and("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
        }
        String entityName = dataEntities[0].getDynamicObjectType().getName().startsWith("cim_") ? "cim_dptrevenue" : "ifm_dptrevenue";
        DynamicObjectCollection revenues = QueryServiceHelper.query(entityName, "id,billstatus", filter.toArray());
        //撤销
        Object[] submitIds = revenues.stream().filter(v -> BillStatusEnum.isSubmit(v.getString("billstatus"))).map(v -> v.get("id")).toArray();
        if (EmptyUtil.isNoEmpty(submitIds)) {
            TmcOperateServiceHelper.execOperate("unsubmit", entityName, submitIds, OperateOption.create(), true);
        }
        //删除
        Object[] errorIds = revenues.stream().map(v -> v.get("id")).toArray();
        if (EmptyUtil.isNoEmpty(errorIds)) {
            TmcOperateServiceHelper.execOperate("delete", entityName, errorIds, OperateOption.create(), true);
        }
    }

    @Override
    public void onReturnOperation(IOperationResult e) throws KDException {
        super.onReturnOperation(e);
        // The success list is rebuilt from pushResults alone, so deals that were never pushed are
        // left out of it; each failed push becomes an error entry whose message is decoded from
        // the push result.
        List<Object> successPkIds = new ArrayList<>();
        for (Map.Entry<Object, OperationResult> entry : pushResults.entrySet()) {
            OperationResult pushResult = entry.getValue();
            Object pkId = entry.getKey();
            if (null == pushResult) {
                continue;
            }
            boolean success = pushResult.isSuccess();
            if (success) {
                successPkIds.add(pkId);
                continue;
            }
            OperateErrorInfo error = new OperateErrorInfo();
            error.setPkValue(pkId);
            error.setLevel(ErrorLevel.Error);
            error.setMessage(TmcOperateServiceHelper.decodeErrorMsg(pushResult));
            e.addErrorInfo(error);
        }
        e.setSuccessPkIds(successPkIds);
    }

    /**
     * 提交收益单
     */
    private List<Object> doRevenueSubmit(Object depositId, DynamicObject revenueRow, String entityName) {
        // Selects this deal's saved ordinary revenue bills dated on the revenue row's date and
        // submits them with WF set to TRUE; only the primary keys submitted successfully are
        // returned, for the caller to audit.
        QFilter qFilter = new QFilter("sourcebillid", "=", depositId);
        qFilter.and(new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue()));
        qFilter.and(new QFilter("revenuesort", "=", RevenueSortEnum.revenue.getValue()));
        qFilter.and(new QFilter("bizdate", "=", revenueRow.getDate("revenuedate")));
        List<Object> revenueIds = QueryServiceHelper.queryPrimaryKeys(entityName, new QFilter[]{qFilter}, "", -1);
        OperateOption option = OperateOption.create();
        option.setVariableValue("WF", "TRUE");
        OperationResult opReulst = TmcOperateServiceHelper.execOperate("submit", entityName, revenueIds.toArray(), option, true);
        return opReulst.getSuccessPkIds();
    }
}
