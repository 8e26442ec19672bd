// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Market data: quotes of reference rates, stored in the entity tmc_referrate_data (rateno: the
 * reference rate's number, quotedate, rate in percent).
 */
public final class MarketDataServiceHelper {

    private static final String ENTITY = "tmc_referrate_data";

    private MarketDataServiceHelper() {
    }

    /**
     * The quotes of a reference rate that apply between the two dates, by quote date in date
     * order: the last quote on or before the begin date (the rate in force at the begin) and
     * every later quote up to the end date. Empty when the rate has no such quote.
     */
    public static Map<Date, BigDecimal> referRate(String rateNumber, Date beginDate, Date endDate) {
        QFilter filter = new QFilter("rateno", "=", rateNumber).and(new QFilter("quotedate", "<=", endDate));
        DynamicObjectCollection quotes = QueryServiceHelper.query(ENTITY, "quotedate,rate", filter.toArray(), "quotedate");
        Map<Date, BigDecimal> rates = new LinkedHashMap<>();
        DynamicObject inForce = null;
        for (DynamicObject quote : quotes) {
            Date quoteDate = quote.getDate("quotedate");
            if (!quoteDate.after(beginDate)) {
                inForce = quote;
            } else {
                if (inForce != null) {
                    rates.put(inForce.getDate("quotedate"), inForce.getBigDecimal("rate"));
                    inForce = null;
                }
                rates.put(quoteDate, quote.getBigDecimal("rate"));
            }
        }
        if (inForce != null) {
            rates.put(inForce.getDate("quotedate"), inForce.getBigDecimal("rate"));
        }
        return rates;
    }

    /** The reference rate in force on the date (its last quote on or before it), or null when there is none. */
    public static BigDecimal referRate(String rateNumber, Date date) {
        QFilter filter = new QFilter("rateno", "=", rateNumber).and(new QFilter("quotedate", "<=", date));
        DynamicObjectCollection quotes = QueryServiceHelper.query(ENTITY, "rate", filter.toArray(), "quotedate desc", 1);
        return quotes.isEmpty() ? null : quotes.get(0).getBigDecimal("rate");
    }
}
