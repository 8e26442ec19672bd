/*
 * List plugin for agreement deposit registrations that handles what happens after operations and
 * the source deposit link. Auto redeposit is flagged as user-initiated before it runs. After a
 * successful close, reopen or auto redeposit, the list refreshes, except that an auto redeposit on
 * a single bill opens the resulting saved renewal bill for editing instead. Clicking the source
 * deposit number opens the referenced bill read-only in a new tab.
 */
package kd.tmc.cim.formplugin.deposit;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.AgreeDepositStatusEnum;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

/**
 * @Description 协定存款登记列表插件
 */
public class AgreeDepositList extends AbstractTmcListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();

        if (StringUtils.equals("autoredeposit", operateKey)) {
            // Sets the option variable OPERATE_BY_USER to "true" only for autoredeposit; other
            // operations pass through unchanged.
            source.getOption().setVariableValue("OPERATE_BY_USER", "true");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        OperationResult opResult = args.getOperationResult();

        // A missing or failed result does nothing.
        if (EmptyUtil.isNoEmpty(opResult) && opResult.isSuccess()) {
            if (StringUtils.equals("closeagree", operateKey) || StringUtils.equals("uncloseagree", operateKey)) {
                this.getView().invokeOperation("refresh");
            }
            else if (StringUtils.equals("autoredeposit", operateKey)) {
                List<Long> idList = getSelectedIdList();
                // Exactly one selected bill opens its renewal bill and skips the refresh; zero or
                // several selections refresh the list.
                if (EmptyUtil.isNoEmpty(idList) && idList.size() == 1) {
                    showRedepositAgreeBill();
                }
                else {
                    this.getView().invokeOperation("refresh");
                }
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);

        if (StringUtils.equals("srcdepositno", args.getFieldName())) {
            // Cancelling the default link handling stops the clicked row's own bill from opening,
            // so the source bill opens instead.
            args.setCancel(true);
            doHyperLinkForSrcDepositNo();
        }
    }

    /**
     * 续作单号超链接
     */
    private void doHyperLinkForSrcDepositNo() {
        BillList billlistap = this.getView().getControl("billlistap");
        
        // Uses the row under the clicked link to read its srcdepositno from the list's bill form.
        ListSelectedRow currentSelectedRowInfo = billlistap.getCurrentSelectedRowInfo();
        Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
        
        String formId = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
        DynamicObject currentDepositBill = QueryServiceHelper.queryOne(formId, "srcdepositno",
                new QFilter[]{ new QFilter("id", "=", primaryKeyValue) });
        // Looks up bills whose number equals that srcdepositno; if several match, the first key
        // returned is opened.
        List<Object> srcDepositBillIds = QueryServiceHelper.queryPrimaryKeys(formId,
                new QFilter[]{ new QFilter("billno", "=", currentDepositBill.getString("srcdepositno")) },
                "", -1);
        // Shows a tip and stops when no bill carries that number.
        if (EmptyUtil.isEmpty(srcDepositBillIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("数据已不存在，请检查！",
                    "DepositDealList_3", "tmc-cim-formplugin", new Object[0]));
            return;
        }

        BillShowParameter parameter = new BillShowParameter(); // 单据界面实体类，如果需要传递参数，可以在下面使用
        parameter.setFormId(formId);
        parameter.setStatus(OperationStatus.VIEW); // 设置单据界面为查看状态
        parameter.setPkId(srcDepositBillIds.get(0)); // 设信息主键
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);// 在新tab中打开
        this.getView().showForm(parameter);// 显示单据
    }

    /**
     * 显示续作单
     * 查找由当前选择的协定存款单续作生成的暂存且正常状态的协定存款单，
     *     有，则以编辑状态打开，若无，退出
     */
    private void showRedepositAgreeBill() {
        // Bill number of the only selected row; the caller has already checked that exactly one is
        // selected.
        String billNo = this.getSelectedRows().get(0).getBillNo();

        // A matching renewal must name this bill as its source, be in saved status and have normal
        // status; the first match is opened.
        QFilter qFilter = new QFilter("srcdepositno", "=", billNo);
        qFilter.and( new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue()) );
        qFilter.and( new QFilter("status", "=", AgreeDepositStatusEnum.NORMAL.getValue()) );
        List<Object> redepositBillIds = QueryServiceHelper.queryPrimaryKeys("cim_agreement_deposit", new QFilter[] { qFilter }, "", -1);

        // With no match, nothing opens and the list is not refreshed either.
        if (EmptyUtil.isNoEmpty(redepositBillIds)) {
            // 跳转至续作生成的协定存款单
            BillShowParameter parameter = new BillShowParameter(); // 单据界面实体类，如果需要传递参数，可以在下面使用
            parameter.setFormId("cim_agreement_deposit");
            parameter.setStatus(OperationStatus.EDIT);
            parameter.setPkId(redepositBillIds.get(0)); // 设信息主键
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage); // 在新tab中打开
            this.getView().showForm(parameter);
        }
    }

}
