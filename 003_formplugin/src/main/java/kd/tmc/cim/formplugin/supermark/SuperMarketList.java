/*
 * Drives the fund product list: it narrows the bank category filter, reacts to list operations and
 * pulls product data online. A search on a bank category stores that category's number in the page
 * cache. The data provider, the list fields and the list columns all read that cached number to
 * add card properties prefixed with icbc_ or cmb_ as extra columns and fill them in. Operation
 * buttons either reload the list or open order and settings forms. The online pull form returns
 * query parameters through a close callback, and those parameters are then sent page by page to
 * the bank service.
 */
package kd.tmc.cim.formplugin.supermark;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.bussiness.opservice.ebservice.api.EBServiceFacadeImpl;
import kd.tmc.cim.common.enums.SupermarketCardEnum;
import kd.tmc.cim.common.helper.SuperMarketHelper;
import kd.tmc.cim.common.property.SuperMarketProp;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.PageQueryEBResult;

/**
 * @Description 超市基金产品列表插件
 */
public class SuperMarketList extends AbstractTmcListPlugin implements CreateListColumnsListener {

    @Override
    public void initialize() {
        // The base setup runs first; registering this plugin on the list control is what makes
        // createListColumns run when the grid builds its columns.
        super.initialize();
        BillList list = this.getControl("billlistap");
        list.addCreateListColumnsListener(this);
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);

        // The cast assumes the source of every set-filter event here is a CommonFilterColumn.
        CommonFilterColumn filterCol = (CommonFilterColumn) args.getSource();
        if (StringUtils.startsWith(filterCol.getFieldName(), "bankcate.")) {
            // For any bank category field, the choices are limited to the ids from the helper plus
            // the bank category id of every SupermarketCardEnum value; an id that appears twice
            // does not change the "in" filter.
            List<Object> bankCateList = SuperMarketHelper.getBankCate();
            List<Long> signedBankCateIds = Arrays.stream(SupermarketCardEnum.values())
                    .map(r -> r.getBankCateId())
                    .collect(Collectors.toList());
            bankCateList.addAll(signedBankCateIds);
            args.getQFilters().add(new QFilter("id", "in", bankCateList));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> filterColumns = args.getCommonFilterColumns();
        // Only the first column named exactly bankcate.name gets a default: the first id from the
        // helper list as a string, or "0" when that list is empty.
        for (FilterColumn filterColumn : filterColumns) {
            String fieldName = filterColumn.getFieldName();
            if (StringUtils.equals("bankcate.name", fieldName)) {
                List<Object> bankCateList = SuperMarketHelper.getBankCate();
                filterColumn.setDefaultValue(EmptyUtil.isNoEmpty(bankCateList) ? bankCateList.get(0).toString() : "0");
                break;
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // The map holds parallel "FieldName" and "Value" lists, and only index 0 is read, so a
        // bank category is cached only when it is the first common filter.
        Map<String, List<Object>> commonFilter = args.getCurrentCommonFilter();
        if (EmptyUtil.isEmpty(commonFilter)) {
            return;
        }
        List<Object> fieldNames = commonFilter.get("FieldName");
        List<Object> values = commonFilter.get("Value");
        if (EmptyUtil.isNoEmpty(fieldNames)) {
            String filterName = (String) fieldNames.get(0);
            if (EmptyUtil.isNoEmpty(filterName) && filterName.startsWith("bankcate.")) {
                Object bankCateId = values.get(0);
                if (EmptyUtil.isNoEmpty(bankCateId)) {
                    // The selected id is turned into a bank category number and stored under the
                    // key "bankCateId". When the value is empty, nothing is written and any number
                    // cached earlier stays in place.
                    String bankCateNo = SuperMarketHelper.getBankCateNo(Long.valueOf(bankCateId.toString()));
                    this.getView().getPageCache().put("bankCateId", bankCateNo);
                }
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Without a cached number the default provider is kept, so the extra card columns appear
        // only after a search on a bank category.
        String bankCateId = getView().getPageCache().get("bankCateId");
        if (EmptyUtil.isEmpty(bankCateId)) {
            return;
        }

        args.setListDataProvider(new SuperMarketListDataProvider());
    }

    /**
     * Extends the default provider so each page of supermarket rows also carries the card values
     * of the cached bank category.
     */
    class SuperMarketListDataProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // The base rows are loaded first; an empty page is returned unchanged, with no card
            // lookup.
            DynamicObjectCollection marketCols = super.getData(start, limit);
            if (EmptyUtil.isEmpty(marketCols)) {
                return marketCols;
            }
            String bankCate = SuperMarketList.this.getView().getPageCache().get("bankCateId");
            if (EmptyUtil.isEmpty(bankCate)) {
                return marketCols;
            }

            // The card records for the cached number supply both the extra property definitions
            // and the values to copy.
            DynamicObjectCollection prdCols = SuperMarketHelper.getPrdCardCollection(bankCate);
            if (EmptyUtil.isNoEmpty(prdCols)) {
                DataEntityPropertyCollection properties = prdCols.getDynamicObjectType().getProperties();
                List<String> propList = new ArrayList<>();
                for (int i = 0; i < properties.size(); i++) {
                    IDataEntityProperty property = (IDataEntityProperty) properties.get(i);
                    String columnKey = property.getName();
                    // Each prefixed property is added to the rows' own type as a new property of
                    // the same kind (date, decimal, text, or otherwise a plain simple property)
                    // under the same name, so that row.set accepts the key.
                    if (columnKey.startsWith("icbc_") || columnKey.startsWith("cmb_")) {
                        propList.add(columnKey);
                        Object o;
                        if (property instanceof DateProp) {
                            o = new DateProp();
                        } else if (property instanceof DecimalProp) {
                            o = new DecimalProp();
                        } else if (property instanceof TextProp) {
                            o = new TextProp();
                        } else {
                            o = new DynamicSimpleProperty();
                        }
                        ((DynamicSimpleProperty) o).setName(columnKey);
                        marketCols.getDynamicObjectType().addProperty((DynamicProperty) o);
                    }
                }

                // Every row on the page gets the values of the first card record; for example, 20
                // rows would all show the same card values.
                for (DynamicObject row : marketCols) {
                    for (String key : propList) {
                        row.set(key, ((DynamicObject) (prdCols.get(0))).get(key));
                    }
                }
            }
            return marketCols;
        }

        @Override
        public void setListFields(List<ListField> listFields) {
            // Fields are added with the same prefix test as createListColumns, so each added
            // column has a field with a matching key and property.
            super.setListFields(listFields);

            String bankCateNo = SuperMarketList.this.getView().getPageCache().get("bankCateId");
            if (EmptyUtil.isNoEmpty(bankCateNo)) {
                DataEntityPropertyCollection properties = SuperMarketHelper.getBankCardProperty(bankCateNo);
                for (int i = 0; i < properties.size(); i++) {
                    IDataEntityProperty property = (IDataEntityProperty) properties.get(i);
                    String columnKey = property.getName();
                    if (columnKey.startsWith("icbc_") || columnKey.startsWith("cmb_")) {
                        ListField listField = new ListField();
                        listField.setListFieldKey(columnKey);
                        listField.setFieldName(columnKey);
                        listField.setKey(columnKey);
                        listField.setFieldProp(property);
                        listFields.add(listField);
                    }
                }
            }
        }

    }

    /**
     * Builds one visible, sortable and filterable column per prefixed card property, with the
     * caption taken from the property's display name; nothing is added when no category number is
     * cached or the helper returns no properties.
     */
    @Override
    public void createListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> listColumns = args.getListColumns();

        String bankCateNo = getView().getPageCache().get("bankCateId");
        if (EmptyUtil.isNoEmpty(bankCateNo)) {
            DataEntityPropertyCollection properties = SuperMarketHelper.getBankCardProperty(bankCateNo);
            if (EmptyUtil.isEmpty(properties)) {
                return;
            }
            for (int i = 0; i < properties.size(); i++) {
                IDataEntityProperty property = (IDataEntityProperty) properties.get(i);
                ListColumn listColumn = new ListColumn();

                String columnKey = property.getName();
                if (columnKey.startsWith("icbc_") || columnKey.startsWith("cmb_")) {
                    listColumn.setListFieldKey(columnKey);
                    listColumn.setKey(columnKey);
                    listColumn.setFieldName(columnKey);
                    LocaleString displayName = property.getDisplayName();
                    listColumn.setCaption(displayName);
                    listColumn.setBlankFieldCanOrderAndFilter(true);
                    listColumn.setColumnFilter(true);
                    listColumn.setColumnOrder(true);
                    listColumn.setVisible(1);
                    listColumns.add(listColumn);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult opResult = args.getOperationResult();
        // Nothing is dispatched unless a result exists and reports success.
        if (EmptyUtil.isNoEmpty(opResult) && opResult.isSuccess()) {
            switch (operateKey) {
                case "addbuylist":
                case "removebuylist":
                    BillList billList = this.getControl("billlistap");
                    // Adding to or removing from the buy list only reloads the grid so the change
                    // shows.
                    billList.refresh();
                    break;
                case "gotoapply":
                    // Both order forms open through showForm with the selected product id.
                    showForm("cim_finapply");
                    break;
                case "gotosub":
                    showForm("cim_finsubscribe");
                    break;
                case "onlinequery":
                    showPullProductForm();
                    break;
                case "pagesizeset":
                    showPageInquirySetForm();
                    break;
                case "interfaceset":
                    showBeiInterfaceSetForm();
                    break;
                default:
                    break;
            }

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Only the callback from the online pull form, which registers this action id, starts a
        // pull.
        if (StringUtils.equals("CLOSECALL_PULL_PRODUCT", actionId)) {
            //在线拉取产品信息
            pullProductByBei(evt);
        }
    }

    /**
     * 在线拉取产品信息
     */
    private void pullProductByBei(ClosedCallBackEvent evt) {

        // The map returned by the modal holds the query parameters; it is modified and reused as
        // the request for every bank service call.
        Map returnData = (Map) evt.getReturnData();
        if (EmptyUtil.isEmpty(returnData)) {
            return;
        }

        Integer pageSize = SuperMarketHelper.getPageSizeFromDB();
        // The page size comes from the database, with SuperMarketProp.CONST_PAGESIZE used when
        // none is stored.
        returnData.put("pageSize", EmptyUtil.isEmpty(pageSize) ? SuperMarketProp.CONST_PAGESIZE : pageSize);

        String productNo = (String) returnData.get("productno");
        if (EmptyUtil.isEmpty(productNo)) {
            pullAllProduct(returnData);
        } else {
            // Each comma-separated product number is queried on its own at page 1; for example
            // "P1,P2" makes two calls, and the map keeps "P2" afterwards.
            String[] productNoArr = productNo.split(",");
            for (String prdNum : productNoArr) {
                returnData.put("productno", prdNum);
                returnData.put("pageNum", 1);
                new EBServiceFacadeImpl().queryBankInfos("cim_supermarket", returnData);
            }
        }

        // The list is refreshed once, after all queries have finished, so the pulled data is
        // displayed.
        this.getView().invokeOperation("refresh");

    }

    private void pullAllProduct(Map returnData) {
        // Pages are requested from 1 upward; for example, if page 3 reports itself as the last
        // page, three calls are made.
        int pageNum = 1;
        while (true) {
            // Starting at true means a null result or a non-success status also ends the loop
            // instead of requesting the next page.
            boolean isLastPage = true;
            returnData.put("pageNum", pageNum);
            PageQueryEBResult ebResult = new EBServiceFacadeImpl().queryBankInfos("cim_supermarket", returnData);
            if (ebResult != null && ebResult.getStatusCode() == EBResultStatusCode.SUCCESS) {
                isLastPage = ebResult.getLastPage();
            }
            if (isLastPage) {
                return;
            }
            pageNum++;
        }
    }

    /**
     * 下单
     */
    private void showForm(String entityNum) {
        // When no id is selected, no form is opened.
        Long selectedId = getSelectedId();

        if (EmptyUtil.isEmpty(selectedId)) {
            return;
        }
        BillShowParameter showParameter = new BillShowParameter();
        // The order form opens in a new main tab in add-new status and receives the product id as
        // "supermarketid".
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setFormId(entityNum);
        showParameter.setCustomParam("supermarketid", selectedId);
        getView().showForm(showParameter);
    }

    /**
     * 在线查询 拉取产品信息
     */
    private void showPullProductForm() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("cim_pullproduct");
        // The action id set here is the one closedCallBack checks before pulling products.
        showParameter.setCloseCallBack(new CloseCallBack(this, "CLOSECALL_PULL_PRODUCT"));

        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows != null && selectedRows.size() > 0) {
            // The primary keys of all selected rows are passed, each cast to Long; with no
            // selection, the form opens without "selectIdList".
            List<Long> selectedIdList = selectedRows.stream().map(r -> (Long) r.getPrimaryKeyValue()).collect(Collectors.toList());
            showParameter.setCustomParam("selectIdList", selectedIdList);
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 在线分页查询参数设置
     */
    private void showPageInquirySetForm() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // No close callback is set, so nothing on this list reacts when the form closes.
        showParameter.setFormId("cim_pageinquiryset");
        this.getView().showForm(showParameter);
    }

    /**
     * 银企接口参数设置表单
     */
    private void showBeiInterfaceSetForm() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("cim_interfaceset");

        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows != null && selectedRows.size() > 0) {
            // Only the first selected row is used: its bank category is read from cim_supermarket
            // and passed as "bankCateId". With no selection, or no record found, the form opens
            // without it.
            Object pkId = selectedRows.get(0).getPrimaryKeyValue();
            DynamicObject bankCate = QueryServiceHelper.queryOne("cim_supermarket", "bankcate",
                    new QFilter[]{new QFilter("id", "=", pkId)});
            if (EmptyUtil.isNoEmpty(bankCate)) {
                showParameter.setCustomParam("bankCateId", bankCate.getLong("bankcate"));
            }
        }

        this.getView().showForm(showParameter);
    }
}
