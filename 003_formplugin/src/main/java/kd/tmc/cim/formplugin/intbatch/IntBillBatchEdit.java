/*
 * Edit form for a batch interest bill whose "entry" grid holds one interest row per financing
 * bill. Rows are built by genIntDetails from a JSON map of calculation results, which arrives
 * either as the "navparam" custom parameter when the form opens new or as return data from the
 * "cim_navigate_addnew" modal, and TmcViewInputHelper.batchFillEntity writes them. After binding,
 * each row's total of prior interest that is not written off is read from "cim_intbill_revenue" up
 * to "preintdate". Clicking a row, binding or finishing any operation copies a row's numbers into
 * the header and loads its details. Deleting selected rows first unsubmits and deletes their
 * revenue bills, then saves.
 */
package kd.tmc.cim.formplugin.intbatch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.enums.WriteOffStatusEnum;
import kd.tmc.cim.common.helper.IntBillBatchHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * 批量计息-编辑界面
 */
public class IntBillBatchEdit extends AbstractTmcBillEdit implements HyperLinkClickListener, RowClickEventListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without these listeners on the "entry" grid, neither hyperLinkClick nor entryRowClick
        // would be called.
        EntryGrid entrysGrid = this.getControl("entry");
        entrysGrid.addHyperClickListener(this);
        entrysGrid.addRowClickListener(this);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        if (StringUtils.equals("entry", entryGrid.getKey())) {
            int index = evt.getRow();
            // A negative row index carries no row, so it is ignored.
            if (index < 0) {
                return;
            }
            loanIntEntry(index);
        }
    }

    /**
     * Copies the row's interest detail number and financing bill number into the header fields
     * "intnum" and "loannum", then lets IntBillBatchHelper load that row's detail. It is called
     * with index 0 after binding and after every operation, so the first row is shown by default.
     * It returns unchanged when no row entity is found.
     */
    private void loanIntEntry(int index) {
        DynamicObject entry = (DynamicObject) this.getModel().getEntryRowEntity("entry", index);
        if (entry == null) {
            return;
        }
        this.getModel().setValue("intnum", entry.getString("intdetailnum"));
        this.getModel().setValue("loannum", entry.getString("finbillno"));

        IntBillBatchHelper.loanIntDetailInfo(entry, this, getModel());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
        if (param.containsKey("navparam")) {
            // Here "navparam" is read as a JSON string and its "endintdate" is parsed with the
            // pattern yyyy-MM-dd, for example "2023-06-30", to seed the header's "preintdate".
            Map<String, Object> navParam = SerializationUtils.fromJsonString((param.get("navparam")).toString(), Map.class);
            Date endIntDate = DateUtils.stringToDate((String)navParam.get("endintdate"), "yyyy-MM-dd");
            getModel().setValue("preintdate", endIntDate);
        }
        // loadIntDetail clears the grid and fills it only when "navparam" is present.
        this.loadIntDetail();

        // Defaults the org to the one the user may act in for this app and entity under a fixed
        // permission item and the current org; "org" stays untouched when none is found.
        DynamicObject permOrg = TmcOrgDataHelper.getCurrentAuthPermOrg(this.getView().getFormShowParameter().getAppId(),
                this.getView().getEntityId(), "47150e89000000ac", RequestContext.get().getOrgId());
        if (EmptyUtil.isNoEmpty(permOrg)) {
            this.getModel().setValue("org", permOrg.getPkValue());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Rows are checked before they are removed, and their revenue bills are deleted while the
        // selection is still known.
        if ("deleteentryloans".equals(operateKey)) {
            String errMsg = checkLoansEntry();
            if (EmptyUtil.isNoEmpty(errMsg)) {
                args.setCancel(true);
                this.getView().showTipNotification(errMsg);
                return;
            }
            dealInterest();
        } else if ("addentryloans".equals(operateKey)) {
            args.setCancel(true);
            openAddNewNavigateForm(this.initParams());
        }
    }

    /**
     * Builds the modal's parameters: "loanIds" lists the finbillid of every current row, and
     * "initParams" carries "preintdate" as "endintdate" plus the company and currency ids as
     * strings. The sets drop duplicates, so two rows of the same company give one id.
     */
    private FormShowParameter initParams() {
        Map initParams = new HashMap();
        FormShowParameter showParameter = new FormShowParameter();
        DynamicObjectCollection entrys = getModel().getEntryEntity("entry");
        List fincubscribeIds = (List)entrys.stream().map((dny) -> {
            return dny.getLong("finbillid");
        }).collect(Collectors.toList());
        showParameter.getCustomParams().put("loanIds",fincubscribeIds);
        initParams.put("endintdate", getModel().getValue("preintdate"));

        Set<String> orgIds = new HashSet(entrys.size());
        Set<String>  currenyIds = new HashSet(entrys.size());

        for (DynamicObject dyn : entrys) {
            // Assumes every row has both company and currency set, since getPkValue is called on
            // each directly.
            orgIds.add(dyn.getDynamicObject("company").getPkValue().toString());
            currenyIds.add(dyn.getDynamicObject("currency").getPkValue().toString());
        }
        initParams.put("orgs", orgIds);
        initParams.put("currencys", currenyIds);

        showParameter.getCustomParams().put("initParams", initParams);
        return showParameter;
    }

    private void openAddNewNavigateForm(FormShowParameter showParameter) {
        showParameter.setFormId("cim_navigate_addnew");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback key routes the modal's result to closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, "close_bake_key_filter"));
        getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        if (StringUtils.equals("close_bake_key_filter", evt.getActionId())) {
            // Null return data means the modal closed without a result, so the grid is left as it
            // is.
            if (null == evt.getReturnData()) {
                return;
            }
            Map<?, ?> navParam = (Map<?, ?>) evt.getReturnData();

            // Only "calcIntResult" is taken from the returned map and turned into grid rows.
            List<Map<String, Object>> intDetail = genIntDetails(navParam.get("calcIntResult").toString());
            TmcViewInputHelper.batchFillEntity("entry", (AbstractFormDataModel) getModel(), intDetail, false);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("submit".equals(operateKey)) {
            this.getView().updateView();
        } else if ("deleteentryloans".equals(operateKey)) {
            // Saves the bill so that the removal of rows is stored along with the revenue bills
            // already deleted in dealInterest.
            this.getView().invokeOperation("save");
        }
        // Runs for every operation key, refreshing the header from the first row.
        loanIntEntry(0);
    }

    /**
     * For each selected row whose "intbillid" is set and still exists in "cim_intbill_revenue",
     * runs "unsubmit" and then "delete" on that bill with the option variable WF set to TRUE. Rows
     * without an id are skipped. Selected indexes map directly onto the entry collection.
     */
    private void dealInterest() {
        DynamicObjectCollection cl = this.getModel().getEntryEntity("entry");
        EntryGrid entryGrid = (EntryGrid) this.getControl("entry");
        int[] indexs = entryGrid.getSelectRows();
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("WF","TRUE");
        for (int i=0;i<indexs.length;i++){
            Long id = ((DynamicObject)cl.get(indexs[i])).getLong("intbillid");
            if (EmptyUtil.isNoEmpty(id) && TmcDataServiceHelper.exists(id,"cim_intbill_revenue")){
            TmcOperateServiceHelper.execOperate("unsubmit", "cim_intbill_revenue", new Object[]{id}, operateOption,true);
            TmcOperateServiceHelper.execOperate("delete", "cim_intbill_revenue", new Object[]{id}, operateOption,true);
            }
        }
    }
    /**
     * Returns a message when the selection covers every row, because no rows may be left, and an
     * empty string otherwise. For example, 3 rows with 3 selected is refused, while 3 rows with 2
     * selected passes. An empty grid with nothing selected also gets the message.
     */
    private String checkLoansEntry() {
        DynamicObjectCollection cl = this.getModel().getEntryEntity("entry");
        EntryGrid entryGrid = (EntryGrid) this.getControl("entry");
        int[] indexs = entryGrid.getSelectRows();

        if (cl.size() == indexs.length) {
            // 至少有一条分录
            return ResManager.loadKDString("至少有一条分录", "InterestBillBatchEdit_0", "tmc-cfm-formplugin", new Object[0]);
        }
        return "";
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Totals are filled before the first row is shown.
        this.loadEntryTotalIntamt();


        loanIntEntry(0);
    }

    private void loadIntDetail() {
        // The grid is cleared first, so a form opened without "navparam" starts with no rows.
        this.getModel().deleteEntryData("entry");

        JSONObject navParam = (JSONObject) this.getView().getFormShowParameter().getCustomParams().get("navparam");
        if (navParam == null) {
            return;
        }


        List<Map<String, Object>> intDetail = genIntDetails(navParam.getString("calcIntResult"));
        TmcViewInputHelper.batchFillEntity("entry", (AbstractFormDataModel) getModel(), intDetail);
    }

    /**
     * 生成利息明细数据，用于填充到表体分录
     *
     * @param calcIntResultStr 试算结果的集合，key应为有息负债
     * @return 利息明细数据
     */
    public List<Map<String, Object>> genIntDetails(String calcIntResultStr) {
        // Keys are serialized financing bill objects, and each value is the interest result for
        // that bill.
        Map<String, IntBillInfo> calcIntResult = JSON.parseObject(calcIntResultStr, new TypeReference<Map<String, IntBillInfo>>() {
        }, new Feature[0]);

        List<Map<String, Object>> intDetails = new ArrayList<>(calcIntResult.size());
        calcIntResult.forEach((entryJson, intBill) -> {
            // Deserializing the key against the cim_finsubscribe entity type yields an array, and
            // its first element is the financing bill.
            Object[] finBill = DynamicObjectSerializeUtil.deserialize(entryJson, EntityMetadataCache.getDataEntityType(CimEntityEnum.cim_finsubscribe.getValue()));
            fillIntDetail((DynamicObject) finBill[0], intBill, intDetails);
        });
        return intDetails;
    }

    /**
     * @param finBill  有息负债对象
     * @param intBill  计息账单信息
     * @param dataMap  将intBill转换成dataMap
     */
    protected void fillIntDetail(DynamicObject finBill, IntBillInfo intBill, List<Map<String, Object>> dataMap) {
        // An empty interest result produces no row.
        if (EmptyUtil.isEmpty(intBill)) {
            return;
        }
        Map<String, Object> data = new HashMap<>(16);
        data.put("company", finBill.getDynamicObject("org"));
        data.put("currency", finBill.getDynamicObject("currency"));
        data.put("finbillno", finBill.getString("billno"));
        data.put("finbillid", finBill.getLong("id"));
        data.put("startdate", intBill.getBeginDate());
        data.put("enddate", intBill.getEndDate());
        // Interest days are the sum of the detail days; details of 10 and 21 days give 31, and no
        // details give 0.
        Integer difDays = intBill.getDetails().stream().map(r -> r.getDays())
            .reduce((a, b) -> a + b).orElse(0);
        data.put("intdays", difDays);
        data.put("interestamt", intBill.getAmount());
        // The actual amount starts equal to the calculated amount.
        data.put("actualinstamt", intBill.getAmount());
        data.put("iswriteoff", Boolean.FALSE);
        // The full result is kept as JSON so that showIntDetailForm can display it later.
        data.put("intdetail_tag", SerializationUtils.toJsonString(intBill));
        dataMap.add(data);
    }

    private void loadEntryTotalIntamt() {
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = (DynamicObject) entrys.get(i);
            Long finBillId = entry.getLong("finbillid");
            // Sets "totalintamt" per row without firing data-change events.
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "totalintamt", this.getTotalPreIntAmt(finBillId), i);
        }
    }

    /**
     * Sums the "amount" of the matching revenue bills starting from zero, so 100 and 50.5 give
     * 150.5 and no bills give 0.
     */
    private BigDecimal getTotalPreIntAmt(Long finBillId) {
        DynamicObject[] preIntBills = this.getSumPreIntBills(finBillId);
        return Arrays.stream(preIntBills).map((s) -> {
            return s.getBigDecimal("amount");
        }).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private DynamicObject[] getSumPreIntBills(Long finBillId) {
        // Matches revenue bills whose "finbillno" field equals the financing bill id, that are not
        // written off, and whose datasource is "interestrev".
        QFilter filter = new QFilter("finbillno", "=", finBillId);
        filter.and("writeoffstatus", "=", WriteOffStatusEnum.NO_WRITEOFF.getValue());
        filter.and("datasource", "=", "interestrev");
        Date preIntDate = (Date) this.getModel().getValue("preintdate");
        // Keeps only bills whose revenue end date falls before the date DateUtils.getLastDay
        // derives from "preintdate".
        filter.and("revenueenddate", "<", DateUtils.getLastDay(preIntDate, 1));
        return TmcDataServiceHelper.load("cim_intbill_revenue", "finbillno,writeoffstatus,amount,datasource", filter.toArray());
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        // Each link opens a different view: the calculation detail, the row's revenue bill, the
        // write-off bill, or the bills behind the total. Other fields are ignored.
        switch (fieldName) {
            case "interestamt":
                this.showIntDetailForm(evt.getRowIndex());
                break;
            case "intdetailnum":
                IntBillBatchHelper.showIntRevBillForm(this.getModel().getValue("intbillid", evt.getRowIndex()), this.getView());
                break;
            case "writeoffbillno":
                IntBillBatchHelper.showIntRevBillForm(this.getModel().getValue("writeoffbillid", evt.getRowIndex()), this.getView());
                break;
            case "totalintamt":
                this.showIntRevBillFormByTotalAmt(evt.getRowIndex());
        }

    }

    /**
     * Opens the calculation detail read-only in a modal, passing the row's stored JSON and its
     * currency id.
     */
    private void showIntDetailForm(int index) {
        FormShowParameter parameter = new FormShowParameter();
        DynamicObject entry = (DynamicObject) this.getModel().getEntryRowEntity("entry", index);
        String callIntStr = entry.getString("intdetail_tag");
        parameter.getCustomParams().put("intdetail_tag", callIntStr);
        parameter.getCustomParams().put("currency", entry.getDynamicObject("currency").getPkValue());
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setFormId("cim_revcaldetailcard");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    private void showIntRevBillFormByTotalAmt(int index) {
        DynamicObject entry = (DynamicObject) this.getModel().getEntryRowEntity("entry", index);
        // Reruns the same query as the total, so the bills shown are the ones summed in that row.
        DynamicObject[] preIntBills = this.getSumPreIntBills(entry.getLong("finbillid"));
        // Exactly one bill opens as a single form; any other count, including zero, is passed to
        // the list view by id.
        if (preIntBills.length == 1) {
            IntBillBatchHelper.showIntRevBillForm(preIntBills[0].getPkValue(), this.getView());
        } else {
            List<Long> collect = Arrays.stream(preIntBills).map((s) -> {
                return s.getLong("id");
            }).collect(Collectors.toList());
            IntBillBatchHelper.showIntRevBillListForm(collect, this.getView());
        }

    }

}
