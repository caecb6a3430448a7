package com.pelrinor.map.dialog;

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
        return this;
    }

    public AlertDialog setTitle(String title) {
        mTvTitle.setText(title);
        mTvTitle.setVisibility(View.VISIBLE);
        return this;
    }

    public AlertDialog setMsg(String msg) {
        mTvMsg.setText(msg);
        return this;
    }

    public AlertDialog setCancelable(boolean cancelable) {
        mDialog.setCancelable(cancelable);
        return this;
    }

    public AlertDialog setPositiveButton(String text, View.OnClickListener listener) {
        setButton(mBtnPositive, text, listener);
        return this;
    }

    public AlertDialog setNegativeButton(String text, View.OnClickListener listener) {
        setButton(mBtnNegative, text, listener);
        return this;
    }

    public void show() {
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
    }
}
