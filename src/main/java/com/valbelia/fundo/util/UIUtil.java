/*
 * Converts dp and sp sizes to pixels with the display's density factors. The added 0.5 rounds
 * before the cast: 10 dp at density 2.75 gives 27.5 + 0.5, cast to 28 px.
 */
package com.valbelia.fundo.util;

import android.content.Context;

public class UIUtil {

    /** dp to px, rounded. */
    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** sp to px, rounded. */
    public static int sp2px(Context context, float sp) {
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }
}
