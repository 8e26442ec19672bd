// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.servicehelper.basedata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

/**
 * Accounting facts of an organisation. The base currency is the "basecurrency" of the stored
 * organisation (entity bos_org); without one, the stored currency (bd_currency) numbered CNY,
 * else the first stored currency.
 */
public class BaseDataServiceHelper {

    /** {"baseCurrencyID": id}, or an empty map when the store holds no currency at all. */
    public static Map<String, Long> getBaseAccountingInfo(Long orgId) {
        Map<String, Long> info = new HashMap<>();
        DynamicObject org = orgId == null ? null : Store.load("bos_org", orgId);
        if (org != null && org.containsProperty("basecurrency")) {
            DynamicObject currency = org.getDynamicObject("basecurrency");
            if (currency != null) {
                info.put("baseCurrencyID", (Long) currency.getPkValue());
                return info;
            }
        }
        List<DynamicObject> currencies = Store.loadAll("bd_currency");
        for (DynamicObject c : currencies) {
            if ("CNY".equalsIgnoreCase(c.getString("number"))) {
                info.put("baseCurrencyID", (Long) c.getPkValue());
                return info;
            }
        }
        if (!currencies.isEmpty()) {
            info.put("baseCurrencyID", (Long) currencies.get(0).getPkValue());
        }
        return info;
    }
}
