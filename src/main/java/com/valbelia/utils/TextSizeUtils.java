/*
 * Applies a text size to a TextView only when the app's current locale language matches one of six
 * codes; any other language leaves the view's size unchanged.
 */
package com.valbelia.utils;

import android.widget.TextView;

import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;

public class TextSizeUtils {

    public static void setAdaptiveTextSize(TextView textView, float size) {
        String language = BTNotificationApplication.getInstance().getResources().getConfiguration().locale.getLanguage();

        // Matching uses contains, not equality; every matching branch applies the same size.
        if (language.contains("ru")) {
            textView.setTextSize(size);
        } else if (language.contains("pt")) {
            textView.setTextSize(size);
        } else if (language.contains("fa")) {
            textView.setTextSize(size);
        } else if (language.contains("pl")) {
            textView.setTextSize(size);
        } else if (language.contains("es")) {
            textView.setTextSize(size);
        } else if (language.contains("de")) {
            textView.setTextSize(size);
        }
    }

    /**
     * Defaults to 12, which setTextSize(float) treats as scaled pixels.
     */
    public static void setAdaptiveTextSize(TextView textView) {
        setAdaptiveTextSize(textView, 12f);
    }


}
