/*
 * Feeds a two-column dataset, institution and remaining amount, to a Qing analysis. getMeta
 * declares the columns. getData queries audited fixed-type deposits, converts each remaining
 * amount into the current org's base currency at today's rate, and sums the results per
 * institution. getLinkageInfo and fireLinkageInfo let the analysis open "cim_deposit" in a new
 * tab, passing the clicked ids.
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

public class DepositQingAnalysisDataPlugin extends AbstractFormPlugin implements IQingDataProvider {

    private static final Log logger = LogFactory.getLog(DepositQingAnalysisDataPlugin.class);
    /**
     * 查询属性
     */
    private static final String DEPOSIT_PROPS = "case when finorginfo.bank_cate.name is not null and finorginfo.finorgtype.number = 'FI-014' then finorginfo.bank_cate.name else finorginfo.name end as finorginfomain,surplusamount,currency";

    /**
     * 汇率转换字段
     */
    private static final String DEPOSIT_COLUMNS = "finorginfomain,surplusamount,currency,exchrate,surplusamount*exchrate as gsurplusamount";

    @Override
    public QingMeta getMeta(String metaId) {
        QingMeta qingMeta = new QingMeta();
        EntryEntity entity = new EntryEntity();
        // The entity key and name both come from the model's entity type, and createField sets the
        // same name on every field.
        entity.setKey(this.getModel().getDataEntityType().getName());
        entity.setName(new LocaleString(this.getModel().getDataEntityType().getName()));
        entity.setPkFieldName("id");
        qingMeta.addEntryEntity(entity);
        qingMeta.addColumn(createField("finorginfo", ResManager.loadKDString("存款机构", "DepositQingAnalysisDataPlugin_0", "tmc-cim-formplugin", new Object[0]), QingFieldType.String.toNumber(), false));
        qingMeta.addColumn(createField("surplusamount", ResManager.loadKDString("剩余金额", "DepositQingAnalysisDataPlugin_1", "tmc-cim-formplugin", new Object[0]), QingFieldType.Number.toNumber(), false));
        return qingMeta;
    }

    @Override
    public QingData getData(String metaId, int start, int limit) {
        // Only start 1 returns data, and any other start gets null. All rows therefore come in one
        // page and limit is ignored.
        if (start != 1) {
            return null;
        }
        QingData qingData = new QingData();

        // These indexes must match positions in each row array built below: the institution at 0
        // and the amount at 1.
        Map<String, Integer> dataIndex = new HashMap(5);
        dataIndex.put("finorginfo", 0);
        dataIndex.put("surplusamount", 1);
        qingData.setDataindex(dataIndex);
        long currentOrgId = TmcOrgDataHelper.getCurrentOrgId();
        long baseCurrencyId = TmcBusinessBaseHelper.getBaseCurrency(currentOrgId).getLong("id");

        //查询已审核的定期存款单
        DataSet depositDs = selectDepositBillList();
        List<Object[]> data = new LinkedList<Object[]>();
        DataSet exchRateDS = null;
        DataSet joinDS = null;
        DataSet resultDS = null;

        //计算实际 剩余金额（转换本位币）
        try {
            List<Long> currencyIdList = new ArrayList(10);
            // Iterating a copy leaves depositDs unconsumed for the join. The list can hold
            // duplicate currency ids.
            depositDs.copy().iterator().forEachRemaining(row -> currencyIdList.add(row.getLong("currency")));
            exchRateDS = TmcBusinessBaseHelper.getExChangeDataSet(currencyIdList, baseCurrencyId, currentOrgId, DateUtils.getCurrentDate(), true);
            // The rate column is exposed as "exchrate", the name that DEPOSIT_COLUMNS multiplies
            // by.
            exchRateDS = exchRateDS.addField("rate", "exchrate");
            // A left join on currency keeps deposits that have no matching rate. Their converted
            // amount gsurplusamount = surplusamount*exchrate is then empty; for example, 1000 at
            // rate 7.1 gives 7100.
            resultDS = depositDs.leftJoin(exchRateDS.copy()).on("currency", "tarcurrency").select(DEPOSIT_COLUMNS.split(",")).finish();
            // joinDS keeps the join result so it can be closed in finally after resultDS is
            // replaced by the grouped set.
            joinDS = resultDS;
            resultDS = resultDS.copy().groupBy(new String[]{"finorginfomain"}).sum("gsurplusamount").finish();

            for (Row depositDatum : resultDS.copy()) {
                BigDecimal surplusAmount = depositDatum.getBigDecimal("gsurplusamount");
                // An empty sum becomes zero; any other value is rounded half-up to 5 decimals, so
                // 123.456789 becomes 123.45679.
                data.add(new Object[]{
                        depositDatum.getString("finorginfomain"),
                        EmptyUtil.isEmpty(surplusAmount) ? BigDecimal.ZERO : surplusAmount.setScale(5, BigDecimal.ROUND_HALF_UP)
                });
            }
        } catch (Exception e) {
            // Any failure is only logged, and the QingData is still returned with whatever rows
            // were added before the error.
            logger.info("获取汇率转换异常:", e);
        } finally {
            if (exchRateDS != null) {
                exchRateDS.close();
            }
            if (joinDS != null) {
                joinDS.close();
            }
            // If the grouping never ran, resultDS is still the same object as joinDS, and this
            // check keeps it from being closed twice.
            if (resultDS != null && resultDS != joinDS) {
                resultDS.close();
            }
        }
        qingData.setRows(data);

        return qingData;
    }

    /**
     * 查询存款单
     */
    private DataSet selectDepositBillList() {
        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        // Deposits are kept only if audited, in status subscribe_done or subscribe_part, and of an
        // investment type in the fixed group.
        qFilter.and(new QFilter("bizstatus", "in", Arrays.asList(FinServiceStatusEnum.subscribe_done.getValue(), FinServiceStatusEnum.subscribe_part.getValue())));
        qFilter.and(new QFilter("investvarieties.investtype", "in", InvestTypeEnum.getFixedGroup()));

        DataSet groupBillDs = QueryServiceHelper.queryDataSet("deposit", "cim_deposit", DEPOSIT_PROPS, qFilter.toArray(), null);
        return groupBillDs;

    }

    @Override
    public List<QingLinkageInfo> getLinkageInfo(String pageId, String ctrKey) {
        List<QingLinkageInfo> result = new ArrayList(4);
        // There is a single linkage target, the deposit bill, with "id" as its key.
        List<String> reportList = Collections.singletonList("cim_deposit");
        for (String reportId : reportList) {
            QingLinkageInfo info = new QingLinkageInfo();
            Map<String, String> formKey = new LinkedHashMap(16);
            formKey.put("AppId", TmcAppEnum.TMC.getValue());
            formKey.put("FormId", reportId);
            formKey.put("CtrKey", ctrKey);
            formKey.put("PageId", pageId);
            // The form key is a JSON object holding AppId, FormId, CtrKey and PageId, in insertion
            // order.
            info.setFormKey(JSONObject.toJSONString(formKey));
            info.setFormDisplayName(EntityMetadataCache.getDataEntityType(reportId).getDisplayName().toString());
            info.setFormPrimaryKey("id");
            result.add(info);
        }
        return result;
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        // The view is looked up by pageId in the current session, and the new report tab opens
        // from it.
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId(formId);

        Map<String, Object> customParams = new HashMap(16);
        // The clicked ids go into the custom param "id" as a list.
        customParams.put("id", ids);
        parameter.setCustomParams(customParams);
        view.showForm(parameter);
    }

    /**
     * Fields are bound to the model's entity name so that they belong to the entry entity declared
     * in getMeta.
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
