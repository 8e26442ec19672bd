// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.servicehelper.coderule;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

/**
 * Bill numbers by code rule: the entity name in capitals, a dash and a six-digit running number
 * (e.g. CIM_DEPOSIT-000001), above every number of that form already stored or handed out.
 */
public class CodeRuleServiceHelper {

    public static String getNumber(String entityName, DynamicObject dataEntity, String orgId) {
        String prefix = entityName.toUpperCase(Locale.ROOT) + "-";
        long max = 0;
        for (DynamicObject o : Store.loadAll(entityName)) {
            for (String field : new String[]{"billno", "number"}) {
                Object v = o.getDataStorage().get(field);
                if (v instanceof String && ((String) v).startsWith(prefix)) {
                    try {
                        max = Math.max(max, Long.parseLong(((String) v).substring(prefix.length())));
                    } catch (NumberFormatException e) {
                        // another numbering; not ours
                    }
                }
            }
        }
        return prefix + String.format("%06d", Store.nextCounter("coderule:" + entityName, max));
    }
}
