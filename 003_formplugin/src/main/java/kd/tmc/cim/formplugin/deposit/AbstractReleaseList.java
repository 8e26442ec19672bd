/*
 * Base list plugin for deposit release bills that narrows what the list and its filter panel show
 * and checks the selected bills before the push-and-save operation. Subclasses supply the deposit
 * form id and the invest types, and both setFilter and the finance institution filter use those
 * invest types to limit rows. On init, the filter panel's default for the organisation is always
 * blanked, and the defaults for submit time and redeem date are blanked only when the caller asks
 * for it. Before "pushandsaverec" runs, the selected bills are reloaded from cim_release: all of
 * them must be audited, and online ones must have an account date. After a successful submit,
 * resubmit or draw-confirm, the list refreshes.
 */
package kd.tmc.cim.formplugin.deposit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

/**
 * @Description 存款交易相关单据的列表插件
 */
public abstract class AbstractReleaseList extends AbstractTmcListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        // Lets DepositHelper adjust the filter container for this list's bill form before the
        // defaults below are set.
        DepositHelper.removeSpareFilter(args, ((BillList) getControl("billlistap")).getBillFormId());

        // 设置过滤面板上的字段默认值
        List<FilterColumn> fcs = args.getCommonFilterColumns();
        // The caller can pass the custom parameter "clearSubmitTime" as the string "true". Any
        // other value, or none, leaves the submit time and redeem date defaults as they are, while
        // the organisation name default is blanked in every case.
        String clearSubmitTime = (String) getView().getFormShowParameter().getCustomParam("clearSubmitTime");
        for (FilterColumn fc : fcs) {
            String fieldName = fc.getFieldName();
            if (StringUtils.equals("org.name", fieldName)
                    || ("true".equals(clearSubmitTime) && ("submittime".equals(fieldName) || "redeemdate".equals(fieldName)))) {
                fc.setDefaultValue("");
            }
        }
    }

    public void setFilter(SetFilterEvent e) {
        // Each list subclass is limited to the invest types its chooseInvestType returns.
        e.getQFilters().add(new QFilter("investvarieties.investtype", "in", chooseInvestType()));

        BillList billList = (BillList) this.getControl("billlistap");
        // Bill forms whose id starts with "ifm" skip the finance institution type rule entirely.
        if (!billList.getBillFormId().startsWith("ifm")) {
            QFilter filter;
            if (DepositHelper.isCimRelateAppSet()) {// 金融机构类型为1的单据只显示已审核的
                // The chain is built as type "1" and audited, then or'd with any type other than
                // "1". With the app setting on, an unaudited type "1" bill is hidden, while an
                // unaudited bill of any other type still shows.
                filter = new QFilter("finorginfo.finorgtype.type", "=", "1")
                        .and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()))
                        .or(new QFilter("finorginfo.finorgtype.type", "!=", "1"));
            }
            else {// 不显示金融机构类型为1的单据
                filter = new QFilter("finorginfo.finorgtype.type", "!=", "1");
            }
            e.getQFilters().add(filter);
        }
    }

    /**
     * 过滤面板自定义过滤条件。
     * 金融机构字段只可选择已审核的存款单据中出现的金融机构。
     *
     * @param fieldName 用户更改的内容对应的字段名称
     */
    protected List<QFilter> addCustomFilterForFilterCol(String fieldName) {
        List<QFilter> filters = new ArrayList<>(1);
        // Only the finance institution name column gets a custom filter; any other field gets an
        // empty list.
        if (StringUtils.equals("finorginfo.name", fieldName)) {
            QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
            filter.and(new QFilter("investvarieties.investtype", "in", chooseInvestType()));
            String className = getClass().getName();
            // Queries only the finorginfo column of the subclass's deposit form, for audited bills
            // of the subclass's invest types. distinct collapses repeated institutions before
            // their ids are collected.
            Set<Object> pkIdSet = new HashSet<>();
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(className, chooseDepositFormId(), "finorginfo", filter.toArray(), null);
                    DataSet distinctSet = dataSet.distinct()) {
                Iterator<Row> it = distinctSet.iterator();
                while (it.hasNext()) {
                    Row row = it.next();
                    pkIdSet.add(row.get("finorginfo"));
                }
            }
            // Limits the institution picker to the ids found above. For example, three audited
            // deposits held at two banks yield two ids.
            filters.add(new QFilter("id", "in", pkIdSet));
        }
        return filters;
    }

    /**
     * Form id queried when collecting the institutions offered in the filter panel.
     */
    public abstract String chooseDepositFormId();

    /**
     * Invest type values used by both the list filter and the institution query.
     */
    public abstract String[] chooseInvestType();

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        switch (operateKey) {
            case "pushandsaverec":
                validateBeforePushRec(args);
                break;
            default:// 无需处理
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // A missing or failed result skips the refresh.
        if (EmptyUtil.isEmpty(operationResult) || !operationResult.isSuccess()) {
            return;
        }

        switch (operateKey) {
            case "commitbe":
            case "recommitbe":
            case "drawconfirm":
                BillList billList = (BillList) getControl("billlistap");
                billList.refreshData();
                break;
            default:// 无需处理
                break;
        }
    }

    private void validateBeforePushRec(BeforeDoOperationEventArgs args) {
        List<Long> selectedIdList = getSelectedIdList();
        // With nothing selected, the operation goes ahead without any checks.
        if (EmptyUtil.isEmpty(selectedIdList)) {
            return;
        }

        // Reloads the status, number, channel and account date of the selected ids from
        // cim_release.
        DynamicObjectCollection releases = QueryServiceHelper.query("cim_release",
                "billstatus,billno,tradechannel,accountdate", new QFilter("id", "in", selectedIdList).toArray());
        // 已审核单据数量
        long billStatNum = releases.stream().map(r -> r.getString("billstatus"))
                .filter(r -> BillStatusEnum.isAudit(r)).count();
        // Compares the audited count with the number selected. For example, three selected with
        // two audited cancels the operation; a selected id that no longer exists also lowers the
        // count and cancels.
        if (billStatNum != selectedIdList.size()) {
            args.setCancel(true);
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择单据状态为已审核的单据。", "AbstractReleaseList_1", "tmc-cim-formplugin", new Object[0]));
        }

        // 校验解活时效
        StringJoiner errorNUmbers = new StringJoiner("、");
        // Both checks always run, so one operation can show both tips. Online bills with no
        // account date are collected by bill number; two such bills A and B appear as "A、B" in the
        // message.
        releases.stream()
                .filter(v -> StringUtils.equals(v.getString("tradechannel"), TradeChannelEnum.ONLINE.getValue()))
                .filter(v -> EmptyUtil.isEmpty(v.getDate("accountdate")))
                .forEach(v -> errorNUmbers.add(v.getString("billno")));
        if (errorNUmbers.length() > 0) {
            args.setCancel(true);
            this.getView().showTipNotification(
                    ResManager.loadKDString("单据%s解活还未到账。", "AbstractReleaseList_0", "tmc-cim-formplugin", new Object[]{ errorNUmbers }));
        }
    }
}
