/*
 * Shows a small top-of-screen dialog with a round thumbnail of the image being pushed, a linear
 * progress bar with a percent label, and a cancel button. The image path comes from the filePath
 * constructor, and Glide loads it when onCreate runs. The views are only found in onCreate, so
 * setProgress and setProgressBarColor must be called after the dialog is shown. The dialog cannot
 * be dismissed by the user; the cancel tap is only reported to the DialPushDialogInterface, and
 * the caller decides what to do.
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jinyichen.healthday.R;

public class DialPushDialog extends Dialog {

    private Context mContext;
    /**
     * Read once in initView. A null path makes Glide show the fallback drawable.
     */
    private String mPath;
    private ImageView ivSelect;
    private TextView tvProgress;
    private TextView tvCancel;
    private ProgressBar numProgressBar;
    DialPushDialogInterface mDialogInterface;

    /**
     * The cancel tap does not dismiss the dialog. The owner must close it, for example from
     * onCancelClick.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int i = v.getId();
            if (i == R.id.tv_cancel) {
                if (mDialogInterface != null) {
                    mDialogInterface.onCancelClick(v);
                }
            }
        }
    };

    public DialPushDialog(Context context) {
        this(context, 0);
    }

    public DialPushDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
    }

    /**
     * The path is stored after the delegating constructor returns, which is still before onCreate,
     * so Glide sees it.
     */
    public DialPushDialog(@NonNull Context context, String filePath) {
        this(context, 0);
        this.mPath = filePath;
    }

    public DialPushDialog setDialPushDialogInterface(DialPushDialogInterface dialogInterface) {
        mDialogInterface = dialogInterface;
        return this;
    }

    /**
     * Updates the bar and label together. For example, 45 shows the text "45%", because "%%"
     * prints a literal percent sign. The value is not clamped, so the bar's own range decides what
     * shows.
     */
    public DialPushDialog setProgress(int progress) {
        numProgressBar.setProgress(progress);
        tvProgress.setText(String.format("%d%%", progress));
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_dial_push);
        init();
        initView();
        initEvent();
    }

    private void init() {
        setCanceledOnTouchOutside(false);
        // Neither the back key nor an outside tap closes the dialog, so the push can only be left
        // through the cancel callback.
        setCancelable(false);
        Window win = this.getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = mContext.getResources().getDisplayMetrics().heightPixels;
        // The width is 80% of the screen, truncated. For example, 1080 px gives 864 px.
        int dimensionRatio = (int) (screenWidth * 0.8f);
        lp.width = dimensionRatio;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        win.setAttributes(lp);
        win.setGravity(Gravity.TOP);
        win.setWindowAnimations(R.style.PopWindowAnimStyle);
        // Keeps the display awake for as long as this window is shown, so a long push is not cut
        // off by screen timeout.
        win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        win.setBackgroundDrawable(new ColorDrawable(0));
    }

    private void initView() {
        ivSelect = findViewById(R.id.iv_select);
        tvProgress = findViewById(R.id.tv_progress);
        numProgressBar = findViewById(R.id.number_progress_bar);
        tvCancel = findViewById(R.id.tv_cancel);

        // The same circle drawable covers the loading, null-path and failed-load cases.
        // circleCropTransform crops the loaded picture to a circle.
        RequestOptions options = RequestOptions.circleCropTransform()
                .placeholder(R.drawable.default_img_cirle_bg)
                .fallback(R.drawable.default_img_cirle_bg)
                .error(R.drawable.default_img_cirle_bg);
        Glide.with(mContext)
                .load(mPath)
                .apply(options)
                .into(ivSelect);
    }

    private void initEvent() {
        tvCancel.setOnClickListener(clickListener);
    }


    /**
     * Swaps the whole progress drawable, so the current progress is drawn in the new style. true
     * selects the compressed-data variant.
     */
    public void setProgressBarColor(boolean compressed) {
        if (compressed) {
            numProgressBar.setProgressDrawable(getContext().getDrawable(R.drawable.push_progress_drawable_data_compressed));
        } else {
            numProgressBar.setProgressDrawable(getContext().getDrawable(R.drawable.push_progress_drawable));
        }
    }

    public interface DialPushDialogInterface {
        void onCancelClick(View view);
    }
}
