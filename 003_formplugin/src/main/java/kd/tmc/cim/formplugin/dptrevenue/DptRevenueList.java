/*
 * Customises the deposit revenue confirmation list in three ways: it clears the default of the
 * organisation filter, narrows the rows shown by the entity's app prefix, and vets two push
 * operations before they run. setFilter joins its app-specific condition with an id exclusion from
 * getIntIds, which runs two queries each time the filter is built. beforeDoOperation cancels
 * either push when no row is selected. For push2rec it also loads the bill and checks it with
 * DepositHelper and for audit status.
 */
package kd.tmc.cim.formplugin.dptrevenue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

/**
 * 存款收益确认单列表插件
 */
public class DptRevenueList extends AbstractTmcListPlugin {


    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        BillList listView = this.getControl("billlistap");

        // Spare filter columns are removed first, using the bill form id of the list control, so
        // the loop below only scans the columns that remain.
        DepositHelper.removeSpareFilter(args,listView.getBillFormId());

        List<FilterColumn> filterColumns = args.getCommonFilterColumns();
        // Only the first column whose field is org.name is changed, because the loop breaks there;
        // a second matching column would keep its default.
        for (FilterColumn filterColumn : filterColumns) {
            String fieldName = filterColumn.getFieldName();
            if (StringUtils.equals("org.name",fieldName)){
                // 组织过滤默认值置空
                filterColumn.setDefaultValue("");
                break;
            }

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey){
            case "pushifmrevenue":
                Long selectedId = this.getSelectedId();
                // With no selected row, pushifmrevenue is cancelled silently, without any message
                // to the user.
                if (EmptyUtil.isEmpty(selectedId)){
                    args.setCancel(true);
                }
                break;
            case "push2rec":
                validateBeforePushRec(args);
                break;
        }
    }

    /**
     * Runs when the list builds its query; each condition here is appended to the event's filter
     * list, so it combines with filters added elsewhere.
     */
    public void setFilter(SetFilterEvent e){
        // ifm应用只显示结算中心的数据，并排除已被批量收益单引用的单据
        String entityName = this.getDataEntityName();
        if (StringUtils.startsWith(entityName,"ifm")) {
            // 金融机构类型是结算中心
            QFilter filter = new QFilter("finorginfo.finorgtype.type", "=", "1");
            // For ifm entities, rows must belong to a settlement-centre institution and either
            // come from ifm, or come from cim with confirmstatus yetconfirm, so unconfirmed cim
            // rows stay hidden.
            filter.and(new QFilter("datasource", "=", "ifm")
                    .or(new QFilter("datasource", "=", "cim")
                            .and(new QFilter("confirmstatus", "=", "yetconfirm"))));
            e.getQFilters().add(filter);
        }else {
            // Outside ifm, settlement-centre rows are hidden only when DepositHelper reports the
            // related app setting as off; otherwise no institution-type condition is added.
            if(!DepositHelper.isCimRelateAppSet()) {
                // 金融机构类型不是结算中心
                e.getQFilters().add(new QFilter("finorginfo.finorgtype.type", "!=", "1"));
            }
        }

        // Applies in both branches: bills returned by getIntIds are never listed.
        e.getQFilters().add(new QFilter("id", "not in", getIntIds()));

    }

    /**
     * Cancels push2rec when nothing is selected, when DepositHelper returns a message for the
     * bill, or when the bill is not audited. If the bill cannot be loaded, it returns without
     * cancelling, and the operation goes ahead.
     */
    private void validateBeforePushRec(BeforeDoOperationEventArgs args) {
        Long billPkId = this.getSelectedId();
        if (EmptyUtil.isEmpty(billPkId)){
            args.setCancel(true);
            return;
        }

        // 业务校验
        BillList listView = this.getControl("billlistap");
        String billFormId = listView.getBillFormId();
        // Only finorginfo and billstatus are loaded, which are the two fields the checks below
        // read.
        DynamicObject dptRevenue = TmcDataServiceHelper.loadSingle(billPkId, billFormId, "finorginfo,billstatus");
        if (EmptyUtil.isEmpty(dptRevenue)){
            return;
        }

        // The localized operation name feeds both the void check and the status message.
        String operateName = ((FormOperate)args.getSource()).getOperateName().getLocaleValue();
        String validateMsg = DepositHelper.validateSettleBill(dptRevenue,operateName); // 业务作废校验
        if (EmptyUtil.isNoEmpty(validateMsg)){
            getView().showTipNotification(validateMsg);
            args.setCancel(true);
            return;
        }

        // 审核状态校验
        String billStatus = dptRevenue.getString("billstatus");
        if (!StringUtils.equals(billStatus,BillStatusEnum.AUDIT.getValue())){
            getView().showTipNotification(
                    ResManager.loadKDString("单据状态必须为已审核才能生成收款单。",
                        "DptRevenueList_0", "tmc-cim-formplugin",
                            operateName));
            args.setCancel(true);
        }


    }

    /**
     * Collects the ids of cim_dptrevenue bills in status B that an entry of a cim_dptrevenuebatch
     * in status A or B points to. Entries with intbillid 0 are filtered out by the first query,
     * and 0 is removed again from the result; the set may be empty.
     */
    private Set<Long> getIntIds() {
        DynamicObjectCollection intbillentries = QueryServiceHelper.query("cim_dptrevenuebatch",
                "entry.intbillid",
        new QFilter[]{new QFilter("billstatus", "in", new String[]{"A", "B"}),
                new QFilter("entry.intbillid", "!=", 0l)});

        // Referenced bills whose own status is not B are left out here, so they remain visible in
        // the list.
        DynamicObjectCollection intbills = QueryServiceHelper.query("cim_dptrevenue", "id",
                new QFilter[]{new QFilter("id", "in",
                                intbillentries.stream().map(o -> o.get("entry.intbillid")).toArray()),
                        new QFilter("billstatus", "=", "B")});
        Set<Long> intIds = new HashSet<>();
        intbills.stream().forEach(item -> intIds.add(item.getLong("id")));
        intIds.remove(0l);
        return intIds;
    }
}
