/*
 * Lets the user pick a body height on a wheel, in whole centimetres or in feet with one decimal,
 * and saves both forms to the USER preferences. The constructor inflates the layout and styles
 * both wheels. It then calls initList to build the cm rows, the ft rows and the maps between them,
 * and then resetView, which needs those lists to place the selection. resetView chooses the unit
 * from the stored METRIC flag, and isMetric then steers onClick, which stores the chosen height
 * and its converted value and posts ON_HEIGHT_CHANGED to the handler. Static helpers convert
 * between units and write default heights when none are stored.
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

public class SelectHeightPopupWindow extends PopupWindow implements View.OnKeyListener, View.OnTouchListener, View.OnClickListener {

    private static final String TAG = "SelectHeightPopupWindow";
    /**
     * wvNumber shows the height values, while wvUnit only shows a single-entry list holding the
     * unit label.
     */
    MyWheelView wvNumber;
    MyWheelView wvUnit;
    public static final int HEIGHT_CM_STEP = 1;
    public static final int HEIGHT_FT_STEP = 1;
    public static final int MAX_HEIGHT_CM = 280;
    public static final int MIN_HEIGHT_CM = 60;
    public static final int DEFAULT_HEIGHT_CM = 160;
    /**
     * A worked round trip: 170 cm × 0.0328084 ≈ 5.577 ft, shown as "5.6"; 5.6 ft × 30.48 =
     * 170.688, rounded to 171 cm, so switching units can shift the stored height by a centimetre.
     */
    public static final float CM_TO_FT = 0.0328084f;
    public static final float FT_TO_CM = 30.48f;
    public static final double MAX_HEIGHT_FT = 9.2;
    public static final double MIN_HEIGHT_FT = 2;
    public static final float DEFAULT_HEIGHT_FT = 5.2f;
    public static final String CM = "cm";
    public static final String FT = "ft";

    private Context mContext;
    private View rootView;
    private Handler mHandler = null;
    public static final int ON_HEIGHT_CHANGED = 1002;
    /**
     * Set by resetView; onClick reads it to know which list the wheel shows and which map converts
     * the chosen text.
     */
    public boolean isMetric;

    private List<String> cmDatas = new ArrayList<>();
    private List<String> ftDatas = new ArrayList<>();
    private List<String> cmUnitDatas = new ArrayList<>();
    private List<String> ftUnitDatas = new ArrayList<>();

    private HashMap<String, List<String>> heightDatas =  new HashMap<String, List<String>>();

    /**
     * cmToFtMap maps cm strings "60".."280" to one-decimal ft strings, and ftToCmMap maps each ft
     * row back to a clamped cm string; initList fills both and onClick reads them.
     */
    private Map<String,String> cmToFtMap = new HashMap<>();
    private Map<String,String> ftToCmMap = new HashMap<>();
    private TreeMap<Integer,String> ftMap = new TreeMap<>();

    public SelectHeightPopupWindow(Context context, Handler handler){
        super();
        this.mContext = context;
        this.mHandler = handler;

        rootView = LayoutInflater.from(context).inflate(R.layout.dialog_select_height, null);
        rootView.findViewById(R.id.ll_btn_container).findViewById(R.id.btnConfirm).setOnClickListener(this);
        this.setContentView(rootView);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);

        wvNumber = (MyWheelView)rootView.findViewById(R.id.main_wheelview);
        wvUnit = (MyWheelView)rootView.findViewById(R.id.sub_wheelview);

        wvNumber.setWheelAdapter(new StringWheelAdapter(mContext));
        wvNumber.setSkin(WheelView.Skin.Holo);
        WheelView.WheelViewStyle style = new WheelView.WheelViewStyle();
        style.selectedTextZoom = 1.2f;
        style.textSize = 14;
        // Theme attributes give the wheel colours, with fixed fallbacks; the same style object is
        // shared by both wheels, and the array is recycled only after all four reads.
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
        wvNumber.setLoop(false);
        ta.recycle();

        wvUnit.setWheelAdapter(new StringWheelAdapter(mContext));
        wvUnit.setSkin(WheelView.Skin.Holo);
        wvUnit.setStyle(style);
        wvUnit.setLoop(false);

        this.setAnimationStyle(R.style.info_popup_window_anim_style_fast);
        rootView.setOnTouchListener(this);
        rootView.setOnKeyListener(this);
        rootView.setFocusable(true);
        rootView.setFocusableInTouchMode(true);

        // initList must run before resetView, because resetView looks up indices in the lists it
        // builds.
        initList();

        resetView();
    }

    public void resetView(){
        // Any stored value other than exactly "NO", including a missing one, selects metric.
        isMetric = !"NO".equals(SharedPreUtil.readPre(mContext, "USER", "METRIC"));
        if(isMetric) {
            wvNumber.setWheelData(cmDatas);
            wvUnit.setWheelData(cmUnitDatas);
            String sHeightCM = SharedPreUtil.readPre(mContext, "USER", "HEIGHT");
            Log.d(TAG, "resetView: sHeightCM: " + sHeightCM);
            // A stored cm string that is not a row (empty, or "300") falls back to the index of
            // 160, which is 100 because rows start at 60 in steps of 1.
            int index = cmDatas.indexOf(sHeightCM) >= 0? cmDatas.indexOf(sHeightCM) : cmDatas.indexOf(String.valueOf(DEFAULT_HEIGHT_CM));
            wvNumber.setSelection(index);
            wvNumber.setVisibility(View.VISIBLE);
        }else{
            wvNumber.setWheelData(ftDatas);
            wvUnit.setWheelData(ftUnitDatas);
            double height = SharedPreUtil.getParam(mContext, "USER", "HEIGHT_IMPERIAL", DEFAULT_HEIGHT_FT).floatValue();
            Log.d(TAG, "resetView:  heightFT: " + height);
            // ftDatas entries are formatted with Locale.ENGLISH
            int index = ftDatas.indexOf(String.format(Locale.ENGLISH, "%.1f",height));
            wvNumber.setSelection(index);
            wvNumber.setVisibility(View.VISIBLE);
        }
    }

    private static void setDefaultHeight() {
        SharedPreUtil.savePre(BTNotificationApplication.getInstance(), "USER",
                "HEIGHT", String.valueOf(DEFAULT_HEIGHT_CM));
        SharedPreUtil.setParam(BTNotificationApplication.getInstance(), "USER",
                "HEIGHT_IMPERIAL", SelectHeightPopupWindow.DEFAULT_HEIGHT_FT);
    }

    /**
     * True when the cm string is empty or whitespace, or the ft value is exactly 0, the default
     * used here to mean unset.
     */
    private static boolean checkHeight() {
        String heightCM = SharedPreUtil.readPre(BTNotificationApplication.getInstance(), "USER", "HEIGHT");
        float heightFT = SharedPreUtil.getParam(BTNotificationApplication.getInstance(), "USER", "HEIGHT_IMPERIAL", 0f);
        return Strings.isEmptyOrWhitespace(heightCM) || heightFT == 0.0f;
    }

    /**
     * Static and using the application context, so it can run without creating the window.
     */
    public static void checkAndSetDefaultHeight(){
        if(checkHeight()){
            setDefaultHeight();
        }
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
            int inputTop = rootView.findViewById(R.id.ll_height_picker).getTop();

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

    /**
     * Clamps the converted value into the cm range: 2.0 ft → 60.96 → 61 cm, and 9.2 ft → 280.416 →
     * 280 cm.
     */
    private int getCmByFt(String ft) {
        int cm = ft2cm(ft);
        if (cm > MAX_HEIGHT_CM) {
            cm = MAX_HEIGHT_CM;
        } else if (cm < MIN_HEIGHT_CM) {
            cm = MIN_HEIGHT_CM;
        }
        return cm;
    }

    @Override
    public void onClick(View v) {
        // Both paths update HEIGHT and HEIGHT_IMPERIAL, so readers of either key see the same
        // height whichever unit was shown.
        if(v.getId() == R.id.btnConfirm) {
            if (wvNumber != null && wvUnit != null && mHandler != null) {
                try {
                    if (isMetric) {
                        String txtNumber = wvNumber.getSelectionItem().toString();
                        String imperialHeight = cmToFtMap.get(txtNumber);
                        // A cm text with no map entry saves 5.2 ft as the imperial height.
                        if(TextUtils.isEmpty(imperialHeight)){
                            imperialHeight = String.valueOf(DEFAULT_HEIGHT_FT);
                        }
                        SharedPreUtil.savePre(mContext, "USER",
                                "HEIGHT", txtNumber);
                        SharedPreUtil.setParam(mContext, "USER",
                                "HEIGHT_IMPERIAL", Float.parseFloat(imperialHeight));
                        Log.d(TAG, "saveHeight: " + txtNumber + " --- " + imperialHeight );
                    } else {
                        String txtNumber = wvNumber.getSelectionItem().toString();
                        String metricHeight = ftToCmMap.get(txtNumber);
                        if(TextUtils.isEmpty(metricHeight)){
                            metricHeight = String.valueOf(DEFAULT_HEIGHT_CM);
                        }
                        SharedPreUtil.savePre(mContext, "USER",
                                "HEIGHT", metricHeight);
                        SharedPreUtil.setParam(mContext, "USER",
                                "HEIGHT_IMPERIAL", Float.parseFloat(txtNumber));
                        Log.d(TAG, "saveHeight: " + metricHeight + " --- " + txtNumber );
                    }

                    // Sent only after both writes succeed; if parsing or saving throws, the error
                    // is logged and no message is sent.
                    mHandler.sendEmptyMessage(ON_HEIGHT_CHANGED);
                } catch (Exception e) {
                    Log.e(TAG, "save Height error");
                    e.printStackTrace();
                }
            }
        }

        // The window closes after any click, whether or not the save happened.
        this.dismiss();
    }
    public void setHandler(Handler handler)
    {
        mHandler = handler;
    }

    /**
     * Builds the cm rows, then the ft rows spanning the same range, and the two conversion maps;
     * any exception is logged and leaves the lists partly filled.
     */
    public void initList() {
        try {
            cmDatas.clear();
            int startFt = 0;
            int endFt = 0;
            for (int i = MIN_HEIGHT_CM; i <= MAX_HEIGHT_CM; i += HEIGHT_CM_STEP) {
                String cmTxt = String.valueOf(i);
                cmDatas.add(cmTxt);
                String ft = String.format(Locale.ENGLISH,"%.1f", cm2ft(cmTxt));
                cmToFtMap.put(cmTxt, ft);
                // Keys are tenths of a foot, but only the two ends are kept: 60 cm → 1.9685 →
                // "2.0" → 20, and 280 cm → 9.186 → "9.2" → 92.
                int key = (int)(Float.parseFloat(ft) * 10);
                ftMap.put(key,ft);
                if(i == MIN_HEIGHT_CM){
                    startFt = key;
                }else if(i == MAX_HEIGHT_CM){
                    endFt = key;
                }
            }

            ftDatas.clear();
            // One row per tenth of a foot, from 2.0 to 9.2 (73 rows), each mapped to its clamped
            // cm value.
            for (int i = startFt; i <= endFt; i += HEIGHT_FT_STEP) {
                double ft = i/10.0;
                String showFt = String.format(Locale.ENGLISH,"%.1f",ft);
                int cm = getCmByFt(showFt);
                ftDatas.add(showFt);
                ftToCmMap.put(showFt, String.valueOf(cm));
            }

            // Each unit wheel gets a one-entry list, so it only ever displays its label.
            heightDatas.put(CM, cmDatas);
            cmUnitDatas.clear();
            cmUnitDatas.add(CM);
            heightDatas.put(FT, ftDatas);
            ftUnitDatas.clear();
            ftUnitDatas.add(FT);
        } catch (Exception e) {
            Log.w(TAG, "initList error", e);
        }
    }

    /**
     * Accepts only integer text; input such as "170.5" or null makes the parse throw, and 5.2 is
     * returned instead.
     */
    public static float cm2ft(Object cm) {
        float ft = DEFAULT_HEIGHT_FT;
        try {
            int iCm = Integer.valueOf(cm.toString());
            ft = iCm * CM_TO_FT;
        } catch (Exception e) {

        }
        return ft;
    }

    /**
     * Rounds to the nearest centimetre; unparsable or null input returns 160.
     */
    public static int ft2cm(Object ft) {
        int cm = DEFAULT_HEIGHT_CM;
        try {
            float iFt = Float.valueOf(ft.toString());
            cm = Math.round(iFt * FT_TO_CM);
        } catch (Exception e) {

        }
        return cm;
    }

    /**
     * Reuses row views through a ViewHolder tag, so the item layout is inflated and searched only
     * when a row view is first created.
     */
    public static class StringWheelAdapter extends BaseWheelAdapter<String>{
        private Context mContext;
        public StringWheelAdapter(Context context){
            this.mContext = context;
        }

        @Override
        protected View bindView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(mContext).inflate(R.layout.dialog_datepicker_item, null);
                holder.textView = (TextView) view.findViewById(R.id.item_name);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            holder.textView.setText(mList.get(position));

            return view;
        }

        public static class ViewHolder {
            TextView textView;
        }
    }
}
