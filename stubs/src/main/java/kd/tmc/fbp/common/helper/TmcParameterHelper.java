// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.helper;

import java.util.Optional;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Kinds;
import kd.bos.host.Metadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Application parameters of an organisation, read from the stored entity tmc_appparameter
 * (appid, org, paramkey, paramvalue as text). A row for the organisation wins over a row
 * without organisation, which holds the application-wide value.
 */
public final class TmcParameterHelper {

    private static final String ENTITY = "tmc_appparameter";

    private TmcParameterHelper() {
    }

    /** The parameter's text, or null when it is not set. */
    public static String getAppStringParameter(String appId, long orgId, String key) {
        QFilter filter = new QFilter("appid", "=", appId).and(new QFilter("paramkey", "=", key));
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "org,paramvalue", filter.toArray());
        String general = null;
        for (DynamicObject row : rows) {
            long rowOrg = orgIdOf(row.get("org"));
            if (rowOrg == orgId) {
                return row.getString("paramvalue");
            }
            if (rowOrg == 0L) {
                general = row.getString("paramvalue");
            }
        }
        return general;
    }

    private static long orgIdOf(Object org) {
        if (org instanceof DynamicObject) {
            return ((Number) ((DynamicObject) org).getPkValue()).longValue();
        }
        return org instanceof Number ? ((Number) org).longValue() : 0L;
    }

    /**
     * The parameter's value: Boolean for "true"/"false", else its text. One that is not set gives
     * the empty value of the type the metadata declares for it (entity tmc_appparameter,
     * "parameters": {appId: {key: "boolean"}}: false), else null.
     */
    public static Object getAppParameter(String appId, long orgId, String key) {
        String value = getAppStringParameter(appId, orgId, key);
        if (value == null) {
            JSONObject params = Optional.ofNullable(Metadata.entity(ENTITY)).map(e -> e.getJSONObject("parameters"))
                    .map(p -> p.getJSONObject(appId)).orElse(null);
            String kind = params == null ? null : params.getString(key);
            return kind == null ? null : Kinds.emptyValue(null, Kinds.newProperty(key, kind, null));
        }
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            return Boolean.valueOf(value);
        }
        return value;
    }
}
