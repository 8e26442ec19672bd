/*
 * Fills a wealth-management supermarket product card, and for the expected return its market bill,
 * from one product row returned by the bank interface for cards whose fields carry the abc_
 * prefix. Common attributes are copied first. The bankFields JSON array of key/value pairs is then
 * walked: keys that map to abc_ card fields are copied, with the dates reformatted. ExpectDes
 * feeds planrevenue, and the date and time halves of the sale and dividend periods are collected
 * in a map. After the loop, setAbcTimestampColumn joins each collected date/time pair into one
 * timestamp field, so it relies on the loop having filled that map.
 */
package kd.tmc.cim.bussiness.opservice.ebservice.service.supermarket;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cim.common.helper.SuperMarketHelper;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 农行产品卡片字段转换
 */
public class AbcPrdCardServiceImpl implements PrdCardService {

    @Override
    public void execute(JSONObject row, Pair<DynamicObject, DynamicObject> marketPair, Map<String, Long> currencyMap) {
        // 登入理财超市单信息
        DynamicObject marketBill = marketPair.getLeft();

        // 登入理财超市标品卡片信息
        DynamicObject prdCardBill = marketPair.getRight();

        // 产品代码
        prdCardBill.set("number", row.getString("productCode"));

        // 币种
        SuperMarketHelper.setValueWhenNotNull(prdCardBill, "currency", currencyMap.get(row.getString("currency")));

        // 起购价格
        SuperMarketHelper.setValueWhenNotNull(prdCardBill, "abc_applyprice", row.getBigDecimal("buyPrice"));

        // 赎回限额上限
        SuperMarketHelper.setValueWhenNotNull(prdCardBill, "abc_redeemmaxamt", row.getBigDecimal("redeemMax"));

        // 赎回限额下限
        SuperMarketHelper.setValueWhenNotNull(prdCardBill, "abc_redeemminamt", row.getBigDecimal("redeemMin"));

        // 风险等级
        SuperMarketHelper.setValueWhenNotNull(prdCardBill, "abc_risklevel", row.getString("riskLev"));

        // 中国农行专属业务数据
        String bankFields = row.getString("bankFields");
        // Each element is read as an object holding a "key" and a "value".
        List<JSONObject> fieldList = JSONObject.parseArray(bankFields, JSONObject.class);

        // Sized for the eight date and time keys that are read after the loop.
        Map<String, String> timestampMap = new HashMap<>(8);
        for (int j = 0; j < fieldList.size(); j++) {
            JSONObject r = fieldList.get(j);
            String bankField = r.getString("key");
            // The two comma lists hold 27 entries each and are written in the same order, with
            // StartDate beside abc_startdate and MktDate beside abc_marketdate. Keep both lists in
            // step when adding or removing a mapping.
            String cardField = SuperMarketHelper.turnBankFieldToCard(bankField, "PrdDueDes,StartDate,EndDate,BuyStepAmt,SubscribStatus,PurchaseStatus,RedeemStatus,PrdOrg," +
                            "PrdSaleSta,PrdBrand,SaleFrom,PurchaseAmt,StartAmt,StepAmt,TipAmt,PurchaseStepAmt," +
                            "MktDate,UnitValue,TotValue,UnitBons,PftValue,DaysValue,YearValue,TotYearValue,CstnValue,TotCstnValue,MktBase",
                    "abc_term,abc_startdate,abc_untilldate,abc_redeembyamt,abc_applystat,abc_finsubstat,abc_redeemstat,abc_finorg," +
                            "abc_bizstat,abc_prdname,abc_sellchannel,abc_applyrefamt,abc_compminamt,abc_compbyamt,abc_compmaxamt,abc_finsubminamt," +
                            "abc_marketdate,abc_iopv,abc_totaliopv,abc_totalbonus,abc_perrevenue,abc_sevenrate,abc_yearrate,abc_yeartotalrate,abc_buildrate,abc_buildtotalrate,abc_achibase");
            // Keys without an abc_ mapping fall through to the specific cases below; keys matching
            // none of the cases are ignored.
            if (EmptyUtil.isNoEmpty(cardField) && cardField.startsWith("abc_")) {
                // 产品卡片以abc_开头的字段直接取接口值
                Object value = r.get("value");
                // Only StartDate, EndDate and MktDate are reformatted, and only when they have a
                // value.
                if (SuperMarketHelper.isTurnToDate(bankField, "StartDate,EndDate,MktDate") && EmptyUtil.isNoEmpty(value)) {
                    // 转换日期时间格式
                    value = SuperMarketHelper.getFormatDate(value.toString());
                }
                SuperMarketHelper.setValueWhenNotNull(prdCardBill, cardField, value);
            } else if (StringUtils.equals("ExpectDes", bankField)) {
                // 预计收益说明，去掉百分号后写入预期收益
                String planRevenue = r.getString("value");
                if (EmptyUtil.isNoEmpty(planRevenue)) {
                    // For example "4.5%" becomes "4.5", which is stored as text on the market bill
                    // rather than on the card.
                    planRevenue = planRevenue.replaceAll("%", "");
                    SuperMarketHelper.setValueWhenNotNull(marketBill, "planrevenue", planRevenue);
                }
            } else if (StringUtils.equals("ProfitType", bankField)) {
                // 产品收益类型
                String profitType = r.getString("value");
            } else if (SuperMarketHelper.ABC_TIMESTAMP_LIST.contains(bankField)) {
                // Raw date or time strings are kept here until the loop ends, because each
                // timestamp needs both its date part and its time part.
                timestampMap.put(bankField, r.getString("value"));
            }
        }

        // 销售起始时间
        this.setAbcTimestampColumn(prdCardBill, "abc_finstartdate", timestampMap, "SStartDate", "SStartTime");

        // 销售结束时间
        this.setAbcTimestampColumn(prdCardBill, "abc_finenddate", timestampMap, "SEndDate", "SEndTime");

        // 分红起始时间
        this.setAbcTimestampColumn(prdCardBill, "abc_bonstartdate", timestampMap, "MStartDate", "MStartTime");

        // 分红结束时间
        this.setAbcTimestampColumn(prdCardBill, "abc_bonenddate", timestampMap, "MEndDate", "MStopTime");
    }

    /**
     * <p>设置农行卡片中的时间格式字段</p>
     *
     * @param prdCardBill 卡片DO
     * @param cardField 卡片字段名称
     * @param timestampMap 农行专属字段Map集合
     * @param datePart 日期部分的字段名
     * @param timePart 时间部分的字段名
     */
    private void setAbcTimestampColumn(DynamicObject prdCardBill, String cardField, Map<String, String> timestampMap, String datePart, String timePart) {
        // With no date part the card field is left untouched, even if a time part exists.
        String dateStr = timestampMap.get(datePart);
        if (EmptyUtil.isEmpty(dateStr)) {
            return;
        }
        // The date part is expected in yyyyMMdd form.
        Date date = DateUtils.stringToDate(dateStr, "yyyyMMdd");
        // A time part of six or more characters becomes colon-separated, so "093000" gives
        // "09:30:00". A missing or shorter value such as "0930" falls back to midnight,
        // "00:00:00".
        String timeStr = Optional.ofNullable(timestampMap.get(timePart))
                .filter(r -> EmptyUtil.isNoEmpty(r) && r.length() >= 6)
                .map(r -> r.substring(0, 2) + ':' + r.substring(2, 4) + ':' + r.substring(4))
                .orElse("00:00:00");
        // The date is formatted back to yyyy-MM-dd and joined with the time, then parsed once as a
        // single date-time.
        Date formatDate = SuperMarketHelper.getFormatDate(DateUtils.formatString(date, "yyyy-MM-dd") + ' ' + timeStr, "yyyy-MM-dd HH:mm:ss");
        SuperMarketHelper.setValueWhenNotNull(prdCardBill, cardField, formatDate);
    }
}
