/*
 * Two static helpers: a blank test on trimmed text, and an integer division rounded to a chosen
 * number of decimals.
 */
package com.pelrinor.weloopbtsmartdevice.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class StringUtils {

    /** True for null, "" and text of blanks only. */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }

    /** dividend / divisor rounded half up to scale decimals: (1080, 77, 2) gives 14.03. */
    public static float divideToFloat(int dividend, int divisor, int scale) {
        // A divisor of 0 makes BigDecimal.divide throw ArithmeticException.
        return BigDecimal.valueOf(dividend).divide(BigDecimal.valueOf(divisor), scale, RoundingMode.HALF_UP).floatValue();
    }
}
