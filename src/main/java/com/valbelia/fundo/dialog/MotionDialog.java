/*
 * A two-button confirmation dialog: chained setters fill its title and message views, and its left
 * and right buttons report to an optional MyDialogInterface callback. Layout, view lookup and
 * listeners are all set up inside onCreate. So setShowBottom, setCancelable and
 * setCanceledOnTouchOutside must be set before the dialog is first created. setTitle, setMessage
 * and the view getters only work after that, because the TextView fields are null until then. The
 * isShowBottom flag controls three things together: window gravity, the pop animation and a bottom
 * margin on the content block.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jinyichen.healthday.R;
import com.valbelia.fundo.util.UIUtil;

public class MotionDialog extends Dialog {

    // 距离底部
    private boolean isShowBottom = false;

    public void setShowBottom(boolean showBottom) {
        isShowBottom = showBottom;
    }

    private LinearLayout llContent;

    private TextView tvTitle;

    private TextView tvMessage;

    private TextView tvLeft;

    private TextView tvRight;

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

    private Context mContext;

    /**
     * Theme id 0 lets Dialog pick the default dialog theme from the context.
     */
    public MotionDialog(Context context) {
        this(context, 0);
    }

    public MotionDialog(Context mContext, int themeResId) {
        super(mContext, themeResId);
        this.mContext = mContext;
    }

    /**
     * A String argument binds to this overload rather than setTitle(CharSequence), which is what
     * allows chaining. Each setter also forces its view VISIBLE, so giving text overrides any
     * visibility set in the layout.
     */
    public MotionDialog setTitle(String strTitle) {
        tvTitle.setText(strTitle);
        tvTitle.setVisibility(View.VISIBLE);
        return this;
    }

    @Override
    public void setTitle(int resId) {
        // Resolves the string resource and forwards it to setTitle(CharSequence), so resource
        // titles also land in tvTitle instead of the window title.
        setTitle(mContext.getText(resId));
    }

    @Override
    public void setTitle(CharSequence title) {
        tvTitle.setText(title);
        tvTitle.setVisibility(View.VISIBLE);
    }

    public MotionDialog setMessage(String strMessage) {
        tvMessage.setText(strMessage);
        tvMessage.setVisibility(View.VISIBLE);
        return this;
    }

    public MotionDialog setMessage(int resId) {
        tvMessage.setText(resId);
        tvMessage.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Shared by both buttons and told apart by view id. Dismissal is skipped when the context is
     * not an Activity or the Activity is already finishing, but the callback still runs in either
     * case. The dismiss attempt comes first, so the callback runs with the dialog already closing.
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


    public MotionDialog setMyDialogInterface(MyDialogInterface myDialogInterface) {
        this.mDialogInterface = myDialogInterface;
        return this;
    }

    MyDialogInterface mDialogInterface;
    /**
     * Mirror the values passed to the overridden setters so init can reapply them in onCreate.
     * With no calls, back cancels the dialog but a tap outside does not.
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
        setContentView(R.layout.ui3_dialog_motion);
        init();
        initView();
        initEvent();
    }

    private void init() {
        // Reapplies the stored cancel flags through the overrides, which write the same values
        // back into the fields before passing them to Dialog.
        setCanceledOnTouchOutside(canceledOnTouchOutside);
        setCancelable(cancelable);
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = mContext.getResources().getDisplayMetrics().heightPixels;
        // The dialog width is 85% of the screen width, truncated, so a 1080 px wide screen gives
        // 918 px. The height wraps the content.
        layoutParams.width = (int) (screenWidth * 0.85f);
        layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        // Bottom mode docks the window to the screen edge and adds the pop animation. Centred mode
        // sets no animation, so the theme's own applies.
        if (isShowBottom) {
            window.setGravity(Gravity.BOTTOM);
        } else {
            window.setGravity(Gravity.CENTER);
        }
        // A transparent window background in both modes, so nothing is drawn behind the layout's
        // own background.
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
        // The cast relies on ll_content sitting inside a LinearLayout in ui3_dialog_motion. In
        // bottom mode a 10 dp margin lifts the content off the screen edge; otherwise the margin
        // is reset to 0.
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
