/*
 * Lets the user pick a daily step goal from a wheel of values between 4000 and 20000 in steps of
 * 500, stored as an int under goalstepfiles/setgoalstepcount. The constructor fills the list with
 * initList, hands it to the wheel, styles the wheel and calls resetView. resetView selects the
 * stored goal, or resets it to the default when it is not a row. onClick saves the chosen value
 * and, when a handler is set, posts ON_STEP_GOAL_CHANGED to it.
 */
package com.valbelia.fundo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valbelia.bluetooth.utils.Log;
import com.jinyichen.healthday.R;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.wx.wheelview.adapter.BaseWheelAdapter;
import com.wx.wheelview.widget.WheelView;

import java.util.ArrayList;
import java.util.List;

public class SelectStepGoalPopupWindow extends PopupWindow implements View.OnKeyListener, View.OnTouchListener, View.OnClickListener {

    private static final String TAG = "SelectStepGoalPopupWind";

    MyWheelView wvNumber;
    /**
     * These constants give (20000 − 4000) / 500 + 1 = 33 rows.
     */
    public static final int STEP_GOAL_STEP = 500;
    public static final int MAX_STEP_GOAL = 20000;
    public static final int MIN_STEP_GOAL = 4000;
    public static final int DEFAULT_STEP_GOAL = 5000;

    private Context mContext;
    private View rootView;
    private Handler mHandler = null;
    /**
     * Message what-code posted to the handler after the goal is confirmed.
     */
    public static final int ON_STEP_GOAL_CHANGED = 1004;

    private List<String> stepDatas = new ArrayList<>();

    public SelectStepGoalPopupWindow(Context context, Handler handler){
        super();
        this.mContext = context;
        this.mHandler = handler;

        rootView = LayoutInflater.from(context).inflate(R.layout.dialog_select_step_goal, null);
        rootView.findViewById(R.id.ll_btn_container).findViewById(R.id.btnConfirm).setOnClickListener(this);
        this.setContentView(rootView);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);

        // Called before the wheel is set up, so setWheelData receives the already filled list.
        initList();

        wvNumber = (MyWheelView)rootView.findViewById(R.id.main_wheelview);

        wvNumber.setWheelAdapter(new StringWheelAdapter(mContext));
        wvNumber.setSkin(WheelView.Skin.Holo);
        wvNumber.setWheelData(stepDatas);
        WheelView.WheelViewStyle style = new WheelView.WheelViewStyle();
        style.textSize = 14;
        style.selectedTextZoom = 1.2f;
        // Theme attributes supply the colours, with fixed fallbacks, and the array is recycled
        // only after all four reads.
        TypedArray ta = context.obtainStyledAttributes(new int[]{
                R.attr.mine_userinfo_popup_window_body_bg_color,
                R.attr.mine_userinfo_popup_window_body_selected_color,
                R.attr.mine_userinfo_popup_window_body_unselected_color,
                R.attr.mine_userinfo_popup_window_body_selected_divider_color});
        style.backgroundColor = ta.getColor(0, Color.parseColor("#FFFFFF"));
        style.selectedTextColor = ta.getColor(1, Color.parseColor("#363636"));
        style.textColor = ta.getColor(2, Color.parseColor("#B6B5C6"));
        style.holoBorderColor = ta.getColor(3, Color.parseColor("#B6B5C6"));
        wvNumber.setStyle(style);
        ta.recycle();

        this.setAnimationStyle(R.style.info_popup_window_anim_style_fast);
        rootView.setOnTouchListener(this);
        rootView.setOnKeyListener(this);
        rootView.setFocusable(true);
        rootView.setFocusableInTouchMode(true);

        resetView();
    }

    public void resetView(){
        int stepGoal = SharedPreUtil.getParam(mContext, "goalstepfiles", "setgoalstepcount", DEFAULT_STEP_GOAL);
        Log.d(TAG, "resetView: stepGoal: " + stepGoal);
        // Rows are matched as text, so a goal that is off the grid, such as 4250, gives −1.
        int  indexOf = stepDatas.indexOf(String.valueOf(stepGoal));
        if(indexOf < 0){
            // Writes the default back so the stored preference matches what the wheel shows;
            // "5000" sits at index (5000 − 4000) / 500 = 2.
            SharedPreUtil.setParam(mContext, "goalstepfiles", "setgoalstepcount", DEFAULT_STEP_GOAL);
            indexOf = stepDatas.indexOf(String.valueOf(DEFAULT_STEP_GOAL));
        }
        // Final guard so setSelection never gets a negative index, even if the constants change
        // and 5000 leaves the list.
        if(indexOf < 0){
            indexOf = 0;
        }
        wvNumber.resetDataFromTop(stepDatas);
        wvNumber.setSelection(indexOf);
        wvNumber.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isShowing()) {
                this.dismiss();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            // A release whose y lies above the picker's top closes the window; returning true
            // consumes every touch on the root view, and any exception is swallowed.
            int inputTop = rootView.findViewById(R.id.ll_step_goal_picker).getTop();

            int y = (int) event.getY();
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (y < inputTop) {
                    this.dismiss();
                }
            }
        } catch (Throwable e) {
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btnConfirm) {
            if (wvNumber != null && mHandler != null) {
                try {
                    String txtNumber = wvNumber.getSelectionItem().toString();
                    // If reading or parsing the selection throws, the catch stores
                    // DEFAULT_STEP_GOAL instead.
                    SharedPreUtil.setParam(mContext, "goalstepfiles", "setgoalstepcount",
                            Integer.parseInt(txtNumber));

                } catch (Exception e) {
                    SharedPreUtil.setParam(mContext, "goalstepfiles", "setgoalstepcount",
                            SelectStepGoalPopupWindow.DEFAULT_STEP_GOAL);
                } finally {
                    // In finally, the change message is posted whether the chosen value or the
                    // default was saved.
                    mHandler.sendEmptyMessage(ON_STEP_GOAL_CHANGED);
                }
            }
        }

        // The window closes after any click, not only after Confirm.
        this.dismiss();
    }

    public void setHandler(Handler handler)
    {
        mHandler = handler;
    }

    public void initList() {
        for (int i = MIN_STEP_GOAL; i <= MAX_STEP_GOAL; i += STEP_GOAL_STEP) {
            String stepTxt = String.valueOf(i);
            stepDatas.add(stepTxt);
        }
    }

    /**
     * Reuses row views through a ViewHolder tag, so the item layout is inflated and searched only
     * when a row view is first created.
     */
    public static class StringWheelAdapter extends BaseWheelAdapter<String> {
        private Context mContext;

        public StringWheelAdapter(Context context) {
            this.mContext = context;
        }

        @Override
        protected View bindView(int position, View convertView, ViewGroup parent) {
            View view;
            StringWheelAdapter.ViewHolder holder;
            if (convertView == null) {
                holder = new StringWheelAdapter.ViewHolder();
                view = LayoutInflater.from(mContext).inflate(R.layout.dialog_datepicker_item, null);
                holder.textView = (TextView) view.findViewById(R.id.item_name);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (StringWheelAdapter.ViewHolder) view.getTag();
            }

            holder.textView.setText(mList.get(position));

            return view;
        }

        public static class ViewHolder {
            TextView textView;
        }
    }
}
