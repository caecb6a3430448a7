/*
 * Stand-in for PickerView's BasePickerView (com.bigkoo.pickerview; no registry serves the library):
 * the picker's frame, laid over its decor view: the custom layout (or a bar with cancel and submit
 * buttons) above a row of wheels, with a shade around it that cancels when tapped.
 */
package com.bigkoo.pickerview.view;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bigkoo.pickerview.configure.PickerOptions;
import com.contrarywind.view.WheelView;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePickerView {
    protected final PickerOptions mPickerOptions;
    /** Covers the decor view; a tap on it outside the content cancels the picker. */
    private final FrameLayout rootView;
    protected final LinearLayout contentContainer;
    /** The custom layout, or the bar with the cancel and submit buttons. */
    protected final View topView;
    /** The button that returned the data, handed to the listener. */
    protected View clickView;
    private boolean keyBackCancelable = true;

    public BasePickerView(PickerOptions options) {
        mPickerOptions = options;
        Context context = options.context;
        if (options.decorView == null) {
            options.decorView = ((Activity) context).findViewById(android.R.id.content);
        }
        rootView = new FrameLayout(context);
        rootView.setBackgroundColor(options.outSideColor);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPickerOptions.outSideCancelable) {
                    cancel();
                }
            }
        });
        rootView.setFocusableInTouchMode(true);
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && keyBackCancelable && isShowing()) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        cancel();
                    }
                    return true;
                }
                return false;
            }
        });
        contentContainer = new LinearLayout(context);
        contentContainer.setOrientation(LinearLayout.VERTICAL);
        contentContainer.setBackgroundColor(options.bgColor);
        contentContainer.setClickable(true);
        rootView.addView(contentContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        if (options.layoutRes != 0) {
            topView = LayoutInflater.from(context).inflate(options.layoutRes, contentContainer, false);
        } else {
            topView = createButtonBar(context);
        }
        contentContainer.addView(topView);
    }

    /** Calls the screen's hook on the custom layout; done once the wheels are set up. */
    protected void callCustomLayout() {
        if (mPickerOptions.customListener != null) {
            mPickerOptions.customListener.customLayout(topView);
        }
    }

    private View createButtonBar(Context context) {
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        Button submit = new Button(context);
        submit.setText(android.R.string.ok);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickView = v;
                returnData();
                dismiss();
            }
        });
        if (mPickerOptions.cancelColor != 0) {
            cancel.setTextColor(mPickerOptions.cancelColor);
        }
        if (mPickerOptions.submitColor != 0) {
            submit.setTextColor(mPickerOptions.submitColor);
        }
        bar.addView(cancel);
        bar.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1f));
        bar.addView(submit);
        return bar;
    }

    /**
     * The wheels of the custom layout, in layout order; without any, a row of count wheels is added
     * under it. Wheels beyond count are hidden.
     */
    protected List<WheelView> takeWheels(int count) {
        List<WheelView> wheels = new ArrayList<>();
        collectWheels(topView, wheels);
        if (wheels.isEmpty()) {
            LinearLayout row = new LinearLayout(mPickerOptions.context);
            for (int i = 0; i < count; i++) {
                WheelView wheel = new WheelView(mPickerOptions.context);
                row.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                wheels.add(wheel);
            }
            contentContainer.addView(row);
        }
        for (int i = 0; i < wheels.size(); i++) {
            WheelView wheel = wheels.get(i);
            wheel.setVisibility(i < count ? View.VISIBLE : View.GONE);
            // Before Android Q the centre text colour and the text size are not applied, because
            // NumberPicker only has these setters from API 29. PickerView's own wheels draw them
            // on every version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && mPickerOptions.textColorCenter != 0) {
                wheel.setTextColor(mPickerOptions.textColorCenter);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && mPickerOptions.textSizeContent != 0) {
                wheel.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                        mPickerOptions.textSizeContent, mPickerOptions.context.getResources().getDisplayMetrics()));
            }
        }
        return wheels;
    }

    private static void collectWheels(View view, List<WheelView> wheels) {
        if (view instanceof WheelView) {
            wheels.add((WheelView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectWheels(group.getChildAt(i), wheels);
            }
        }
    }

    /** Hands the wheels' values to the picker's listener. */
    public abstract void returnData();

    public void show() {
        if (!isShowing()) {
            mPickerOptions.decorView.addView(rootView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            rootView.requestFocus();
        }
    }

    /** Shown at once either way: the stand-in has no entry animation. */
    public void show(boolean withAnim) {
        show();
    }

    /**
     * The picker is removed at once. PickerView's own dismiss first plays an exit animation.
     */
    public void dismiss() {
        mPickerOptions.decorView.removeView(rootView);
    }

    public boolean isShowing() {
        return rootView.getParent() != null;
    }

    public void setKeyBackCancelable(boolean isCancelable) {
        keyBackCancelable = isCancelable;
    }

    public ViewGroup getDialogContainerLayout() {
        return contentContainer;
    }

    /** Closing without a choice: by the cancel button, a tap outside or the back key. */
    private void cancel() {
        if (mPickerOptions.cancelListener != null) {
            mPickerOptions.cancelListener.onClick(rootView);
        }
        dismiss();
    }
}
