// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;

/** Settlement centres: financial institutions (bd_finorginfo) whose type is the clearing house. */
public final class SettleCenterHelper {

    private SettleCenterHelper() {
    }

    /** The settlement centres the current user may use; every user may use every centre. */
    public static Set<DynamicObject> getAuthorizedSettleCenters(String appId, String entity, String permItem) {
        QFilter filter = new QFilter("finorgtype.type", "=", FinOrgTypeEnum.CLEARINGHOUSE.getValue());
        return new LinkedHashSet<>(Arrays.asList(
                TmcDataServiceHelper.load("bd_finorginfo", "id,number,name,finorgtype", filter.toArray())));
    }
}
