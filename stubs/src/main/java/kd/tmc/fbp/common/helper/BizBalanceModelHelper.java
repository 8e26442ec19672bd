// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.bean.BizBalanceModelBean;

/**
 * Running balances of bank accounts, stored in the entity tmc_bizbalance (accountbank,
 * currency, balancetype, bizdate, amount): the balance is the latest recorded one.
 */
public final class BizBalanceModelHelper {

    private static final String ENTITY = "tmc_bizbalance";

    private BizBalanceModelHelper() {
    }

    /** The account's latest balance in the currency (of the balance type, when one is given), or null when none is recorded. */
    public static BizBalanceModelBean getRunningBalance(String balanceType, long accountId, long currencyId) {
        QFilter filter = new QFilter("accountbank", "=", accountId).and(new QFilter("currency", "=", currencyId));
        if (balanceType != null && !balanceType.isEmpty()) {
            filter.and(new QFilter("balancetype", "=", balanceType));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "amount", filter.toArray(), "bizdate desc", 1);
        return rows.isEmpty() ? null : new BizBalanceModelBean(rows.get(0).getBigDecimal("amount"));
    }
}
