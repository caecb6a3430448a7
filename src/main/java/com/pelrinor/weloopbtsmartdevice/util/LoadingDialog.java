/*
 * A Dialog in the given theme whose content is built in code: a vertical, centred layout with a
 * ProgressBar above a TextView. setText() changes or hides the message while the dialog is shown.
 */
package com.pelrinor.weloopbtsmartdevice.util;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinner with a message under it, shown while a job runs.
 */
public class LoadingDialog extends Dialog {
    private final TextView textView;

    public LoadingDialog(Context context, int theme, String text) {
        super(context, theme);
        // 16 dp in pixels: at density 2 this is 32 px around the layout and 16 px between the
        // spinner and the text.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(0, padding / 2, 0, 0);
        layout.addView(textView);
        setContentView(layout);
        // Going through setText also hides the line when the dialog is built with an empty or null
        // text.
        setText(text);
    }

    /** An empty text hides the message line. */
    public void setText(String text) {
        textView.setText(text);
        textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
