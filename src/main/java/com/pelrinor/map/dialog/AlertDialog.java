/*
 * Wraps androidx's AlertDialog.Builder: builder() creates the builder, each setter forwards to it
 * and returns this for chaining, and show() builds and displays the dialog. builder() must be
 * called before any setter or show(), since they all use the field it sets. Calling it again
 * starts a fresh dialog.
 */
package com.pelrinor.map.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * A message dialog with a title and up to two buttons, built in steps:
 * {@code new AlertDialog(context).builder().setTitle(..).setMsg(..).setPositiveButton(..).show()}.
 * A button's listener gets the button's view; the dialog closes after it.
 */
public class AlertDialog {
    private final Context context;
    private androidx.appcompat.app.AlertDialog.Builder builder;

    public AlertDialog(Context context) {
        this.context = context;
    }

    public AlertDialog builder() {
        builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        return this;
    }

    public AlertDialog setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public AlertDialog setMsg(String msg) {
        builder.setMessage(msg);
        return this;
    }

    public AlertDialog setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    public AlertDialog setPositiveButton(String text, View.OnClickListener listener) {
        builder.setPositiveButton(text, onClick(listener));
        return this;
    }

    public AlertDialog setNegativeButton(String text, View.OnClickListener listener) {
        builder.setNegativeButton(text, onClick(listener));
        return this;
    }

    public void show() {
        builder.show();
    }

    /**
     * Adapts a View listener to the dialog's listener: which is the button constant, and
     * getButton(which) turns it into that button's view; a null listener gives a button that only
     * closes the dialog.
     */
    private static DialogInterface.OnClickListener onClick(View.OnClickListener listener) {
        return (dialog, which) -> {
            if (listener != null) {
                listener.onClick(((androidx.appcompat.app.AlertDialog) dialog).getButton(which));
            }
        };
    }
}
