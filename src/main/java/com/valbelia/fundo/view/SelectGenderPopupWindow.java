/*
 * Bottom popup with a wheel holding two gender labels: index 0 is the my_man string and index 1 is
 * my_woman. The wheel starts from the index stored as text under USER/SEX, and each wheel
 * selection updates mGender. The confirm button writes mGender back under the same key, posts an
 * ON_GENDER_CHANGED message carrying the index to the caller's Handler, and closes the popup. The
 * back key or a tap above the selector panel closes it without saving.
 */
package com.valbelia.fundo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import com.valbelia.bluetooth.utils.Log;
import com.jinyichen.healthday.R;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.wx.wheelview.widget.WheelView;

import java.util.ArrayList;
import java.util.List;

public class SelectGenderPopupWindow extends PopupWindow implements View.OnKeyListener, View.OnTouchListener, View.OnClickListener {
    /**
     * Used as Message.what for the confirm result; the message's obj holds the chosen index as an
     * Integer.
     */
    public static final int ON_GENDER_CHANGED = 1000;
    private static final String TAG = "SelectGenderPopupWindow";
    MyWheelView wvNumber;
    private Handler mHandler = null;
    private View rootView;
    private Context mContext;
    private RadioButton rbMale;
    private RadioButton rbFemale;
    /**
     * Index of the wheel selection. It starts at 0 and changes only through the wheel's selection
     * listener.
     */
    private int mGender;
    private final List<String> genderList;

    public SelectGenderPopupWindow(Context context, Handler handler) {
        super();
        mContext = context;
        mHandler = handler;
        rootView = LayoutInflater.from(context).inflate(R.layout.dialog_select_gender, null);
        View buttonLayout = rootView.findViewById(R.id.ll_btn_container);
        View btnConfirm = buttonLayout.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(this);
        setContentView(rootView);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // The focusable window, together with the focusable root set up below, lets the root
        // receive the back key in onKey.
        setFocusable(true);
        wvNumber = (MyWheelView) rootView.findViewById(R.id.main_wheelview);
        wvNumber.setWheelAdapter(new SelectHeightPopupWindow.StringWheelAdapter(mContext));
        wvNumber.setSkin(WheelView.Skin.Holo);
        genderList = new ArrayList<String>();
        genderList.add(mContext.getResources().getString(R.string.my_man));
        genderList.add(mContext.getResources().getString(R.string.my_woman));
        wvNumber.setOnWheelItemSelectedListener((index, item) -> {
            if (genderList != null) {
                mGender = index;
            }
        });
        wvNumber.setWheelData(genderList);
        WheelView.WheelViewStyle style = new WheelView.WheelViewStyle();
        style.textSize = 14;
        style.selectedTextZoom = 1.3f;
        // Wheel colors come from four theme attributes, read by position 0 to 3 in this array.
        // Each getColor falls back to a fixed color when the theme lacks the attribute, and the
        // array is recycled once all four are read.
        TypedArray array = context.obtainStyledAttributes(new int[]{R.attr.mine_userinfo_popup_window_body_bg_color, R.attr.mine_userinfo_popup_window_body_selected_color, R.attr.mine_userinfo_popup_window_body_unselected_color, R.attr.mine_userinfo_popup_window_body_selected_divider_color});
        style.backgroundColor = array.getColor(0, Color.parseColor("#FFFFFF"));
        style.selectedTextColor = array.getColor(1, Color.parseColor("#363636"));
        style.textColor = array.getColor(2, Color.parseColor("#B6B5C6"));
        style.holoBorderColor = array.getColor(3, Color.parseColor("#B6B5C6"));

        wvNumber.setStyle(style);
        array.recycle();
        setAnimationStyle(R.style.info_popup_window_anim_style_fast);

        rootView.setOnTouchListener(this);
        rootView.setOnKeyListener(this);
        rootView.setFocusable(true);
        rootView.setFocusableInTouchMode(true);

        // Runs last, after the wheel has its data, so setSelection has items to select.
        resetView();
    }

    public void resetView() {
        String sGender = SharedPreUtil.readPre(mContext, "USER", "SEX");
        Log.d(TAG, "resetView: sGender: " + sGender);
        // A missing or non-numeric stored value makes parseInt throw. The catch then selects 0 and
        // stores "0", but only when the wheel is not already on 0.
        try {
            int pos = Integer.parseInt(sGender);

            wvNumber.setSelection(pos);
        } catch (Exception e) {
            e.printStackTrace();
            if (wvNumber.getSelection() != 0) {
                wvNumber.setVisibility(View.VISIBLE);
                wvNumber.setSelection(0);
                SharedPreUtil.savePre(mContext, "USER", "SEX", "0");
            }
        }
    }

    @Override
    public boolean onKey(View view, int i, KeyEvent keyEvent) {
        if (i == KeyEvent.KEYCODE_BACK) {
            if (isShowing()) {
                dismiss();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        try {
            // On finger-up, a touch above the top of the selector panel, in the empty part of the
            // root, closes the popup. Any failure while measuring is ignored.
            int height = rootView.findViewById(R.id.ll_gender_selector).getTop();
            int y = (int) motionEvent.getY();
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                if (y < height) {
                    dismiss();
                }
            }
        } catch (Throwable e) {

        }
        // Returns true so the root consumes every touch that reaches this listener.
        return true;
    }

    @Override
    public void onClick(View view) {
        // Saved as text so that resetView can parse it back the next time the popup opens.
        SharedPreUtil.savePre(mContext, "USER", "SEX", mGender + "");
        if (mHandler != null) {
            Message m = Message.obtain();
            m.what = ON_GENDER_CHANGED;
            m.obj = mGender;
            mHandler.sendMessage(m);
        }
        dismiss();
    }
}
