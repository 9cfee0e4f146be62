// Stand-in for the xcoding.commons framework's MathUtilities: decimal rounding and division as
// strings.
package xcoding.commons.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class MathUtilities {
    private MathUtilities() {
    }

    /**
     * value with scale decimals, rounded half up, e.g. round(2.5, 2) is "2.50".
     */
    public static String round(double value, int scale) {
        return new BigDecimal(Double.toString(value)).setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * As round(double, int), from the float's own decimal form, so 2.675f gives "2.68".
     */
    public static String round(float value, int scale) {
        return new BigDecimal(Float.toString(value)).setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * dividend / divisor with scale decimals, rounded half up.
     */
    public static String floatDiv(String dividend, String divisor, int scale) {
        return new BigDecimal(dividend).divide(new BigDecimal(divisor), scale, RoundingMode.HALF_UP).toPlainString();
    }
}
