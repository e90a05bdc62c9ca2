// Stand-in for the maker's sales model helpers: converting money amounts.
package core.common.sales.api.model.util;

import java.math.BigDecimal;

public final class DecimalUtils {

    private DecimalUtils() {
    }

    /** The amount as a double; 0 for null. */
    public static double toDouble(BigDecimal amount) {
        return amount == null ? 0d : amount.doubleValue();
    }
}
