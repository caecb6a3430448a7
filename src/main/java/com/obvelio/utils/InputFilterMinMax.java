/*
 * Keeps an edit only when the resulting number lies between two bounds, given in either order, or
 * can still reach them by typing more digits.
 */
package com.obvelio.utils;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilterMinMax implements InputFilter {

    private int min, max;
    public InputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,Spanned dest,
                               int dstart, int dend)
    {
        try
        {
            // Builds the text after the edit; typing 5 after 1 gives 15.
            StringBuilder sb = new StringBuilder();
            sb.append(dest.subSequence(0, dstart).toString());
            sb.append(source);
            sb.append(dest.subSequence(dend, dest.length()));
            // Empty, non-numeric or too-large text throws, so the edit is dropped, including
            // deleting every digit.
            int input = Integer.parseInt(sb.toString());
            if (isInRange(min, max, input) || canReachRange(min, max, input))
            {
                return null;
            }
        }
        catch (Throwable throwable)
        {
        }
        // Returning an empty string discards the typed text; null keeps it.
        return "";
    }

    private boolean isInRange(int a, int b, int c) {
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }

    /**
     * True when more typed digits could still turn c into a value inside the bounds.
     */
    private boolean canReachRange(int a, int b, int c) {
        long lo = Math.min(a, b), hi = Math.max(a, b);
        if (c < 0) return false;
        // Bounds 10 to 50, input 3: 3 is below 10, then 30 to 39 reaches it, so true. Long avoids
        // overflow.
        for (long from = c, to = c; from <= hi; from *= 10, to = to * 10 + 9) {
            if (to >= lo) return true;
        }
        return false;
    }
}
