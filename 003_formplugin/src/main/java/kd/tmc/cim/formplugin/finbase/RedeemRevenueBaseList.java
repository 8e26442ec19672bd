/*
 * List plugin shared by the redemption and revenue bill lists. On the cim_redeem list it formats
 * the redemption pattern column as "T + n". It also removes some filter columns and clears some
 * filter defaults. Rows are limited by datasource for each revenue entity, and revenue bills
 * already held by pending batch bills are hidden. Before an operation runs it checks that a row is
 * selected, and on the redemption list it checks that an online bill has finished its bank
 * transaction before pushing a revenue bill. After a successful operation the list is refreshed or
 * the linked bill is opened.
 */
package kd.tmc.cim.formplugin.finbase;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.cim.formplugin.resource.CimFormResourceEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

/**
 * <p> 赎回收益单据列表插件</p>
 **/
public class RedeemRevenueBaseList extends AbstractTmcListPlugin {

    /**
     * 赎回单列表：将赎回模式格式化为“T + n”写入redeempatternstr显示
     */
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Only the cim_redeem list gets the custom provider. Each page of rows has
        // redeempatternstr built from redeempattern, so 2 becomes "T + 2".
        BillList billList = this.getView().getControl("billlistap");
        String entityName = billList.getEntityId();
        if (CimEntityEnum.cim_redeem.getValue().equals(entityName)) {
            args.setListDataProvider(new ListDataProvider() {
                @Override
                public DynamicObjectCollection getData(int startRow, int endRow) {

                    DynamicObjectCollection rows = super.getData(startRow, endRow);
                    if (rows.isEmpty()) {
                        return rows;
                    }

                    DataEntityPropertyCollection properties = rows.getDynamicObjectType().getProperties();
                    // If either property is not among the loaded columns, the rows are returned
                    // unchanged, so reading or writing them cannot fail.
                    if (!properties.containsKey("redeempattern") || !properties.containsKey("redeempatternstr")) {
                        return rows;
                    }

                    for (DynamicObject row : rows) {
                        int redeemPattern = row.getInt("redeempattern");
                        row.set("redeempatternstr", "T + " + redeemPattern);
                    }
                    return rows;
                }
            });
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        // Unwanted columns are removed before defaults are cleared, so the loop below only sees
        // the columns that remain.
        removeSpareFilter(args);

        // 清空部分常用过滤的默认值
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        String clearExpireDate = (String) getView().getFormShowParameter().getCustomParam("clearExpireDate");
        for (FilterColumn filterColumn : commonFilterColumns) {
            CommonFilterColumn commonFilter = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilter.getFieldName();
            // The org.name default is always cleared. The expiredate default is cleared only when
            // the caller passed the custom parameter clearExpireDate as "true".
            if ("org.name".equals(fieldName)
                    || ("true".equals(clearExpireDate) && "expiredate".equals(fieldName))) {
                commonFilter.setDefaultValue("");
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        BillList billList = this.getView().getControl("billlistap");
        String entityName = billList.getEntityId();
        // cim_revenue lists show datasource "revenue" and cim_intbill_revenue lists show
        // "interestrev". Every list, including other entities, also leaves out the ids from
        // getPreIntIds.
        if (CimEntityEnum.cim_revenue.getValue().equals(entityName)) {
            e.getQFilters().add(new QFilter("datasource", QCP.equals, "revenue"));
        } else if ("cim_intbill_revenue".equals(entityName)) {
            e.getQFilters().add(new QFilter("datasource", QCP.equals, "interestrev"));
        }
        e.getQFilters().add(new QFilter("id", QCP.not_in, getPreIntIds()));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "linkquery":
            case "unredwriteoff":
                // Both operations act on one selected bill, so they are cancelled when no bill is
                // selected.
                Long billPkId = this.getSelectedId();
                if (EmptyUtil.isEmpty(billPkId)) {
                    args.setCancel(true);
                    return;
                }
                break;
            case "pushrec":
                // The push check applies only on the redemption list. Other lists let pushrec
                // through unchanged.
                if (CimEntityEnum.cim_redeem.getValue().equals(this.getBillFormId())) {
                    if (!checkCanPushRevenueBill()) {
                        args.setCancel(true);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 判断赎回单是否能生成收益单
     */
    private boolean checkCanPushRevenueBill() {
        Long id = super.getSelectedId();
        if (EmptyUtil.isEmpty(id)) {
            return false;
        }
        // Only bebankstatus and tradechannel are loaded. Offline bills always pass, while online
        // bills pass only when bebankstatus is "TS".
        DynamicObject redeem = TmcDataServiceHelper.loadSingle(id, CimEntityEnum.cim_redeem.getValue(),
                "bebankstatus,tradechannel");
        String tradeChannel = redeem.getString("tradechannel");
        if (TradeChannelEnum.ONLINE.getValue().equals(tradeChannel)) {
            if (!"TS".equals(redeem.getString("bebankstatus"))) {
                this.getView().showTipNotification(CimFormResourceEnum.RedeemRevenueBaseList_2.loadKDString());
                return false;
            }
        }
        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Follow-up work runs only for operations that returned a successful result. The write-off
        // operations refresh the list, and linkquery opens the linked bill.
        if (!EmptyUtil.isEmpty(operationResult) && operationResult.isSuccess()) {
            switch (operateKey) {
                case "redwriteoff":
                case "unredwriteoff":
                    this.getView().invokeOperation("refresh");
                    break;
                case "linkquery":
                    showLinkForm(args);
                    break;
                default:
                    break;
            }
        }
    }

    private void removeSpareFilter(FilterContainerInitArgs args) {
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();

        // Three common filter columns and one fast filter column are removed by field name.
        commonFilterColumns.removeIf(v -> StringUtils.equalsAny(v.getFieldName(),
                new String[]{"finorginfo.name", "bebankstatus", "submittime"}));
        args.getFastFilterColumns().removeIf(v -> StringUtils.equalsAny(v.getFieldName(), new String[]{"finorginfo.name"}));
    }

    /**
     * 获取已进入未审核批量单且已提交的利息收益单id
     */
    private Set<Long> getPreIntIds() {
        // Works in two steps: first it collects the non-zero intbillid values from entries of
        // cim_intbill_batch bills with status A or B, then it keeps only those cim_intbill_revenue
        // bills whose own status is B.
        DynamicObjectCollection intbillentries = QueryServiceHelper.query("cim_intbill_batch", "entry.intbillid",
                new QFilter[]{new QFilter("billstatus", QCP.in, new String[]{"A", "B"}),
                        new QFilter("entry.intbillid", QCP.not_equals, 0L)});

        DynamicObjectCollection intbills = QueryServiceHelper.query("cim_intbill_revenue", "id",
                new QFilter[]{new QFilter("id", QCP.in, intbillentries.stream().map(o -> o.get("entry.intbillid")).toArray()),
                        new QFilter("billstatus", QCP.equals, "B")});
        Set<Long> intIds = new HashSet<>();
        intbills.stream().forEach(item -> {
            intIds.add(item.getLong("id"));
        });
        // A zero id is removed so it is never added to the not_in filter.
        intIds.remove(0l);
        return intIds;
    }

    /**
     * 单据联查页面展示
     */
    private void showLinkForm(AfterDoOperationEventArgs args) {
        BillShowParameter showParameter = new BillShowParameter();
        String currentFormId = ((ListView) this.getView()).getBillFormId();
        // A redemption list opens the revenue form, and any other list opens the redemption form,
        // read-only in a new main tab.
        String openFormId = "cim_redeem".equals(currentFormId) ? "cim_revenue" : "cim_redeem";
        showParameter.setFormId(openFormId);
        Object downStreamId = getLinkBillId(args, currentFormId);
        // If the lookup finds no linked bill, a tip is shown instead of opening an empty form.
        if (EmptyUtil.isEmpty(downStreamId)) {
            this.getView().showTipNotification(ResManager.loadKDString("数据已不存在，请检查！", "RedeemRevenueBaseList_1",
                    "tmc-cim-formplugin", new Object[]{}));
            return;
        }
        showParameter.setPkId(downStreamId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }

    /**
     * 获取联查的单据id
     */
    private Object getLinkBillId(AfterDoOperationEventArgs args, String currentFormId) {
        // 赎回单联查其下游收益单，收益单联查其来源赎回单
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        // Only the first successful primary key is used. From a redemption bill it takes the first
        // revenue bill whose redeemid points back to it, or 0L if there is none. From a revenue
        // bill it reads that bill's own redeemid.
        if ("cim_redeem".equals(currentFormId)) {
            QFilter qFilter = new QFilter("redeemid", QCP.equals, successPkIds.get(0));
            List<Object> downStreamIds = QueryServiceHelper.queryPrimaryKeys("cim_revenue",
                    new QFilter[]{qFilter}, "", -1);
            return EmptyUtil.isEmpty(downStreamIds) ? 0L : downStreamIds.get(0);
        } else {
            DynamicObjectCollection revCols = QueryServiceHelper.query("cim_revenue", "redeemid",
                    new QFilter[]{new QFilter("id", QCP.equals, successPkIds.get(0))});
            return revCols.get(0).getLong("redeemid");
        }
    }
}
