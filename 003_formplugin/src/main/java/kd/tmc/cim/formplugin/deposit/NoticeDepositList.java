/*
 * List plugin for notice deposits. It narrows the rows shown, fixes the investment type to notice,
 * and marks in the page cache when pushrelease is started from this list. After a releaseapply
 * operation succeeds, it opens the cim_deposit_apply form for the first selected deposit. All
 * hooks call the superclass first, so its filters and handling run before this class adds its own.
 */
package kd.tmc.cim.formplugin.deposit;

import java.util.Optional;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.cim.formplugin.resource.CimFormResourceEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;

/**
 * @description 通知存款列表插件扩展类
 */
public class NoticeDepositList extends AbstractDepositList {
    /**
     * 描述 设置过滤条件
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 期初单据仅显示已审核的,非期初单据全部显示
        QFilter qFilter = new QFilter("isinit", "=", Boolean.TRUE);
        QFilter initQfilter = qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        QFilter unionFilter = initQfilter.or(new QFilter("isinit", "=", Boolean.FALSE));
        e.getQFilters().add(unionFilter);
    }

    /**
     * 获取 投资类型
     */
    @Override
    public String[] chooseInvestType() {
        return new String[]{InvestTypeEnum.notice.getValue()};
    }

    /**
     * 描述 操作前
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate formOperate = (AbstractOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (StringUtils.equals(operateKey, "pushrelease")) {
            // The marker is set before the operation runs and is never cleared in this class.
            this.getPageCache().put("fromDepositList", "true");
        }

    }

    /**
     * 描述 执行存款单操作后
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // A missing operation result counts as failure, so no form opens unless the operation
        // reported success.
        boolean isSuccess = Optional.ofNullable(args.getOperationResult()).map(OperationResult::isSuccess).orElse(false);
        if (!isSuccess) {
            return;
        }
        String operateKey = args.getOperateKey();
        // Only releaseapply has a follow-up action. Any other key falls through to the default
        // case and does nothing.
        switch (operateKey) {
            case "releaseapply":
                openReleaseApplyBill();
                break;
            default:
                break;
        }
    }

    /**
     * 描述 打开解活申请单
     */
    private void openReleaseApplyBill() {
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        // The form opens in a new main tab with VIEW bill status and EDIT operation status. Only
        // the first selected row's key is passed as depositId, so this expects at least one row to
        // be selected, and any other selected rows are ignored.
        BillShowParameter param = new BillShowParameter();
        param.setFormId("cim_deposit_apply");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setBillStatus(BillOperationStatus.VIEW);
        param.setStatus(OperationStatus.EDIT);
        // 取第一条选中的存单
        param.setCustomParam("depositId", selectedRows.get(0).getPrimaryKeyValue());
        this.getView().showForm(param);
    }

    /**
     * 列表提示信息
     */
    @Override
    protected String getTips() {
        return CimFormResourceEnum.DepositDealList_11.loadKDString();
    }
}
