/*
 * A centred two-button dialog built from dialog_common: chained setters fill its title and
 * message, and its left and right buttons report to an optional MyDialogInterface. The views are
 * looked up in onCreate, so setTitle and setMessage may only be called once the dialog has been
 * created. Taps outside the dialog never close it, because init switches that off during creation.
 */
package com.valbelia.fundo.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jinyichen.healthday.R;

public class MyDialog extends Dialog {

    private TextView tvTitle;

    private TextView tvMessage;


    private TextView tvLeft;

    private TextView tvRight;


    private Context mContext;

    /**
     * Theme id 0 lets Dialog pick the default dialog theme from the context.
     */
    public MyDialog(Context context) {
        this(context, 0);
    }

    public MyDialog(Context mContext, int themeResId) {
        super(mContext, themeResId);
        this.mContext = mContext;
    }

    /**
     * Only this String overload writes to tvTitle. A call with a CharSequence or a resource id
     * falls through to Dialog's own setTitle.
     */
    public MyDialog setTitle(String strTitle) {
        tvTitle.setText(strTitle);
        tvTitle.setVisibility(View.VISIBLE);
        return this;
    }

    public MyDialog setMessage(String strMessage) {
        tvMessage.setText(strMessage);
        tvMessage.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * One listener for both buttons, keyed by view id. It dismisses only when the context is an
     * Activity that is not finishing. It then calls the callback, if one is set, either way.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.tv_left) {
                if (mContext instanceof Activity && !((Activity) mContext).isFinishing()) {
                    dismiss();
                }
                if (mDialogInterface != null) {
                    mDialogInterface.leftClick(view);
                }
            } else if (view.getId() == R.id.tv_right) {
                if (mContext instanceof Activity && !((Activity) mContext).isFinishing()) {
                    dismiss();
                }
                if (mDialogInterface != null) {
                    mDialogInterface.rightClick(view);
                }
            }
        }
    };


    public MyDialog setMyDialogInterface(MyDialogInterface myDialogInterface) {
        this.mDialogInterface = myDialogInterface;
        return this;
    }

    MyDialogInterface mDialogInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_common);
        init();
        initView();
        initEvent();
    }

    private void init() {
        // Runs in onCreate, so a setCanceledOnTouchOutside call made before the dialog is created
        // is overwritten with false.
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = mContext.getResources().getDisplayMetrics().heightPixels;
        // The width is 80% of the screen width, truncated, so 1080 px becomes 864 px. The height
        // wraps the content.
        layoutParams.width = (int) (screenWidth * 0.8f);
        layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        // Always centred and always animated with the pop style. The window background is not
        // changed, so the theme's background stays.
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.PopWindowAnimStyle);
    }

    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvMessage = (TextView) findViewById(R.id.tv_message);
        tvLeft = (TextView) findViewById(R.id.tv_left);
        tvRight = (TextView) findViewById(R.id.tv_right);
    }

    private void initEvent() {
        // Both buttons share one listener, which dispatches by view id.
        tvLeft.setOnClickListener(clickListener);
        tvRight.setOnClickListener(clickListener);
    }

    /**
     * Callback for the two buttons; each method receives the tapped TextView after the dismiss
     * attempt.
     */
    public interface MyDialogInterface {
        void leftClick(View view);

        void rightClick(View view);
    }
}
