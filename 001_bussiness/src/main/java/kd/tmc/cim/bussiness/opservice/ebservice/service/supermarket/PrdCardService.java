/*
 * Contract for filling a bank-specific product card and its market bill from one interface row,
 * using a currency code-to-id map.
 */
package kd.tmc.cim.bussiness.opservice.ebservice.service.supermarket;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.lang3.tuple.Pair;

/**
 * <p>专属产品卡片字段转换类接口<p>
 * 根据银行的不同，转换银行专属产品卡片字段
 */
public interface PrdCardService {

    void execute(JSONObject json, Pair<DynamicObject, DynamicObject> list, Map<String, Long> currencyMap);

}
