/*
 * Shows a bottom popup with two wheels for picking body weight, one with the number and one with
 * the unit, in either kilograms or pounds. The constructor styles both wheels from theme
 * attributes, then calls initList to build the kilogram list, the tenth-of-a-pound list and the
 * lookup maps between them, and then resetView to load the saved unit and weight; resetView
 * indexes those lists, so the order matters. On confirm, onClick writes both the metric and the
 * imperial weight to the "USER" preferences and sends ON_WEIGHT_CHANGED to the handler. The static
 * helpers check the stored weight and convert between units without needing a popup instance.
 */
package com.valbelia.fundo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valbelia.bluetooth.utils.Log;
import com.google.android.gms.common.util.Strings;
import com.jinyichen.healthday.R;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.wx.wheelview.adapter.BaseWheelAdapter;
import com.wx.wheelview.widget.WheelView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class SelectWeightPopupWindow extends PopupWindow implements View.OnKeyListener, View.OnTouchListener, View.OnClickListener {
    /**
     * Message code sent to mHandler once a confirmed weight has been written in both units.
     */
    public static final int ON_WEIGHT_CHANGED = 1003;

    private static final String TAG = "SelectWeightPopupWindow";

    public static final int MAX_WEIGHT_KG = 150;

    public static final int MIN_WEIGHT_KG = 30;
    public static final int WEIGHT_KG_STEP = 1;
    public static final int DEFAULT_WEIGHT_KG = 60;
    public static final float DEFAULT_WEIGHT_LB = 132.3F;

    /**
     * Used by kg2lb; for example 60 kg times this is 132.277, which formats to "132.3" and so
     * matches DEFAULT_WEIGHT_LB.
     */
    public static final float KG_TO_LB = 2.2046225f;
    public static final float LB_TO_KG = 0.45359236f;

    public static final double MAX_WEIGHT_LB = 330.7;
    public static final double MIN_WEIGHT_LB = 60.1;

    public static final int WEIGHT_LB_STEP = 1;

    public static final String KG = "kg";
    public static final String LB = "lb";

    private View rootView;
    private Context mContext;
    private Handler mHandler = null;

    MyWheelView wvNumber;
    MyWheelView wvUnit;
    private boolean isMetric;

    /**
     * Wheel strings for every whole kilogram from "30" to "150"; filled by initList.
     */
    private List<String> kgDatas = new ArrayList<>();
    /**
     * Wheel strings stepping by 0.1 lb between the pound values of 30 kg and 150 kg, always with a
     * dot separator.
     */
    private List<String> lbDatas = new ArrayList<>();
    private List<String> kgUnitDatas = new ArrayList<>();
    private List<String> lbUnitDatas = new ArrayList<>();
    private HashMap<String, List<String>> weightDatas = new HashMap<>();

    /**
     * Maps each kilogram string to its one-decimal pound string; lbToKgMap goes the other way, and
     * many pound strings share one kilogram value after rounding.
     */
    private Map<String, String> kgToLbMap = new HashMap<>();
    private Map<String, String> lbToKgMap = new HashMap<>();
    private TreeMap<Integer, String> lbMap = new TreeMap<>();

    public SelectWeightPopupWindow(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;

        LayoutInflater inflater = LayoutInflater.from(context);
        rootView = inflater.inflate(R.layout.dialog_select_weight, null);
        rootView.findViewById(R.id.ll_btn_container).findViewById(R.id.btnConfirm).setOnClickListener(this);
        // 设置Layout
        setContentView(rootView);

        // 设置SelectPicPopupWindow弹出窗体的宽
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        // 设置SelectPicPopupWindow弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置SelectPicPopupWindow弹出窗体可点击
        this.setFocusable(true);

        // 初始化wheelview
        wvNumber = (MyWheelView) rootView.findViewById(R.id.main_wheelview);
        wvUnit = (MyWheelView) rootView.findViewById(R.id.sub_wheelview);


        wvNumber.setWheelAdapter(new StringWheelAdapter(mContext));
        wvNumber.setSkin(WheelView.Skin.Holo);
        WheelView.WheelViewStyle wheelViewStyle = new WheelView.WheelViewStyle();
        wheelViewStyle.selectedTextZoom = 1.2f;
        wheelViewStyle.textSize = 14;

        // The four attributes are read by index in this order, and each hard-coded colour is only
        // the fallback when the theme does not define that attribute.
        TypedArray array = context.obtainStyledAttributes(new int[]{
            R.attr.mine_userinfo_popup_window_body_bg_color,
            R.attr.mine_userinfo_popup_window_body_selected_color,
            R.attr.mine_userinfo_popup_window_body_unselected_color,
            R.attr.mine_userinfo_popup_window_body_selected_divider_color
        });

        wheelViewStyle.backgroundColor = array.getColor(0, Color.parseColor("#FFFFFF"));
        wheelViewStyle.selectedTextColor = array.getColor(1, Color.parseColor("#363636"));
        wheelViewStyle.textColor = array.getColor(2, Color.parseColor("#B6B5C6"));
        wheelViewStyle.holoBorderColor = array.getColor(3, Color.parseColor("#B6B5C6"));

        wvNumber.setStyle(wheelViewStyle);
        wvNumber.setLoop(false);

        // Recycled only after all four colours have been copied into the style, since the array
        // must not be read afterwards.
        array.recycle();

        wvUnit.setWheelAdapter(new StringWheelAdapter(mContext));
        wvUnit.setSkin(WheelView.Skin.Holo);
        // The unit wheel reuses the same style object, so both wheels always look alike.
        wvUnit.setStyle(wheelViewStyle);
        wvUnit.setLoop(false);

        // 设置SelectPicPopupWindow弹出窗体动画效果
        this.setAnimationStyle(R.style.info_popup_window_anim_style_fast);

        // The root view receives outside taps and the back key; it has to be focusable, including
        // in touch mode, to get key events.
        rootView.setOnTouchListener(this);
        rootView.setOnKeyListener(this);
        rootView.setFocusable(true);
        rootView.setFocusableInTouchMode(true);
        // 初始化
        initList();
        // 重置View
        resetView();
    }

    /**
     * Rebuilds the wheels from the current preferences, so it can be called again before
     * re-showing the popup; it relies on initList having filled the lists.
     */
    public void resetView() {

        // 设置是公制还是英制
        isMetric = !"NO".equals(SharedPreUtil.readPre(mContext, "USER", "METRIC"));
        // Any METRIC value other than "NO", including a missing one, selects kilograms.
        if (isMetric) {// 公制

            wvNumber.setWheelData(kgDatas);
            wvUnit.setWheelData(kgUnitDatas);

            String sWeightKG = SharedPreUtil.readPre(mContext, "USER", "WEIGHT");
            Log.d(TAG, "resetView: sWeightKG: " + sWeightKG);
            // If the stored weight is not in the list, the wheel falls back to "60", which is at
            // index 30 because the list starts at 30.
            wvNumber.setSelection(kgDatas.indexOf(sWeightKG) >= 0 ? kgDatas.indexOf(sWeightKG) : kgDatas.indexOf(String.valueOf(DEFAULT_WEIGHT_KG)));
            wvNumber.setVisibility(View.VISIBLE);
        } else {

            wvNumber.setWheelData(lbDatas);
            wvUnit.setWheelData(lbUnitDatas);

            // The imperial weight is stored as a float, and 132.3 is used when none is saved.
            float weightLB = SharedPreUtil.getParam(mContext, "USER", "WEIGHT_IMPERIAL", DEFAULT_WEIGHT_LB);

            Log.d(TAG, "resetView: weightLB: " + weightLB);
            // Formatted with one decimal and Locale.ENGLISH so the text matches the list strings,
            // for example 132.3f becomes "132.3".
            wvNumber.setSelection(lbDatas.indexOf(String.format(Locale.ENGLISH, "%.1f", weightLB)));
            wvNumber.setVisibility(View.VISIBLE);
        }

    }

    /**
     * 设置默认体重
     */
    private static void setDefaultWeight() {
        // Writes both units together so the metric and imperial preferences stay consistent, 60 kg
        // and 132.3 lb.
        SharedPreUtil.savePre(BTNotificationApplication.getInstance(), "USER", "WEIGHT", String.valueOf(DEFAULT_WEIGHT_KG));
        SharedPreUtil.setParam(BTNotificationApplication.getInstance(), "USER", "WEIGHT_IMPERIAL", DEFAULT_WEIGHT_LB);
    }

    /**
     * @return true: 体重异常
     */
    private static boolean checkWeight() {
        // A missing imperial value reads as 0, which counts as invalid just like an empty or
        // whitespace-only kilogram string.
        String weight = SharedPreUtil.readPre(BTNotificationApplication.getInstance(), "USER", "WEIGHT");
        float weightImperial = SharedPreUtil.getParam(BTNotificationApplication.getInstance(), "USER", "WEIGHT_IMPERIAL", 0F);
        return Strings.isEmptyOrWhitespace(weight) || weightImperial == 0;
    }

    /***
     * 检查体重是否正常，不正常置默认
     */
    public static void checkAndSetDefaultWeight() {
        // The defaults are written only when either stored value is invalid, so a valid saved
        // weight is left as it is.
        if(checkWeight()){
            setDefaultWeight();
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        // Back closes the popup while it is showing and consumes the key; other keys pass through.
        if (keyCode == KeyEvent.KEYCODE_BACK
            && this.isShowing()) {
            this.dismiss();
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            // Both the picker top and the touch y are in the root view's coordinates, so a release
            // above the picker counts as a tap outside it.
            int top = rootView.findViewById(R.id.ll_weight_picker).getTop();
            int y = (int)event.getY();
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (y < top){
                    dismiss();
                }
            }

        } catch (Throwable err) {
        }
        // Returns true for every event, so touches never reach views behind the popup.
        return true;
    }

    /**
     * 英制转换成公制，换算正确的公制
     */
    private int getKgByLb(String value) {
        // Rounds the pound value to kilograms, then clamps the result to 30..150 so it always
        // exists in kgDatas; for example "330.7" gives 150 and "66.1" gives 30.
        int lb = lb2kg(value);
        if (lb > MAX_WEIGHT_KG) {
            lb = MAX_WEIGHT_KG;
        } else if (lb < MIN_WEIGHT_KG) {
            lb = MIN_WEIGHT_KG;
        }
        return lb;
    }

    @Override
    public void onClick(View view) {

        // Only the confirm button saves, but every click reaches dismiss at the end.
        if (view.getId() == R.id.btnConfirm) {
            if (wvNumber != null && wvUnit != null && mHandler != null) {

                try {
                    if (isMetric) {// 公制
                        String kg = wvNumber.getSelectionItem().toString();
                        // A kilogram value with no mapped pound string falls back to
                        // DEFAULT_WEIGHT_LB before parsing.
                        String lb = kgToLbMap.get(kg);
                        if (TextUtils.isEmpty(lb)) {
                            lb = String.valueOf(DEFAULT_WEIGHT_LB);
                        }
                        SharedPreUtil.savePre(mContext, "USER", "WEIGHT", kg);
                        SharedPreUtil.setParam(mContext, "USER", "WEIGHT_IMPERIAL", Float.parseFloat(lb));

                        Log.d(TAG, "saveWeight: " + kg + " --- " + lb);
                    } else {
                        String lb = wvNumber.getSelectionItem().toString();
                        // The reverse lookup gives a rounded kilogram value, for example "100.0"
                        // maps to "45".
                        String kg = lbToKgMap.get(lb);
                        if (TextUtils.isEmpty(kg)) {
                            kg = String.valueOf(DEFAULT_WEIGHT_KG);
                        }
                        SharedPreUtil.savePre(mContext, "USER", "WEIGHT", kg);
                        SharedPreUtil.setParam(mContext, "USER", "WEIGHT_IMPERIAL", Float.parseFloat(lb));

                        Log.d(TAG, "saveWeight: " + kg + " --- " + lb);
                    }
                    // Sent only after both preferences are written; if an exception is thrown, the
                    // message is skipped but the popup still closes.
                    mHandler.sendEmptyMessage(ON_WEIGHT_CHANGED);
                } catch (Exception e) {
                    Log.e(TAG, "save Weight error");
                    e.printStackTrace();
                }
            }
        }
        dismiss();
    }

    public void setHandler(Handler handler) {
        this.mHandler = handler;
    }

    /**
     * 初始化datas
     */
    public void initList() {
        // 公制
        try {
            // Clears the lists so that calling this again does not duplicate entries; the maps are
            // simply overwritten by key.
            kgDatas.clear();
            // 英制
            int lbUpper = 0, lbLower = 0;
            for (int i = MIN_WEIGHT_KG; i <= MAX_WEIGHT_KG; ++i) {
                String kgValue = String.valueOf(i);
                kgDatas.add(kgValue);

                // For example, 30 kg times 2.2046225 is 66.138675, which formats to "66.1".
                String lbValue = String.format(Locale.ENGLISH, "%.1f", kg2lb(kgValue));
                kgToLbMap.put(kgValue, lbValue);

                // Stores the pound value as an integer count of tenths, so the loop below can step
                // through tenths with an int.
                int lbInt = (int) (Float.parseFloat(lbValue) * 10);
                lbMap.put(lbInt, lbValue);
                if (i == MIN_WEIGHT_KG) {
                    lbLower = lbInt;
                } else if (i == MAX_WEIGHT_KG) {
                    lbUpper = lbInt;
                }
            }

            lbDatas.clear();

            // Walks every tenth of a pound between the two ends, so the pound wheel has far more
            // entries than the 121 kilogram entries.
            for (int i = lbLower; i <= lbUpper; ++i) {
                String lbValue = String.format(Locale.ENGLISH, "%.1f", (i / 10.0));
                int kgValue = getKgByLb(lbValue);
                lbDatas.add(lbValue);
                lbToKgMap.put(lbValue, String.valueOf(kgValue));
            }
            weightDatas.put(KG, kgDatas);

            kgUnitDatas.clear();
            kgUnitDatas.add(KG);
            weightDatas.put(LB, lbDatas);
            lbUnitDatas.clear();
            lbUnitDatas.add(LB);
        } catch (Exception e) {
            Log.w(TAG, "initList error", e);
        }
    }

    /**
     * 公制转英制
     */

    public static float kg2lb(Object o) {
        int valueKg;
        try {
            // Accepts only integer text; a value such as "60.5" or null fails and returns
            // DEFAULT_WEIGHT_LB.
            valueKg = Integer.valueOf(o.toString());
        } catch (Exception e) {
            return DEFAULT_WEIGHT_LB;
        }
        return valueKg * KG_TO_LB;
    }

    /**
     * 英制转公制
     */
    public static int lb2kg(Object o) {
        try {
            // Rounds to the nearest kilogram, for example "132.3" gives 60.01 and so 60;
            // unparsable input gives DEFAULT_WEIGHT_KG.
            return Math.round(Float.valueOf(o.toString()) * LB_TO_KG);
        } catch (Exception e) {
            return DEFAULT_WEIGHT_KG;
        }
    }

    /**
     * Renders each wheel string into the item layout for both wheels.
     */
    public static class StringWheelAdapter extends BaseWheelAdapter<String> {
        private Context mContext;

        public StringWheelAdapter(Context mContext) {
            this.mContext = mContext;
        }

        @Override
        protected View bindView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Inflates a row only when there is no view to reuse; a reused row gets its TextView
            // back from the tag instead of calling findViewById again.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.dialog_datepicker_item, null);

                holder.textView = (TextView) convertView
                    .findViewById(R.id.item_name);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // mList holds the strings passed to setWheelData on the wheel.
            holder.textView.setText(mList.get(position));

            return convertView;
        }

        public static class ViewHolder {
            TextView textView;
        }
    }

}
