// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.helper;

import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/** Organisation settings. */
public final class SystemStatusCtrolHelper {

    private SystemStatusCtrolHelper() {
    }

    /** Id of the organisation's standard (base) currency, from its accounting information. */
    public static Object getStandardCurrency(long orgId) {
        return BaseDataServiceHelper.getBaseAccountingInfo(orgId).get("baseCurrencyID");
    }
}
