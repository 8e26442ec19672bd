// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.helper;

import kd.bos.orm.query.QFilter;

/** Filters on bank accounts (entity bd_accountbanks). */
public final class TmcAccountHelper {

    private TmcAccountHelper() {
    }

    /** Bank accounts that belong to the organisation (field "company"). */
    public static QFilter getAccountBankFilterByOrg(long orgId) {
        return new QFilter("company", "=", orgId);
    }
}
