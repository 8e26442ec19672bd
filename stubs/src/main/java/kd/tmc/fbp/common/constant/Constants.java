// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

/** Shared numeric constants. */
public final class Constants {
    public static final BigDecimal ZERO = BigDecimal.ZERO;
    public static final BigDecimal ONE_HUNDRED = new BigDecimal(100);

    private Constants() {
    }
}
