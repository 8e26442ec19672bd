// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/** One row of a data set; getters give null for a missing value. */
public interface Row {
    Object get(String field);

    String getString(String field);

    Long getLong(String field);

    BigDecimal getBigDecimal(String field);

    Date getDate(String field);
}
