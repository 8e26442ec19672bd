/*
 * Drives the redeem and revenue tab of a deposit deal form. Two embedded bill lists are narrowed
 * to rows tied to the current deposit, and hyperlinks in those lists open the linked bills. After
 * an operation completes, the form either refreshes the revenue plan panel or opens an interest
 * calculation detail. registerListener attaches click and set-filter listeners, while
 * beforeBindData adds filters straight into each list's filter parameter before data is shown.
 */
package kd.tmc.cim.formplugin.deposit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 存款交易--解约赎回标签页
 *
 */
public class DepositDealReleaseTabEdit extends AbstractBasePlugIn implements HyperLinkClickListener {



    /**
     * Nothing is attached when the form opens in ADDNEW status, so in that case neither list gets
     * a hyperlink listener or a set-filter listener.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //赎回单明细列表
        BillList releaseBillList = (BillList) getControl("redeembilllistap");
        if (EmptyUtil.isNoEmpty(releaseBillList) && OperationStatus.ADDNEW != getView().getFormShowParameter().getStatus()) {
            releaseBillList.addHyperClickListener(this);
            // The filter is built once, from the deposit id read at registration time, and the
            // lambda below captures it. It matches redeem bills whose finbillno equals that id and
            // whose status is audited.
            QFilter qFilter = new QFilter("finbillno", "=", getModel().getValue("id"));
            qFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
            // Each time the list asks for filters, this appends the same captured filter to the
            // list's filter set.
            releaseBillList.addSetFilterListener(setFilterEvent -> {
                setFilterEvent.getQFilters().add(qFilter);
            });
        }
        //收款单明细列表
        BillList revenueBillList = (BillList) getControl("revenuebilllistap");
        if (EmptyUtil.isNoEmpty(revenueBillList) && OperationStatus.ADDNEW != getView().getFormShowParameter().getStatus()) {
            revenueBillList.addHyperClickListener(this);
            // Revenue bills are matched here by sourcebillid equal to the deposit id.
            QFilter qFilter = new QFilter("sourcebillid", "=", getModel().getValue("id"));
            revenueBillList.addSetFilterListener(setFilterEvent -> {
                setFilterEvent.getQFilters().add(qFilter);
            });
        }
    }


    /**
     * Runs whatever the form status is, so the filters below are added even for a new form.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //赎回单明细
        BillList releaseBillList = (BillList) getControl("redeembilllistap");
        // Same condition as the redeem filter built in registerListener: finbillno equals the
        // deposit id, and the bill is audited.
        QFilter qFilter = new QFilter("finbillno", "=", getModel().getValue("id"));
        qFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        if (EmptyUtil.isNoEmpty(releaseBillList)) {
            releaseBillList.getFilterParameter().getQFilters().add(qFilter);
        }
        //收款单明细
        BillList revenueBillList = (BillList) getControl("revenuebilllistap");
        if (EmptyUtil.isNoEmpty(revenueBillList)) {
            // Here the revenue list is narrowed by loanbillno equal to the deposit's billno, not
            // by its id.
            revenueBillList.getFilterParameter().getQFilters().add(new QFilter("loanbillno", "=", getModel().getValue("billno")));
        }
    }

    /**
     * A billno click opens the clicked list's own bill. A recbillno click hands the focused row to
     * TmcBotpHelper with target "cas_recbill". Any other field does nothing.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        switch (fieldName) {
            case "billno":
                openBillPage(evt);
                break;
            case "recbillno":
                BillList sourceBill = (BillList) evt.getSource();
                // The cast requires the focused row's primary key to be a Long; any other key type
                // throws ClassCastException.
                Long focusRowPkId = (Long) sourceBill.getFocusRowPkId();
                String formId = sourceBill.getEntityId();
                TmcBotpHelper.showDirtBillParamter(formId,focusRowPkId,this.getView(),"cas_recbill");
                break;
            default:
                break;
        }
    }


    /**
     * A submit refreshes the tabrevenueplan panel, checkinterest opens the interest detail modal,
     * and every other operation key is ignored.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("submit".equals(operateKey)) {
            getView().updateView("tabrevenueplan");
        } else if ("checkinterest".equals(operateKey)) {
            checkinterestShowForm();
        }
    }

    /**
     * Opens the interest calculation detail as a modal for the selected revenue row. If no row is
     * selected, a prompt is shown and nothing opens.
     */
    private void checkinterestShowForm() {
        IDataModel model = this.getModel();
        // 获取当前选择的分录行
        int rowIndex = model.getEntryCurrentRowIndex("revenue_entry");
        // A negative index means no revenue_entry row is focused.
        if (rowIndex < 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行收益分录。", "DepositDealReleaseTabEdit_0", "tmc-cim-formplugin", new Object[0]));
            return;
        }
        DynamicObject revenueEntry = (DynamicObject) model.getEntryEntity("revenue_entry")
                .get(rowIndex);
        // 组装收益计算明细页面参数
        Map<String, Object> param = new HashMap<>();
        param.put("formId", "cim_revcaldetailcard");
        // The target form gets the deposit's primary key, the selected revenue row's primary key,
        // and the string flag fromDeposit="true".
        param.put("finBillId", this.getModel().getDataEntity().getPkValue());
        param.put("revenueEntryId", revenueEntry.getPkValue());
        param.put("fromDeposit", "true");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * The entity id is taken from whichever list fired the click, so the same method opens redeem
     * bills and revenue bills. Each opens in a new main tab in EDIT status.
     */
    private void openBillPage(HyperLinkClickEvent evt) {
        BillList sourceBill = (BillList) evt.getSource();
        //列表实体及光标所点的行主键id
        String formId = sourceBill.getEntityId();
        Object pkId = sourceBill.getFocusRowPkId();
        // 打开单据
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(formId);
        showParameter.setPkId(pkId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.EDIT);
        this.getView().showForm(showParameter);
    }

}
