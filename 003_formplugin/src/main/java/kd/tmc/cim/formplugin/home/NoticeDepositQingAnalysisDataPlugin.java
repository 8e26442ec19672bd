/*
 * Builds a Qing analysis dataset that totals, per deposit institution, the remaining amount of
 * notice deposit bills converted into the current organization's base currency. getMeta declares
 * the entry and its two columns. getData queries the bills, fetches rates for their currencies,
 * left-joins and multiplies, groups by institution, and returns one row per institution. Every
 * DataSet created along the way is registered through track so that all of them are closed at the
 * end. getLinkageInfo and fireLinkageInfo open the cim_noticedeposit form in a new tab for the ids
 * clicked in a chart.
 */
package kd.tmc.cim.formplugin.home;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.qing.EntryEntity;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.qing.QingLinkageInfo;
import kd.bos.entity.qing.QingMeta;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class NoticeDepositQingAnalysisDataPlugin extends AbstractFormPlugin implements IQingDataProvider {

    private static final Log logger = LogFactory.getLog(NoticeDepositQingAnalysisDataPlugin.class);

    /** 存款 属性列 */
    private static final String NOTICE_DEPOSIT_PROPS = "case when finorginfo.bank_cate.name is not null and finorginfo.finorgtype.number = 'FI-014' then finorginfo.bank_cate.name else finorginfo.name end as finorginfomain,surplusamount,currency";

    /** 汇率转换后的结果列 */
    private static final String NOTICE_DEPOSIT_COLUMNS = "finorginfomain,surplusamount,currency,exchrate,surplusamount*exchrate as gsurplusamount";


    @Override
    public QingMeta getMeta(String dataSetId) {
        // Only structure is declared here; the column keys added below must equal the keys mapped
        // in getData's data index.
        QingMeta qingMeta = new QingMeta();
        //新建分录
        EntryEntity entity = new EntryEntity();
        //设置分录信息，使用当前单据的标识名
        entity.setKey(this.getModel().getDataEntityType().getName());
        entity.setName(new LocaleString(this.getModel().getDataEntityType().getName()));
        entity.setPkFieldName("id");
        qingMeta.addEntryEntity(entity);
        //设置列信息
        qingMeta.addColumn(createField("finorginfo", ResManager.loadKDString("存款机构", "NoticeDepositQingAnalysisDataPlugin_0", "tmc-cim-formplugin", new Object[0]), QingFieldType.String.toNumber(), false));
        // The key surplusamount is mapped to row position 1 in getData, and the value shown there
        // is the converted per-institution sum rather than a single bill's amount.
        qingMeta.addColumn(createField("surplusamount", ResManager.loadKDString("剩余金额", "NoticeDepositQingAnalysisDataPlugin_1", "tmc-cim-formplugin", new Object[0]), QingFieldType.Number.toNumber(), false));
        return qingMeta;
    }

    @Override
    public QingData getData(String dataSetId, int start, int limit) {
        // Data is produced only when start is 1; any other start gets null.
        if (start != 1) {
            return null;
        } else {
            QingData qingData = new QingData();
            //dataindex的key为列字段名，value为该列在数据行中的索引
            Map<String, Integer> dataIndex = new HashMap<>(5);
            // Position 0 takes the institution text from the finorginfomain alias, which is the
            // bank category name when that name is set and the type number is FI-014, and the
            // institution name otherwise.
            dataIndex.put("finorginfo", 0);
            dataIndex.put("surplusamount", 1);
            qingData.setDataindex(dataIndex);

            //当前组织
            long currentOrgId = TmcOrgDataHelper.getCurrentOrgId();
            //本位币
            long baseCurrencyId = TmcBusinessBaseHelper.getBaseCurrency(currentOrgId).getLong("id");
            //查询存款库存
            List<DataSet> dataSets = new ArrayList<>(8);
            // The list collects every DataSet created in this call, including copies and
            // intermediate results, so that finally can close them all; track returns its
            // argument, so it can wrap any expression.
            DataSet noticeDepositDs = track(dataSets, selectNoticeDepositBillList());
            //结果
            List<Object[]> data = new LinkedList<>();
            try {
                //币种集合
                List<Long> currencyIdList = new ArrayList<>(10);
                // A tracked copy is iterated so that noticeDepositDs stays unread for the join;
                // currency ids are added once per bill, so repeats can occur.
                track(dataSets, noticeDepositDs.copy()).iterator().forEachRemaining(v -> currencyIdList.add(v.getLong("currency")));
                //查询汇率
                DataSet exchRateDS = track(dataSets, TmcBusinessBaseHelper.getExChangeDataSet(currencyIdList, baseCurrencyId, currentOrgId, DateUtils.getCurrentDate(), true));
                //增加exchrate字段，取值为rate
                exchRateDS = track(dataSets, exchRateDS.addField("rate", "exchrate"));
                //汇率转换聚合（存款）
                DataSet resultDS = track(dataSets, noticeDepositDs.leftJoin(track(dataSets, exchRateDS.copy())).on("currency", "tarcurrency")
                        .select(NOTICE_DEPOSIT_COLUMNS.split(",")).finish());
                // Joined rows carry gsurplusamount = surplusamount × exchrate, e.g. 2000 at 0.9
                // gives 1800; grouping on finorginfomain then adds these, so bills converting to
                // 1800 and 450 at one institution give 2250. The grouping reads a tracked copy,
                // and its result is tracked too.
                resultDS = track(dataSets, track(dataSets, resultDS.copy()).groupBy(new String[]{"finorginfomain"}).sum("gsurplusamount").finish());
                for (Row noticeDepositDatum : track(dataSets, resultDS.copy())) {
                    BigDecimal surplusAmount = noticeDepositDatum.getBigDecimal("gsurplusamount");
                    // An empty sum becomes zero, and any other sum is rounded half up to five
                    // decimals, e.g. 2250.000005 becomes 2250.00001.
                    data.add(new Object[]{noticeDepositDatum.getString("finorginfomain"), EmptyUtil.isEmpty(surplusAmount) ? BigDecimal.ZERO : surplusAmount.setScale(5, BigDecimal.ROUND_HALF_UP)});
                }
            } catch (Exception e) {
                // Failures are only logged at info level, and the rows gathered so far, possibly
                // none, are still returned.
                logger.info("获取汇率转换异常:", e);
            } finally {
                // Closes every set registered by track, in creation order, whether or not the try
                // block finished.
                for (DataSet ds : dataSets) {
                    ds.close();
                }
            }

            qingData.setRows(data);
            return qingData;
        }
    }

    /**
     * 查询已审核、业务状态为subscribe_done或subscribe_part的通知存款单据，查询字段：
     * finorginfomain-存款机构 surplusamount-剩余金额 currency-币种
     */
    private DataSet selectNoticeDepositBillList() {
        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        qFilter.and(new QFilter("bizstatus", "in", Arrays.asList(FinServiceStatusEnum.subscribe_done.getValue(), FinServiceStatusEnum.subscribe_part.getValue())));
        // Besides the audited status and a bizstatus of subscribe_done or subscribe_part, a bill
        // is kept only if its investment variety has the notice invest type.
        qFilter.and(new QFilter("investvarieties.investtype", "=", InvestTypeEnum.notice.getValue()));
        // NOTICE_DEPOSIT_PROPS yields the aliases finorginfomain, surplusamount and currency on
        // which getData joins and groups; no ordering is requested.
        return QueryServiceHelper.queryDataSet("noticeDeposit", "cim_noticedeposit", NOTICE_DEPOSIT_PROPS, qFilter.toArray(), null);
    }

    /**
     * Adds ds to the list closed in getData's finally and hands it back unchanged, so the call can
     * be nested inside a DataSet expression.
     */
    private static DataSet track(List<DataSet> dataSets, DataSet ds) {
        dataSets.add(ds);
        return ds;
    }


    @Override
    public List<QingLinkageInfo> getLinkageInfo(String pageId, String ctrKey) {
        List<QingLinkageInfo> result = new ArrayList<>(4);
        // There is one target form, so a single linkage entry is returned.
        List<String> linkReport = Collections.singletonList("cim_noticedeposit");
        for (String reportId : linkReport) {
            QingLinkageInfo info = new QingLinkageInfo();
            // Insertion order is kept, so the form key JSON lists AppId, FormId, CtrKey, PageId in
            // that order.
            Map<String, String> formKey = new LinkedHashMap<>(16);
            formKey.put("AppId", TmcAppEnum.TMC.getValue());
            formKey.put("FormId", reportId);
            formKey.put("CtrKey", ctrKey);
            formKey.put("PageId", pageId);
            info.setFormKey(JSONObject.toJSONString(formKey));
            // The display name is read from the target form's entity metadata.
            info.setFormDisplayName(EntityMetadataCache.getDataEntityType(reportId).getDisplayName().toString());
            info.setFormPrimaryKey("id");
            result.add(info);
        }
        return result;
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        //使用视图ID，取回视图的交互句柄
        IFormView view = SessionManager.getCurrent().getView(pageId);
        //报表类的表单，都是使用ReportShowParameter作为交互操作的
        ReportShowParameter parameter = new ReportShowParameter();
        //打开方式，设置为新页签
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        //传入表单ID
        parameter.setFormId(formId);
        // The selected ids go in as one list under the custom parameter "id" for the opened report
        // to read.
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("id", ids);
        parameter.setCustomParams(customParams);
        //使用视图的交互句柄，向前端发出交互请求，打开新页签
        view.showForm(parameter);
    }

    /**
     * Binds each column to the entity name also used as the entry key in getMeta, which places the
     * columns under that entry.
     */
    private Field createField(String key, String name, int fieldType, boolean hide) {
        Field field = new Field();
        field.setKey(key);
        field.setEntity(this.getModel().getDataEntityType().getName());
        field.setName(new LocaleString(name));
        field.setFieldType(fieldType);
        field.setHide(hide);
        return field;
    }


}
