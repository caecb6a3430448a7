/*
 * A two-button dialog built from ui2_dialog_common that sits at the bottom of the screen by
 * default. Chained title and message setters fill it, and button taps go to an optional
 * MyDialogInterface. Window setup, view lookup and listener wiring all happen in onCreate.
 * setShowBottom and the cancel flags must therefore be set before creation. The text setters and
 * all getters, including getIvVerDivider, need onCreate to have run, because the view fields are
 * null until then. The bottom flag decides the gravity, the pop animation and a 10 dp bottom
 * margin together.
 */
package com.valbelia.fundo.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jinyichen.healthday.R;
import com.valbelia.fundo.util.UIUtil;

public class MyDialogUI2 extends Dialog {

    // 距离底部
    private boolean isShowBottom = true;

    public void setShowBottom(boolean showBottom) {
        isShowBottom = showBottom;
    }

    private LinearLayout llContent;

    private TextView tvTitle;

    private TextView tvMessage;

    private TextView tvLeft;

    private TextView tvRight;

    private ImageView ivVerDivider;

    /**
     * These getters return null until onCreate has run initView.
     */
    public TextView getTvTitle() {
        return tvTitle;
    }

    public TextView getTvMessage() {
        return tvMessage;
    }

    public TextView getTvLeft() {
        return tvLeft;
    }

    public TextView getTvRight() {
        return tvRight;
    }

    public ImageView getIvVerDivider() {
        return ivVerDivider;
    }

    private Context mContext;

    /**
     * Theme id 0 lets Dialog pick the default dialog theme from the context.
     */
    public MyDialogUI2(Context context) {
        this(context, 0);
    }

    public MyDialogUI2(Context mContext, int themeResId) {
        super(mContext, themeResId);
        this.mContext = mContext;
    }

    /**
     * A String argument picks this chainable overload over setTitle(CharSequence). The view is
     * forced VISIBLE whatever the layout set.
     */
    public MyDialogUI2 setTitle(String strTitle) {
        tvTitle.setText(strTitle);
        tvTitle.setVisibility(View.VISIBLE);
        return this;
    }

    @Override
    public void setTitle(int resId) {
        // Resolves the resource and routes it to tvTitle rather than to the window title.
        setTitle(mContext.getText(resId));
    }

    @Override
    public void setTitle(CharSequence title) {
        tvTitle.setText(title);
        tvTitle.setVisibility(View.VISIBLE);
    }

    public MyDialogUI2 setMessage(String strMessage) {
        tvMessage.setText(strMessage);
        tvMessage.setVisibility(View.VISIBLE);
        return this;
    }

    public MyDialogUI2 setMessage(int resId) {
        // TextView.setText(int) resolves the string resource itself. Like the other setters, this
        // needs onCreate to have run first.
        tvMessage.setText(resId);
        tvMessage.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * One listener for both buttons, keyed by view id. It dismisses only a dialog whose context is
     * an Activity that is not finishing, then calls the callback if one is set.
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


    public MyDialogUI2 setMyDialogInterface(MyDialogInterface myDialogInterface) {
        this.mDialogInterface = myDialogInterface;
        return this;
    }

    MyDialogInterface mDialogInterface;
    /**
     * Stored so init can reapply them during onCreate. With the defaults, the back key cancels the
     * dialog but a tap outside does not.
     */
    private boolean canceledOnTouchOutside = false;
    private boolean cancelable = true;

    @Override
    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
        super.setCanceledOnTouchOutside(canceledOnTouchOutside);
    }

    @Override
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        super.setCancelable(cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui2_dialog_common);
        init();
        initView();
        initEvent();
    }

    private void init() {
        // Passes through the overrides, which rewrite the same values into the fields before
        // reaching Dialog.
        setCanceledOnTouchOutside(canceledOnTouchOutside);
        setCancelable(cancelable);
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = mContext.getResources().getDisplayMetrics().heightPixels;
        // The width is 85% of the screen width, truncated, so a 720 px screen gives 612 px. The
        // height wraps the content.
        layoutParams.width = (int) (screenWidth * 0.85f);
        layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        // Bottom mode uses gravity BOTTOM plus the pop animation. Centre mode sets no animation,
        // so the theme's own applies.
        if (isShowBottom) {
            window.setGravity(Gravity.BOTTOM);
        } else {
            window.setGravity(Gravity.CENTER);
        }
        // A transparent window background in both modes, leaving only the layout's own drawing
        // visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (isShowBottom) {
            window.setWindowAnimations(R.style.PopWindowAnimStyle);
        }
    }

    private void initView() {
        llContent = (LinearLayout) findViewById(R.id.ll_content);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvMessage = (TextView) findViewById(R.id.tv_message);
        tvLeft = (TextView) findViewById(R.id.tv_left);
        tvRight = (TextView) findViewById(R.id.tv_right);
        ivVerDivider = (ImageView) findViewById(R.id.iv_ver_divider);
        // The cast requires ll_content to be a child of a LinearLayout in ui2_dialog_common, or it
        // throws. In bottom mode the 10 dp margin keeps the content off the screen edge; in centre
        // mode the margin is 0.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) llContent.getLayoutParams();
        if (isShowBottom) {
            layoutParams.bottomMargin = UIUtil.dip2px(mContext, 10);
        } else {
            layoutParams.bottomMargin = 0;
        }
        llContent.setLayoutParams(layoutParams);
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
