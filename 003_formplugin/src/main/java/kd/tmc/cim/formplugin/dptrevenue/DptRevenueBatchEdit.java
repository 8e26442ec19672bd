/*
 * Drives a batch deposit-revenue bill whose grid "entry" holds one row per deposit bill with its
 * computed revenue. Rows come from a navigation form's "calcIntResult" JSON, which maps deposit
 * ids to IntBillInfo. That result arrives either as the "navparam" custom parameter when the bill
 * is created, or through closedCallBack after "addentryloans". Both paths go through genIntDetails
 * and fillDepositIntDetail, which load cim_deposit bills and build the row maps. Row clicks, data
 * binding and every finished operation reload a row's interest details into the header. Deleting
 * rows first unsubmits and deletes their generated cim_dptrevenue bills, then saves the batch.
 */
package kd.tmc.cim.formplugin.dptrevenue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.common.helper.IntBillBatchHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 存款收益批量工作台，编辑插件
 */
public class DptRevenueBatchEdit extends AbstractBillPlugIn implements HyperLinkClickListener, RowClickEventListener {

    @Override
    public void registerListener(EventObject e) {
        // Both listeners are attached only to grid "entry", so the hyperlink and row-click
        // handlers below see only this grid.
        EntryGrid entryGrid = this.getControl("entry");
        entryGrid.addHyperClickListener(this);
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        if (StringUtils.equals("entry", entryGrid.getKey())) {
            int index = evt.getRow();
            // A negative row index means no data row was clicked, so the detail area is left
            // unchanged.
            if (index < 0){
                return;
            }
            loanIntEntry(index);
        }
    }

    // 加载计息明细
    private void loanIntEntry(int index) {
        // Copies the row's intdetailnum and loanbillno into the header fields intnum and loannum.
        // It then passes the whole row with this plugin and the model to IntBillBatchHelper, which
        // fills the detail area. Row clicks call this, and data binding and every finished
        // operation call it with row 0.
        if (index >= this.getModel().getEntryRowCount("entry")) {
            return;
        }
        DynamicObject entry = this.getModel().getEntryRowEntity("entry", index);
        this.getModel().setValue("intnum", entry.getString("intdetailnum"));
        this.getModel().setValue("loannum",entry.getString("loanbillno"));

        IntBillBatchHelper.loanIntDetailInfo(entry, this, this.getModel());
    }

    @Override
    public void afterBindData(EventObject e) {
        // After binding, the detail area shows the first row by default.
        loanIntEntry(0);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        // The clicked column picks the target: intdetailnum opens the generated revenue bill,
        // loanbillno opens the deposit bill, and interestamt opens the interest calculation card.
        switch (fieldName) {
            case "intdetailnum":
                showDptRevenueBill(rowIndex);
                break;
            case "loanbillno":
                showDepositBill(rowIndex);
                break;
            case "interestamt":
                showIntDetailForm(rowIndex);
            default:
                break;
        }
    }

    // 单据操作前置事件
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "deleteentryloans":
                // A non-empty message means every row is selected; the delete is then cancelled
                // and the message shown, so dealInterest never runs.
                String errMsg = checkLoansEntry();
                if (EmptyUtil.isNoEmpty(errMsg)) {
                    args.setCancel(true);
                    this.getView().showTipNotification(errMsg);
                    return;
                }
                // 删除前，将所选分录已生成的存款收益单删除
                dealInterest();
                break;
            // 新增分录
            case "addentryloans":
                // The platform's own row add is cancelled. Rows are appended later in
                // closedCallBack from the navigation form's result.
                args.setCancel(true);
                this.openAddNewNavigateForm(initParams());
                break;
            default:
                break;
        }

    }

    private void openAddNewNavigateForm(FormShowParameter showParameter) {
        String enntityName = this.getView().getEntityId();
        // The batch entity cim_dptrevenuebatch uses cim_dptrevenue_navigate, and any other entity
        // id uses ifm_dptrevenue_naviga. DptRevenueBatchList makes the same choice.
        String formId = StringUtils.equals(enntityName, "cim_dptrevenuebatch") ? "cim_dptrevenue_navigate" : "ifm_dptrevenue_naviga";
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id "close_bake_key_filter" routes the returned data to closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, "close_bake_key_filter"));
        this.getView().showForm(showParameter);
    }

    // 向导查询参数
    private FormShowParameter initParams() {
        // The show parameter carries two custom params. "loanIds" lists the deposit ids already in
        // the grid. "initParams" is a map holding settlecenter, settlecenterdpt, revenuedate, orgs
        // and currencys.
        Map<String, Object> initParams = new HashMap<>();
        FormShowParameter showParameter = new FormShowParameter();
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
        // One id per row, in row order, with duplicates kept.
        List<Long> loanIds = (List)entrys.stream().map(dny -> dny.getLong("loanbillid")).collect(Collectors.toList());
        // 入参loanIds 用于过滤
        showParameter.getCustomParams().put("loanIds",loanIds);

        // 结算中心对象
        DynamicObject settleCenter = (DynamicObject)this.getModel().getValue("finorginfo");
        // settlecenter and settlecenterdpt are put only when finorginfo is set. settlecenterdpt is
        // also skipped if no bd_finorgtype record is found, and it is true only when that type
        // equals "1".
        if (EmptyUtil.isNoEmpty(settleCenter)) {
            initParams.put("settlecenter", settleCenter.getPkValue());
            DynamicObject finorgtype = QueryServiceHelper.queryOne("bd_finorgtype", "type", new QFilter[]{new QFilter("id", "=", settleCenter.getDynamicObject("finorgtype").getPkValue())});
            if (EmptyUtil.isNoEmpty(finorgtype)) {
                // 结算中心类型是否为 1
                initParams.put("settlecenterdpt", "1".equals(finorgtype.getString("type")));
            }
        }
        initParams.put("revenuedate", this.getModel().getValue("revenuedate"));
        // The sets hold company and currency ids as strings, without duplicates. For example,
        // three rows across two companies in one currency give "orgs" of size 2 and "currencys" of
        // size 1.
        Set<String> orgIds = new HashSet<>(entrys.size());
        Set<String> currenyIds = new HashSet<>(entrys.size());
        for (DynamicObject dyn : entrys) {
            orgIds.add(dyn.getDynamicObject("company").getPkValue().toString());
            currenyIds.add(dyn.getDynamicObject("currency").getPkValue().toString());
        }
        // 组织参数
        initParams.put("orgs", orgIds);
        // 币别参数
        initParams.put("currencys", currenyIds);
        showParameter.getCustomParams().put("initParams", initParams);
        return showParameter;
    }

    /**
     *  对所选分录，反提交并删除其对应的存款收益单
     */
    private void dealInterest() {

        // Works only on the grid's currently selected rows, read by index from the model's entry
        // collection.
        DynamicObjectCollection cl = this.getModel().getEntryEntity("entry");
        EntryGrid entryGrid = this.getControl("entry");
        int[] indexs = entryGrid.getSelectRows();
        OperateOption operateOption = OperateOption.create();
        // Both the unsubmit and the delete below receive this option with variable "WF" set to
        // "TRUE".
        operateOption.setVariableValue("WF", "TRUE");
        for (int i = 0, len = indexs.length; i < len; i++) {
            Long id = cl.get(indexs[i]).getLong("intbillid");
            // A row with an empty intbillid has no generated revenue bill, so there is nothing to
            // remove.
            if (!EmptyUtil.isNoEmpty(id)) {
                continue;
            }
            // 不存在 cim_dptrevenue ，跳过
            if (!TmcDataServiceHelper.exists(id, "cim_dptrevenue")) {
                continue;
            }
            // The revenue bill is unsubmitted first and then deleted, each as a separate operation
            // on that single id.
            TmcOperateServiceHelper.execOperate("unsubmit", "cim_dptrevenue", new Object[]{id}, operateOption, true);
            TmcOperateServiceHelper.execOperate("delete", "cim_dptrevenue", new Object[]{id}, operateOption, true);

        }
    }

    // 校验分录
    private String checkLoansEntry() {
        String errMsg = "";
        DynamicObjectCollection cl = this.getModel().getEntryEntity("entry");
        EntryGrid entryGrid = this.getControl("entry");
        int[] indexs = entryGrid.getSelectRows();
        // Compares the selected count with the row count. With 3 rows and 3 selected it returns
        // the message; with 3 rows and 2 selected it returns "".
        if (cl.size() == indexs.length) {
            errMsg = ResManager.loadKDString("至少有一条分录", "SuretyBillSettleIntBatchEdit_0", "tmc-fbd-formplugin", new Object[0]);
        }
        return errMsg;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Reacts only to the navigation form opened by openAddNewNavigateForm, and only when it
        // returned data.
        if (StringUtils.equals("close_bake_key_filter", evt.getActionId()) && null != evt.getReturnData()) {
            // 分录
            Map navparam = (Map) evt.getReturnData();
            // If the result yields no rows, the grid is left unchanged.
            List<Map<String, Object>> intDetail = genIntDetails(navparam.get("calcIntResult").toString());
            if (EmptyUtil.isEmpty(intDetail)) {
                return;
            }
            // Appends the built rows to the existing grid. This call passes false, unlike the
            // creation path, which uses the overload without the flag.
            TmcViewInputHelper.batchFillEntity("entry", (AbstractFormDataModel) this.getModel(), intDetail, false);
        }
    }
    
    //设置摘要默认值
    public void afterCreateNewData(EventObject e) {
        // The summary default is a template text loaded from resources. It is set before the
        // navparam check, so a bill opened without navparam still gets it.
        this.getModel().setValue("summary",ResManager.loadKDString("存款单编号+【存款单编号】+【收益日期】+收益+【币种】+【实付收益】","DptRevenueBatchEdit_2","tmc-cim-formplugin", new Object[0]));

        JSONObject navparam = (JSONObject) this.getView().getFormShowParameter().getCustomParams().get("navparam");
        if (EmptyUtil.isEmpty(navparam)) {
            return;
        }

        // revenuedate must be set before the rows are built, because fillDepositIntDetail reads it
        // into each row's intcomment.
        this.getModel().setValue("revenuedate", DateUtils.stringToDate((String)navparam.get("endintdate"), "yyyy-MM-dd"));

        // 分录
        List<Map<String, Object>> intDetail = genIntDetails(navparam.get("calcIntResult").toString());
        // When no rows result, the method returns before the permission lookup, so "org" is left
        // unset.
        if (EmptyUtil.isEmpty(intDetail)) {
            return;
        }
        TmcViewInputHelper.batchFillEntity("entry", (AbstractFormDataModel) this.getModel(), intDetail);
        // 根据权限设置组织
        DynamicObject permOrg = TmcOrgDataHelper.getCurrentAuthPermOrg(this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId(), "47150e89000000ac", RequestContext.get().getOrgId());
        if (EmptyUtil.isNoEmpty(permOrg)) {
            this.getModel().setValue("org", permOrg.getPkValue());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String field = e.getProperty().getName();
        switch (field) {
            // Only an edited actualinstamt regenerates the row's intcomment; other field changes
            // are ignored.
            case "actualinstamt":
                resetIntComment(e);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operateKey = (FormOperate) args.getSource();
        // Save and submit refresh the view. "deleteentryloans" then saves, which persists the
        // removed rows after dealInterest has already deleted their revenue bills.
        switch (operateKey.getOperateKey()) {
            case "save":
            case "submit":
                this.getView().invokeOperation("refresh");
                break;
            case "deleteentryloans":
                this.getView().invokeOperation("save");
            default:
                break;
        }
        // Runs after every operation, so the detail area always returns to the first row.
        loanIntEntry(0);
    }

    private void resetIntComment(PropertyChangedArgs e) {
        // The row index comes from the first change-set entry.
        int entryRowCount = e.getChangeSet()[0].getRowIndex();
        DynamicObject entry = this.getModel().getEntryRowEntity("entry", entryRowCount);
        BigDecimal actualInstAmt = entry.getBigDecimal("actualinstamt");
        // Reloads the deposit bill, with only id, billno and currency, from the row's loanbillid.
        // The comment text is rebuilt from it, the new amount and the header revenuedate.
        DynamicObject loanBill = TmcDataServiceHelper.loadSingle("cim_deposit", "id,billno,currency", new QFilter[]{new QFilter("id", "=", entry.get("loanbillid"))});
        String intComment = DepositHelper.buildIntComment(loanBill, actualInstAmt, (Date)this.getModel().getValue("revenuedate"));
        this.getModel().setValue("intcomment", intComment, entryRowCount);
    }

    private List<Map<String, Object>> genIntDetails(String calcIntResultStr) {
        // Parses the JSON into a map from deposit id to IntBillInfo. The keys are loaded as
        // cim_deposit bills.
        Map<Object, IntBillInfo> calcIntResult = (Map)JSON.parseObject(calcIntResultStr, new TypeReference<Map<Object, IntBillInfo>>() {
        }, new Feature[0]);
        List<Map<String, Object>> intDetails = new ArrayList<>(calcIntResult.size());
        DynamicObject[] loanBills = TmcDataServiceHelper.load(calcIntResult.keySet().toArray(), EntityMetadataCache.getDataEntityType("cim_deposit"));
        // Each loaded bill is matched back to its IntBillInfo by primary key value. A deposit that
        // fails to load gives no row, and rows follow the loaded array's order.
        for (DynamicObject loanBill : loanBills) {
            fillDepositIntDetail(loanBill, (IntBillInfo) calcIntResult.get(loanBill.getPkValue()), intDetails);
        }
        return intDetails;
    }

    protected void fillDepositIntDetail(DynamicObject finBill, IntBillInfo intBill, List<Map<String, Object>> dataMap) {
        // A missing IntBillInfo or an empty amount adds no row.
        if (EmptyUtil.isEmpty(intBill) || EmptyUtil.isEmpty(intBill.getAmount())) {
            return;
        }
        // Keys are the grid's field names, as expected by TmcViewInputHelper.batchFillEntity.
        Map<String, Object> data = new HashMap(16);
        data.put("company", finBill.getDynamicObject("org"));
        DynamicObject currency = finBill.getDynamicObject("currency");
        data.put("currency", currency);
        data.put("finorginfo", finBill.getDynamicObject("finorginfo"));

        data.put("loanbillid", finBill.getLong("id"));
        String depositNo = finBill.getString("billno");
        data.put("investvarieties", finBill.get("investvarieties"));
        data.put("loanbillno", depositNo);

        data.put("startdate", intBill.getBeginDate());
        data.put("enddate", intBill.getEndDate());
        // Total days across all detail segments. For example, segments of 10 and 21 days give 31,
        // and no segments give 0.
        Integer days = (Integer) intBill.getDetails().stream().map(r -> r.getDays()).reduce((a, b) -> Integer.valueOf(a.intValue() + b.intValue())).orElse(Integer.valueOf(0));
        data.put("intdays", days);

        BigDecimal revenueAmt = intBill.getAmount();
        data.put("interestamt", revenueAmt);
        // actualinstamt starts equal to interestamt. Editing it later triggers resetIntComment.
        data.put("actualinstamt", revenueAmt);

        // 生成收益的摘要内容
        data.put("intcomment", DepositHelper.buildIntComment(finBill, revenueAmt, (Date)this.getModel().getValue("revenuedate")));
        // Keeps the full serialized IntBillInfo on the row. showIntDetailForm later passes it to
        // the detail card.
        data.put("intdetail_tag", SerializationUtils.toJsonString(intBill));

        dataMap.add(data);
    }

    private void showDptRevenueBill(int rowIndex) {
        DynamicObject rowEntity = this.getModel().getEntryRowEntity("entry", rowIndex);
        BillShowParameter parameter = new BillShowParameter();
        long revenuId = rowEntity.getLong("intbillid");
        // intbillid is checked against cim_dptrevenue before opening, so a deleted revenue bill
        // produces a tip instead of a form.
        boolean exists = QueryServiceHelper.exists("cim_dptrevenue", Long.valueOf(revenuId));
        if (!exists) {
            this.getView().showTipNotification(ResManager.loadKDString("数据已不存在，请检查！", "DptRevenueBatchEdit_1", "tmc-cim-formplugin", new Object[0]));
            return;
        }
        parameter.setPkId(revenuId);
        String batchBillFormId = this.getView().getEntityId();
        // The right side of the pair, computed here without a bill, gives the revenue bill form id
        // for this batch entity.
        Pair<String, String> batchRevenuePair = DepositHelper.getBatchRevenuePair(batchBillFormId, null);
        parameter.setFormId(batchRevenuePair.getRight());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setBillStatus(BillOperationStatus.VIEW);
        this.getView().showForm(parameter);
    }

    private void showDepositBill(int index) {
        Object pkId = this.getModel().getValue("loanbillid", index);
        // The deposit is read through the cache. The left side of the pair, computed with the
        // loaded bill, gives the deposit form id.
        DynamicObject billDyn = TmcDataServiceHelper.loadSingleFromCache(pkId, "cim_deposit");
        if (EmptyUtil.isEmpty(billDyn)) {
            this.getView().showTipNotification(ResManager.loadKDString("数据已不存在，请检查！", "DptRevenueBatchEdit_1", "tmc-cim-formplugin", new Object[0]));
            return;
        }
        String batchBillFormId = this.getView().getEntityId();
        Pair<String, String> batchRevenuePair = DepositHelper.getBatchRevenuePair(batchBillFormId, billDyn);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setPkId(pkId);
        parameter.setFormId(batchRevenuePair.getLeft());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setBillStatus(BillOperationStatus.VIEW);
        this.getView().showForm(parameter);
    }

    private void showIntDetailForm(int index) {
        // Opens cim_revcaldetailcard as a read-only modal. It receives the row's serialized
        // interest detail, its currency id and fromDeposit set to "true".
        FormShowParameter parameter = new FormShowParameter();
        DynamicObject entry = this.getModel().getEntryRowEntity("entry", index);
        String callIntStr = entry.getString("intdetail_tag");
        parameter.getCustomParams().put("intdetail_tag",  callIntStr);
        parameter.getCustomParams().put("currency",  entry.getDynamicObject("currency").getPkValue());
        parameter.getCustomParams().put("fromDeposit", "true");
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setFormId("cim_revcaldetailcard");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

}
