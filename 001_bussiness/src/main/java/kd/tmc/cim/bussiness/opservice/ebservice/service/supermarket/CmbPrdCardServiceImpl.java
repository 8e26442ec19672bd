/*
 * Fills a wealth-management supermarket product card, and for the expected rate its market bill,
 * from one product row returned by the bank interface for cards whose fields carry the cmb_
 * prefix. Common attributes and the publish window are copied first. Each element of the
 * bankFields JSON array is then mapped from its key to a card field. Flag keys are turned into
 * booleans and date keys are reformatted. The prfrat rate is converted to a percentage string on
 * the market bill.
 */
package kd.tmc.cim.bussiness.opservice.ebservice.service.supermarket;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cim.common.helper.SuperMarketHelper;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 招行产品卡片字段转换
 */
public class CmbPrdCardServiceImpl implements PrdCardService {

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

        // 起始日期
        SuperMarketHelper.setValueWhenNotNull(prdCardBill, "cmb_listdate", row.getDate("publishStartDate"));

        // 结束日期
        SuperMarketHelper.setValueWhenNotNull(prdCardBill, "cmb_untilldate", row.getDate("publishEndDate"));

        // 起购价格
        SuperMarketHelper.setValueWhenNotNull(prdCardBill, "cmb_price", row.getBigDecimal("buyPrice"));

        // 赎回限额上限
        SuperMarketHelper.setValueWhenNotNull(prdCardBill, "cmb_redeemceil", row.getBigDecimal("redeemMax"));

        // 赎回限额下限
        SuperMarketHelper.setValueWhenNotNull(prdCardBill, "cmb_redeemfloor", row.getBigDecimal("redeemMin"));

        // 风险等级
        SuperMarketHelper.setValueWhenNotNull(prdCardBill, "cmb_risklevel", row.getString("riskLev"));

        // 招行专属业务数据
        String bankFields = row.getString("bankFields");
        // Each element is read as an object holding a "key" and a "value".
        List<JSONObject> fieldList = JSONObject.parseArray(bankFields, JSONObject.class);
        for (int j = 0; j < fieldList.size(); j++) {
            JSONObject r = fieldList.get(j);
            String bankField = r.getString("key");
            // Both comma lists hold 23 entries in matching order. prfrat sits beside planrevenue,
            // which has no cmb_ prefix, so it skips the direct copy below and is handled by the
            // prfrat branch.
            String cardField = SuperMarketHelper.turnBankFieldToCard(bankField, "maacod,redctl,purctl,sbsctl,bnsctl,navdat,tercod,prfrat,terday,riptyp,qtybas,qtyhig,qtylow," +
                            "sbsbdt,sbsedt,sbsprc,purbdt,puredt,redbdt,rededt,bnscnt,bnsamt,bnsqty",
                    "cmb_agency,cmb_redeemcontrol,cmb_subcontrol,cmb_applycontrol,cmb_bonuscontrol,cmb_pricedate,cmb_subscribemark,planrevenue,cmb_prdlimitinfo,cmb_prdtype,cmb_copybase,cmb_subamtceil,cmb_subamtfloor,cmb_applystartdate,cmb_applyenddate,cmb_applyprice," +
                            "cmb_substartdate,cmb_subenddate,cmb_redeemstartdate,cmb_redeemenddate,cmb_bonuscount,cmb_bonusamt,cmb_bonuscopy");
            if (EmptyUtil.isNoEmpty(cardField) && cardField.startsWith("cmb_")) {
                // 产品卡片以cmb_开头的字段直接取接口值
                Object value = r.get("value");
                // An empty value or "Y" gives TRUE; any other text, for example "N", gives FALSE.
                if (SuperMarketHelper.isTurnToBoolean(bankField)) {
                    // 将是否类型字段转换为布尔类型
                    if (EmptyUtil.isEmpty(value) || StringUtils.equals("Y", value.toString())) {
                        value = Boolean.TRUE;
                    } else {
                        value = Boolean.FALSE;
                    }
                } else if (SuperMarketHelper.isTurnToDate(bankField, "navdat,sbsbdt,sbsedt,purbdt,puredt,redbdt,rededt") && EmptyUtil.isNoEmpty(value)) {
                    // 转换日期时间格式
                    value = SuperMarketHelper.getFormatDate(value.toString());
                }
                SuperMarketHelper.setValueWhenNotNull(prdCardBill, cardField, value);
            } else if (StringUtils.equals("prfrat", bankField)) {
                // 预期收益率，小数转成百分数
                BigDecimal planRevenue = r.getBigDecimal("value");
                // For example, a value of 0.035 times 100 gives 3.500 before tripBigDecimalZero is
                // applied. A missing value gives an empty string.
                String planRevenueStr = EmptyUtil.isEmpty(planRevenue) ? "" : SuperMarketHelper.tripBigDecimalZero(planRevenue.multiply(new BigDecimal("100")));
                SuperMarketHelper.setValueWhenNotNull(marketBill, "planrevenue", planRevenueStr);
            }
        }
    }
}
