/*
 * Lists bills whose expiry date falls in a window chosen on the form and loads them into the
 * "entryentity" grid. When the form is first created, it checks a permission for the current user
 * and org and, if granted, queries and renders the grid. The refresh button first validates the
 * custom range or day-count inputs and then runs the same query-and-render path. transDate turns
 * the "expireday" choice into a start/end pair, getDateFilter turns that into a query condition,
 * and getFilter pairs it with the subclass's own condition. Subclasses supply the entity, the
 * comma-separated columns and the expiry field, and clicking a grid hyperlink opens that row's
 * bill read-only in a new tab.
 */
package kd.tmc.cim.formplugin.home;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description: 抽象到期预警插件
 */
public abstract class AbstractExpireWarnPlugin extends AbstractFormPlugin implements HyperLinkClickListener {


    /**
     * 有查询权限时加载到期预警数据并渲染
     *
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String appId = this.getView().getFormShowParameter().getAppId();

        long orgId = RequestContext.get().getOrgId();
        // The permission check uses the subclass's entity name and the current org. Without the
        // permission no query runs and the grid stays empty.
        boolean hasPermision = TmcOrgDataHelper.hasPermission(appId, RequestContext.get().getCurrUserId(), orgId, this.getEntityName(), "47150e89000000ac");
        if (hasPermision) {
            DataSet dataSet = loanData();
            // The try/finally closes the DataSet even when rendering throws, so the query result
            // is never left open.
            try {
                renderView(dataSet);
            } finally {
                dataSet.close();
            }
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //注册控件监听
        this.addClickListeners("refresh_btn");
        // Registering this plugin on the grid routes cell hyperlink clicks to hyperLinkClick.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("refresh_btn".equals(key)) {

            //自定义范围时校验起止日期
            if ("customrange".equals(this.getModel().getValue("expireday"))) {
                // For a custom range only the end date is required. A null start date is passed
                // through transDate, and getDateFilter then drops the lower bound, giving "expires
                // on or before the end date".
                Date endDate = (Date) this.getModel().getValue("custexpireenddate");
                if (endDate == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("截止日期必填。", "AbstractExpireWarnPlugin_0", "tmc-cim-formplugin", new Object[0]));
                    return;
                }

                Date startDate = (Date) this.getModel().getValue("custexpirestartdate");
                // after() is strict, so a start date equal to the end date passes.
                if (startDate != null && startDate.after(endDate)) {
                    this.getView().showTipNotification(ResManager.loadKDString("起始日期不能大于截止日期。", "AbstractExpireWarnPlugin_3", "tmc-cim-formplugin", new Object[0]));
                    return;
                }

            }


            if ("customday".equals(this.getModel().getValue("expireday"))) {
                // The day count must be between 1 and 365 inclusive: null, 0 and 366 are rejected
                // and 365 is accepted. This keeps transDate's customday branch from getting a
                // missing or out-of-range count.
                Integer day = (Integer) this.getModel().getValue("day");
                if (!(day != null && day > 0 && day <= 365)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写提前预警天数，范围为1~365天", "AbstractExpireWarnPlugin_1", "tmc-cim-formplugin", new Object[0]));
                    return;
                }
            }


            DataSet dataSet = loanData();
            boolean result;
            try {
                result = renderView(dataSet);
            } finally {
                dataSet.close();
            }
            // renderView returns true whenever it finishes, so the success tip appears after every
            // refresh that does not throw.
            if (result) this.getView().showSuccessNotification(ResManager.loadKDString("刷新成功。", "AbstractExpireWarnPlugin_2", "tmc-cim-formplugin", new Object[0]));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            // Only "customday" makes "day" mandatory. Every other choice, including "customrange",
            // clears that requirement.
            case "expireday":
                if ("customrange".equals(this.getModel().getValue("expireday"))) {
                    TmcViewInputHelper.registerMustInput(getView(), false, "day");
                } else if ("customday".equals(this.getModel().getValue("expireday"))) {
                    TmcViewInputHelper.registerMustInput(getView(), true, "day");


                } else {
                    TmcViewInputHelper.registerMustInput(getView(), false, "day");
                }
                break;

            default:
                break;
        }
    }

    private DataSet loanData() {
        String formId = this.getView().getFormShowParameter().getFormId();
        // Queries with the current form id as the algo key and the subclass's fields and filters,
        // with no ordering.
        DataSet groupBillDs = QueryServiceHelper.queryDataSet(
                formId,
                getEntityName(),
                getSelectedField(), getFilter(), null);
        return groupBillDs;
    }

    /**
     * 渲染预警数据
     *
     * @param dataSet
     */
    public boolean renderView(final DataSet dataSet) {
        IDataModel model = this.getModel();
        AbstractFormDataModel dataModel = (AbstractFormDataModel) model;
        // Clearing the entry first makes a refresh replace the rows rather than append to them.
        dataModel.deleteEntryData("entryentity");

        TableValueSetter vs = new TableValueSetter();
        // Grid columns and row values are both built from the same split of getSelectedField, so
        // they line up by position. For example, "org,billno" gives fields org and billno, and
        // each row becomes [row.get("org"), row.get("billno")]. Names must match the DataSet
        // columns exactly, so no spaces are allowed around the commas.
        Arrays.stream(getSelectedField().split(",")).forEach($ -> vs.addField($));
        for (Row row : dataSet) {
            List<Object> collect = Arrays.stream(getSelectedField().split(",")).map(s -> {
                return row.get(s);
            }).collect(Collectors.toList());
            vs.addRow(collect.toArray());
        }

        // The batch insert runs between beginInit and endInit, and updateView then pushes the new
        // rows to the client.
        dataModel.beginInit();
        dataModel.batchCreateNewEntryRow("entryentity", vs);
        dataModel.endInit();
        this.getView().updateView("entryentity");
        return true;
    }


    public QFilter getDateFilter() {
        Pair<Date, Date> dateDatePair = transDate();
        Date startDate = dateDatePair.getLeft();
        Date endDate = dateDatePair.getRight();
        // Expiry must be on or before the end date, and also on or after the start date when one
        // exists. For example, "thismonth" gives first-of-month to end-of-month.
        QFilter dateFilter = new QFilter(getExpireDateFieldName(), "<=", endDate);
        if (startDate != null) {
            dateFilter.and(new QFilter(getExpireDateFieldName(), ">=", startDate));
        }
        return dateFilter;
    }

    public QFilter getCustomFilter() {
        return null;
    }

    public QFilter[] getFilter() {
        QFilter dateFilter = getDateFilter();
        QFilter customFilter = getCustomFilter();

        // The date condition and the subclass condition are both passed to the query.
        return new QFilter[]{dateFilter, customFilter};
    }

    public abstract String getExpireDateFieldName();


    /**
     * 根据到期日期单选 类型，返回实际查询日期范围
     *
     * @return
     */
    private Pair<Date, Date> transDate() {
        // Start and end both default to the current date, so an unrecognised choice gives a window
        // of the current date alone.
        Date startDate = DateUtils.getCurrentDate();
        Date endDate = DateUtils.getCurrentDate();
        String expireday = (String) this.getModel().getValue("expireday");
        if ("thisweek".equals(expireday)) {
            startDate = DateUtils.getFirstDayOfWeek(startDate);
            endDate = DateUtils.getMaxWeekDate(endDate);
        } else if ("thismonth".equals(expireday)) {
            startDate = DateUtils.getFirstDayOfMonth(startDate);
            endDate = DateUtils.getMaxMonthDate(endDate);
        } else if ("nextweek".equals(expireday)) {
            //下周一到下周日
            startDate = DateUtils.getNextWeekMonday(startDate);
            // The end is taken from the new start, so it is the end of next week rather than this
            // week.
            endDate = DateUtils.getMaxWeekDate(startDate);
        } else if ("nextmonth".equals(expireday)) {
            //下月初到下月末
            startDate = DateUtils.getFirstDateOfNextMonth(startDate);
            // As with next week, the month end is computed from the first day of next month.
            endDate = DateUtils.getMaxMonthDate(startDate);
        } else if ("customrange".equals(expireday)) {
            startDate = (Date) this.getModel().getValue("custexpirestartdate");
            endDate = (Date) this.getModel().getValue("custexpireenddate");
            endDate = DateUtils.getDataFormat(endDate, false);
        } else if ("customday".equals(expireday)) {
            // For customday the start stays at the current date and the end moves forward by "day"
            // days. For example, day = 30 covers the current date through 30 days ahead.
            endDate = DateUtils.getNextDay(endDate, (Integer) this.getModel().getValue("day"));
            endDate = DateUtils.getDataFormat(endDate, false);
        }
        return Pair.of(startDate, endDate);
    }

    /**
     * The list must include "id", because hyperLinkClick reads that column from the clicked row to
     * open the bill.
     */
    public abstract String getSelectedField();

    public abstract String getEntityName();

    /**
     * 表格单击行超链接
     *
     * @param evt
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        //跳转详情页面
        int rowIndex = evt.getRowIndex();
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        // This id comes from the "id" column of the selected fields and becomes the primary key of
        // the bill to open.
        Object id = entryRowEntity.get("id");
        BillShowParameter param = new BillShowParameter();
        param.setFormId(getHyperLinkFormId());
        param.setPkId(id);
        param.setStatus(OperationStatus.VIEW);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }

    /**
     * By default the bill form opened is the queried entity itself.
     */
    public String getHyperLinkFormId() {
        return getEntityName();
    }


}
