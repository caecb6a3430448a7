/*
 * Shows a full-screen dimmed dialog with a circular progress ring, a numeric label, a hint line
 * and a cancel button. onCreate inflates the layout, configures the window and then binds the
 * views, so the setters work only after the dialog has been shown. Callers should set the maximum
 * with setProgressMax before feeding values, because setProgress reads that maximum to choose how
 * to label the number. Cancel taps go to the optional DialogClickListener and do not close the
 * dialog.
 */
package com.valbelia.fundo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.jinyichen.healthday.R;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

public class DialPushProgressDialog extends Dialog {

    private Context mContext;
    private CircularProgressBar pbInstall;
    private TextView tvProgress;
    private TextView tvProgressHint;
    private Button btnCancel;

    private DialogClickListener dialogClickListener;

    public void setDialogClickListener(DialogClickListener dialogClickListener) {
        this.dialogClickListener = dialogClickListener;
    }

    public DialPushProgressDialog(@NonNull Context context) {
        this(context, 0);
    }

    public DialPushProgressDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        super.setCanceledOnTouchOutside(cancel);
    }

    @Override
    public void setCancelable(boolean flag) {
        super.setCancelable(flag);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui3_dialog_dial_push_progress);
        init();
        initView();
        initEvent();
    }

    private void init() {
        setCanceledOnTouchOutside(false);
        // With both flags off, neither back nor an outside tap closes the dialog while the install
        // runs.
        setCancelable(false);
        Window win = this.getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = mContext.getResources().getDisplayMetrics().heightPixels;
        // The window fills the screen, and FLAG_DIM_BEHIND with a dimAmount of 0.75 darkens
        // whatever lies underneath.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.dimAmount = 0.75f;
        win.setAttributes(lp);
        // 窗口背景黑色半透明
        win.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        win.setGravity(Gravity.CENTER);
        win.setBackgroundDrawable(new ColorDrawable(0));
    }

    private void initView() {
        pbInstall = findViewById(R.id.pb_install);
        tvProgress = findViewById(R.id.tv_progress);
        tvProgressHint = findViewById(R.id.tv_progress_hint);
        btnCancel = findViewById(R.id.btn_cancel);
    }

    private void initEvent() {
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays open after the callback; the listener owner must dismiss it.
                if (dialogClickListener != null) {
                    dialogClickListener.onClickCancel(v);
                }
            }
        });
    }

    /**
     * When the ring's maximum is 200, the label shows half the raw value, so a full ring still
     * reads 100. For example, with max 200, progress 150 shows "75"; with max 100, it shows "150".
     */
    public void setProgress(int progress) {
        pbInstall.setProgress(progress);
        if (pbInstall.getProgressMax() == 200) {
            tvProgress.setText(String.format("%d", progress / 2));
        } else {
            tvProgress.setText(String.format("%d", progress));
        }
    }

    public void setProgressHint(String hint) {
        tvProgressHint.setText(hint);
    }

    public void setProgressMax(int progressMax) {
        pbInstall.setProgressMax(progressMax);
    }


    public interface DialogClickListener {
        void onClickCancel(View view);
    }
}
