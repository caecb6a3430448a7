/*
 * Keeps one overlay window for the whole app in a lazily created singleton. init must run first,
 * since it supplies the context, WindowManager and layout parameters that showFloatingWindow uses.
 * showFloatingWindow adds a view only while none is showing, and on API 23 and up only if overlay
 * permission is granted; otherwise it does nothing. When drag is enabled through isCanDrag before
 * showing, a touch listener moves the window by rewriting the shared layout params, and
 * dismissWindow removes the view.
 */
package com.valbelia.fundo.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.valbelia.bluetooth.utils.Log;

/**
 * @描述: 管理所有的悬浮窗
 */
public class FloatWindowManager {
    private static final String TAG = FloatWindowManager.class.getSimpleName();

    private Context mContext = null;
    private WindowManager mWindowManager = null;
    private WindowManager.LayoutParams mLayoutParams = null;

    //window是否可拖动
    private boolean mIsCanDrag = false;
    //标识view是否被添加到window中
    private boolean mIsWindowShowing = false;

    private View mShowView = null;

    /**
     * The nested holder is initialised on the first getInstance call, so the JVM builds the
     * instance lazily and once.
     */
    private static class FloatWindowManagerHolder {
        private static final FloatWindowManager manager = new FloatWindowManager();
    }

    public static FloatWindowManager getInstance() {
        return FloatWindowManagerHolder.manager;
    }

    /**
     * Only affects windows shown after this call, because the listener is attached inside
     * showFloatingWindow.
     */
    public FloatWindowManager isCanDrag(boolean canDrag) {
        mIsCanDrag = canDrag;

        return this;
    }

    public void init(Context context) {
        // The application context keeps the manager from holding on to an Activity after it ends.
        mContext = context.getApplicationContext();
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        mLayoutParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= 26) {
            //在Android 8.0及以上版本
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }

        mLayoutParams.format = PixelFormat.RGBA_8888;
        // The x and y set in showFloatingWindow are offsets from this top-centre anchor.
        mLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        //不获取焦点  不设置为模态窗口
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        mLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    public View getShowView() {
        return mShowView;
    }

    public boolean isWindowShowing() {
        return mIsWindowShowing;
    }

    public FloatWindowManager showFloatingWindow(int layoutId, int x, int y) {
        // Inflated without a parent, so the layout's root layout params are not applied.
        return showFloatingWindow(LayoutInflater.from(mContext).inflate(layoutId, null), x, y);
    }

    /**
     * @param view 需要显示的view
     * @param x    x轴偏移量
     * @param y    y轴偏移量
     */
    public FloatWindowManager showFloatingWindow(View view, int x, int y) {
        // A second call while a window is showing is ignored, keeping the first view and position.
        if (!mIsWindowShowing) {
            mLayoutParams.x = x;
            mLayoutParams.y = y;
            if (Build.VERSION.SDK_INT >= 23) {
                //需要悬浮窗权限
                if (Settings.canDrawOverlays(mContext)) {
                    mIsWindowShowing = true;
                    mShowView = view;
                    mWindowManager.addView(view, mLayoutParams);
                    if (mIsCanDrag) {
                        view.setOnTouchListener(new FloatingOnTouchListener());
                    }
                }
            } else {
                mIsWindowShowing = true;
                mShowView = view;
                mWindowManager.addView(view, mLayoutParams);
                if (mIsCanDrag) {
                    view.setOnTouchListener(new FloatingOnTouchListener());
                }
            }
        }
        return this;
    }

    public void dismissWindow() {
        if (!mIsWindowShowing) {
            Log.e(TAG, "window can not be dismiss cause it has not been added");
            return;
        }

        // The flag is cleared before removal; mShowView is kept, so getShowView still returns the
        // removed view.
        mIsWindowShowing = false;
        if (mWindowManager != null && mShowView != null) {
            mWindowManager.removeViewImmediate(mShowView);
        }
    }

    /**
     * Tracks the last raw screen point and adds each move's delta to the window position: down at
     * (100, 200) then a move to (110, 195) shifts the window by +10 and −5.
     */
    private class FloatingOnTouchListener implements View.OnTouchListener {
        private int x;
        private int y;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    //手指刚接触屏幕
                    x = (int) event.getRawX();
                    y = (int) event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    //手指在屏幕上滑动
                    int nowX = (int) event.getRawX();
                    int nowY = (int) event.getRawY();
                    int movedX = nowX - x;
                    int movedY = nowY - y;
                    x = nowX;
                    y = nowY;
                    mLayoutParams.x = mLayoutParams.x + movedX;
                    mLayoutParams.y = mLayoutParams.y + movedY;
                    //更新悬浮控件位置
                    mWindowManager.updateViewLayout(v, mLayoutParams);
                    break;
                default:
                    break;
            }
            // Returning false lets the view's own touch handling run as well.
            return false;
        }
    }
}
