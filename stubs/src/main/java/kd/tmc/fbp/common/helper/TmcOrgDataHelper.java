// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Organisations a user may work with. The stand-in keeps no permission records, so every user
 * is authorised for every organisation in the store (entity bos_org), whatever the application,
 * entity and permission item.
 */
public final class TmcOrgDataHelper {

    private static final String ORG_ENTITY = "bos_org";

    private TmcOrgDataHelper() {
    }

    /** Ids of the organisations the user is authorised for. */
    public static List<Long> getAuthorizedBankOrgId(long userId, String appId, String entity, String permItem) {
        List<Long> ids = new ArrayList<>();
        for (Object id : QueryServiceHelper.queryPrimaryKeys(ORG_ENTITY, new QFilter[0], "", -1)) {
            ids.add(((Number) id).longValue());
        }
        return ids;
    }

    public static long getCurrentOrgId() {
        return RequestContext.get().getOrgId();
    }

    /** The given organisation when the current user is authorised for it, else null. */
    public static DynamicObject getCurrentAuthPermOrg(String appId, String entity, String permItem, long orgId) {
        if (!hasPermission(appId, RequestContext.get().getCurrUserId(), orgId, entity, permItem)) {
            return null;
        }
        return TmcDataServiceHelper.loadSingleFromCache(orgId, ORG_ENTITY);
    }

    public static boolean hasPermission(String appId, long userId, long orgId, String entity, String permItem) {
        return getAuthorizedBankOrgId(userId, appId, entity, permItem).contains(orgId);
    }
}
