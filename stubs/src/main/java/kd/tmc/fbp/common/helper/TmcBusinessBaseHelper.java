// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;

/** Base-data lookups: base currency, exchange rates, id lists. */
public final class TmcBusinessBaseHelper {

    /** Stored exchange rates: orgcurrency (base), currency (quoted), excval, effectdate. */
    private static final String EXRATE_ENTITY = "bd_exrate_tree";

    private TmcBusinessBaseHelper() {
    }

    /** The organisation's base currency (bd_currency), or null when it has none. */
    public static DynamicObject getBaseCurrency(long orgId) {
        Object currencyId = SystemStatusCtrolHelper.getStandardCurrency(orgId);
        return currencyId == null ? null : TmcDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
    }

    /** The ids joined by commas, for an SQL "in (...)" list. */
    public static String idListToString(List<Long> ids) {
        StringJoiner joiner = new StringJoiner(",");
        for (Long id : ids) {
            joiner.add(String.valueOf(id));
        }
        return joiner.toString();
    }

    /**
     * Rates that turn an amount of each currency into the base currency on the date, as a data
     * set of (tarcurrency, rate). The base currency has rate 1; another currency takes the latest
     * stored rate effective on or before the date, quoted base per unit of it (or the inverse of
     * the quote the other way round); a currency with no stored rate has no row. With
     * directQuote false the rates are inverted (units of the currency per base unit).
     */
    public static DataSet getExChangeDataSet(List<Long> currencyIds, long baseCurrencyId, long orgId, Date date,
                                             boolean directQuote) {
        Map<Long, BigDecimal> rates = new LinkedHashMap<>();
        rates.put(baseCurrencyId, BigDecimal.ONE);
        for (Long currencyId : currencyIds) {
            if (currencyId == null || rates.containsKey(currencyId)) {
                continue;
            }
            BigDecimal rate = latestRate(baseCurrencyId, currencyId, date);
            if (rate == null) {
                BigDecimal inverse = latestRate(currencyId, baseCurrencyId, date);
                rate = inverse == null || inverse.signum() == 0 ? null : BigDecimal.ONE.divide(inverse, 10, RoundingMode.HALF_UP);
            }
            if (rate != null) {
                rates.put(currencyId, directQuote || rate.signum() == 0 ? rate : BigDecimal.ONE.divide(rate, 10, RoundingMode.HALF_UP));
            }
        }
        StringJoiner sql = new StringJoiner(" UNION ALL ");
        List<Object> params = new ArrayList<>();
        for (Map.Entry<Long, BigDecimal> entry : rates.entrySet()) {
            sql.add("SELECT CAST(? AS BIGINT) AS tarcurrency, CAST(? AS DECIMAL(38,10)) AS rate");
            params.add(entry.getKey());
            params.add(entry.getValue());
        }
        return DB.queryDataSet("exchangerate", DBRouteConst.TMC, sql.toString(), params.toArray());
    }

    private static BigDecimal latestRate(long orgCurrencyId, long currencyId, Date date) {
        QFilter filter = new QFilter("orgcurrency", "=", orgCurrencyId)
                .and(new QFilter("currency", "=", currencyId))
                .and(new QFilter("effectdate", "<=", date));
        DynamicObjectCollection rows = QueryServiceHelper.query(EXRATE_ENTITY, "excval", filter.toArray(), "effectdate desc", 1);
        return rows.isEmpty() ? null : rows.get(0).getBigDecimal("excval");
    }
}
