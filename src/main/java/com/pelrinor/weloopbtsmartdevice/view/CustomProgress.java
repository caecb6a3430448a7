/*
 * Applies the Custom_Progress style to LoadingDialog and offers a factory that builds the dialog
 * with its message but does not show it.
 */
package com.pelrinor.weloopbtsmartdevice.view;

import android.content.Context;
import android.content.DialogInterface;

import com.valbelia.fundo.btnotification.R;
import com.pelrinor.weloopbtsmartdevice.util.LoadingDialog;

/**
 * The loading dialog in the Custom_Progress style.
 */
public class CustomProgress extends LoadingDialog {

    public CustomProgress(Context context, String message) {
        super(context, R.style.Custom_Progress, message);
    }

    /**
     * Builds the dialog with its message; a cancel listener makes it cancelable. The caller shows
     * it when its job starts and dismisses it when the job ends.
     */
    public static CustomProgress show(Context context, String message, DialogInterface.OnCancelListener cancelListener) {
        CustomProgress dialog = new CustomProgress(context, message);
        // Without a listener, the dialog cannot be cancelled by the back key or an outside touch,
        // so only the caller's dismiss closes it.
        dialog.setCancelable(cancelListener != null);
        dialog.setOnCancelListener(cancelListener);
        return dialog;
    }
}
