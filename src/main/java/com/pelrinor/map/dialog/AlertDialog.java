package com.pelrinor.map.dialog;

<<<<<<< HEAD
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.valbelia.fundo.btnotification.R;

/**
 * A confirm dialog with a title, a message and up to two buttons, set up in a chain:
 * {@code new AlertDialog(context).builder().setMsg(...).setPositiveButton(...).show()}. A button
 * runs its listener and closes the dialog; title and buttons that were not set stay hidden.
 */
public class AlertDialog {
    private final Context mContext;
    private Dialog mDialog;
    private TextView mTvTitle;
    private TextView mTvMsg;
    private TextView mBtnNegative;
    private TextView mBtnPositive;

    public AlertDialog(Context context) {
        mContext = context;
    }

    public AlertDialog builder() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.map_alert_dialog, null);
        mTvTitle = view.findViewById(R.id.tv_alert_title);
        mTvMsg = view.findViewById(R.id.tv_alert_msg);
        mBtnNegative = view.findViewById(R.id.btn_alert_negative);
        mBtnPositive = view.findViewById(R.id.btn_alert_positive);
        mTvTitle.setVisibility(View.GONE);
        mBtnNegative.setVisibility(View.GONE);
        mBtnPositive.setVisibility(View.GONE);

        mDialog = new Dialog(mContext);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(view);
=======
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
>>>>>>> part-dial
        return this;
    }

    public AlertDialog setTitle(String title) {
<<<<<<< HEAD
        mTvTitle.setText(title);
        mTvTitle.setVisibility(View.VISIBLE);
=======
        builder.setTitle(title);
>>>>>>> part-dial
        return this;
    }

    public AlertDialog setMsg(String msg) {
<<<<<<< HEAD
        mTvMsg.setText(msg);
=======
        builder.setMessage(msg);
>>>>>>> part-dial
        return this;
    }

    public AlertDialog setCancelable(boolean cancelable) {
<<<<<<< HEAD
        mDialog.setCancelable(cancelable);
=======
        builder.setCancelable(cancelable);
>>>>>>> part-dial
        return this;
    }

    public AlertDialog setPositiveButton(String text, View.OnClickListener listener) {
<<<<<<< HEAD
        setButton(mBtnPositive, text, listener);
=======
        builder.setPositiveButton(text, onClick(listener));
>>>>>>> part-dial
        return this;
    }

    public AlertDialog setNegativeButton(String text, View.OnClickListener listener) {
<<<<<<< HEAD
        setButton(mBtnNegative, text, listener);
=======
        builder.setNegativeButton(text, onClick(listener));
>>>>>>> part-dial
        return this;
    }

    public void show() {
<<<<<<< HEAD
        mDialog.show();
    }

    private void setButton(TextView button, String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                mDialog.dismiss();
            }
        });
=======
        builder.show();
    }

    private static DialogInterface.OnClickListener onClick(View.OnClickListener listener) {
        return (dialog, which) -> {
            if (listener != null) {
                listener.onClick(((androidx.appcompat.app.AlertDialog) dialog).getButton(which));
            }
        };
>>>>>>> part-dial
    }
}
