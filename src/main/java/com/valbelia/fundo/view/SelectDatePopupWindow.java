/*
 * A popup with three linked year, month and day wheels for picking a birth date that is read from
 * and saved to SharedPreUtil under USER/BIRTH as a yyyy-MM-dd string. The mutable currentDate is
 * the shared state. Each wheel listener adjusts it, clamps it to today, rebuilds monthMap and
 * dayMap through refreshMonthAndDayMap and reloads the wheels below it. The constructor must run
 * initDate before initWheel1, because the year list and maps are filled there. Confirm saves
 * currentDate and posts ON_DATE_CHANGED to the caller's Handler, and mIsConfirm then mutes the
 * listeners until resetSetting.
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

import com.jinyichen.healthday.R;
import com.valbelia.bluetooth.utils.Log;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.wx.wheelview.adapter.BaseWheelAdapter;
import com.wx.wheelview.widget.WheelView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SelectDatePopupWindow extends PopupWindow implements View.OnClickListener, View.OnKeyListener, View.OnTouchListener {
    private static final String TAG = "SelectDatePopupWindow";
    private Context mContext;
    private View rootView;
    private MyWheelView wvYear, wvMonth, wvDay;

    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

    /**
     * Years as strings from 1920 through the current year, filled once in initDate.
     */
    private final ArrayList<String> yearList = new ArrayList<>();
    private ArrayList<String> monthList = new ArrayList<>();
    private ArrayList<String> dayList = new ArrayList<>();

    /**
     * monthMap maps a year string to month strings from "1" to "12", or up to the current month
     * for the current year; dayMap maps a month string to day strings for currentDate's year.
     */
    private final HashMap<String, ArrayList<String>> monthMap = new HashMap<>();
    private final HashMap<String, ArrayList<String>> dayMap = new HashMap<>();

    /**
     * Months with 31 and 30 days; any other month falls to the leap-year test in
     * refreshMonthAndDayMap.
     */
    private final List<Integer> monthType1 = Arrays.asList(1, 3, 5, 7, 8, 10, 12);
    private final List<Integer> monthType2 = Arrays.asList(4, 6, 9, 11);

    /**
     * Set on confirm; while true, every wheel listener returns at once, so wheel callbacks after
     * saving leave currentDate alone until resetSetting clears it.
     */
    private boolean mIsConfirm;
    /**
     * currentDate is the live selection edited by the listeners; now is captured once at
     * construction and used only to bound yearList.
     */
    private Date currentDate = new Date();
    private final Date now = new Date();

    /**
     * Day lists keyed as day_length_N are built once and shared: every dayMap entry of the same
     * length refers to the same list object.
     */
    private final HashMap<String, ArrayList<String>> cacheMap = new HashMap<>();
    private Handler mHandler;
    public final static int ON_DATE_CHANGED = 1001;

    public SelectDatePopupWindow(Context mContext, Handler mHandler) {

        super(mContext);
        this.mContext = mContext;
        this.mHandler = mHandler;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        rootView = inflater.inflate(R.layout.dialog_datepicker, null);
        setBackgroundDrawable(null);
        View btnLayout = rootView.findViewById(R.id.ll_btn_container);
        View button = btnLayout.findViewById(R.id.btnConfirm);
        button.setOnClickListener(this);

        setAnimationStyle(R.style.info_popup_window_anim_style_fast);
        setContentView(rootView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable popup so the back key reaches rootView's OnKeyListener.
        setFocusable(true);
        rootView.setOnTouchListener(this);
        rootView.setOnKeyListener(this);
        rootView.setFocusable(true);
        rootView.setFocusableInTouchMode(true);

        WheelView.WheelViewStyle mWheelSelectTemperatureViewStyle = new WheelView.WheelViewStyle();
        mWheelSelectTemperatureViewStyle.selectedTextZoom = 1.2f;
        mWheelSelectTemperatureViewStyle.textSize = 14;
        // The four theme attributes are read by position, so indices 0 to 3 below follow this
        // array's order; each getColor falls back to the given hex color when the theme lacks the
        // attribute.
        TypedArray mTypedArray = mContext.obtainStyledAttributes(new int[]{R.attr.mine_userinfo_popup_window_body_bg_color,
                R.attr.mine_userinfo_popup_window_body_selected_color,
                R.attr.mine_userinfo_popup_window_body_unselected_color,
                R.attr.mine_userinfo_popup_window_body_selected_divider_color

        });

        mWheelSelectTemperatureViewStyle.backgroundColor = mTypedArray.getColor(0, Color.parseColor("#FFFFFF"));
        mWheelSelectTemperatureViewStyle.selectedTextColor = mTypedArray.getColor(1, Color.parseColor("#363636"));
        mWheelSelectTemperatureViewStyle.textColor = mTypedArray.getColor(2, Color.parseColor("#B6B5C6"));
        mWheelSelectTemperatureViewStyle.holoBorderColor = mTypedArray.getColor(3, Color.parseColor("#B6B5C6"));

        wvYear = (MyWheelView) rootView.findViewById(R.id.main_wheelview);
        // Each wheel gets its own adapter instance but all three share one style object.
        wvYear.setWheelAdapter(new CalenderWheelAdapter(mContext));

        wvYear.setSkin(WheelView.Skin.Holo);
        wvYear.setStyle(mWheelSelectTemperatureViewStyle);

        wvMonth = (MyWheelView) rootView.findViewById(R.id.sub_wheelview);
        wvMonth.setWheelAdapter(new CalenderWheelAdapter(mContext));

        wvMonth.setSkin(WheelView.Skin.Holo);
        wvMonth.setStyle(mWheelSelectTemperatureViewStyle);

        wvDay = (MyWheelView) rootView.findViewById(R.id.child_wheelview);
        wvDay.setWheelAdapter(new CalenderWheelAdapter(mContext));

        wvDay.setSkin(WheelView.Skin.Holo);
        wvDay.setStyle(mWheelSelectTemperatureViewStyle);

        mTypedArray.recycle();

        // initDate fills yearList, monthMap and dayMap, which initWheel1 and its resetView call
        // read, so this order is required.
        initDate();
        initWheel1();
    }

    private void initDate() {
        String birth = SharedPreUtil.readPre(mContext, "USER", "BIRTH");

        try {
            Date date = sdf.parse(birth);
            currentDate.setTime(date.getTime());
        } catch (ParseException e) {
            e.printStackTrace();

            // A stored value that fails to parse is replaced by 2000-01-01, which is also saved
            // back so later reads succeed; any other exception leaves currentDate at the
            // construction time.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, 2000);
            c.set(Calendar.MONTH, 0);
            c.set(Calendar.DAY_OF_MONTH, 1);
            SharedPreUtil.savePre(mContext, "USER", "BIRTH", sdf.format(c.getTime()));
            currentDate.setTime(c.getTime().getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Date.getYear counts from 1900, so adding 1900 gives the calendar year; the list ends at
        // the current year inclusive.
        yearList.addAll(genNumberSeq(1920, now.getYear() + 1900));
        if (yearList.size() <= 0) {
            String message = "init SelectDatePopupWindow dayMap error, yearList is empty";
            Log.e(TAG, message);
            throw new RuntimeException(message);
        }

        refreshMonthAndDayMap();
    }

    private void initWheel1() {
        wvYear.setWheelData(yearList);
        wvYear.setOnWheelItemSelectedListener((position, o) -> {
            if (mIsConfirm) return;
            try {
                // Reselecting the year currentDate already holds does nothing, which skips a map
                // rebuild.
                if (o.equals(String.valueOf(currentDate.getYear() + 1900)))
                    return;
                String selected = o.toString();
                int year = Integer.parseInt(selected);

                Calendar c = Calendar.getInstance();
                c.setTime(currentDate);
                int oldm = c.get(Calendar.MONTH);
                // Calendar is lenient, so a day missing in the new year rolls into the next month,
                // and the month check steps it back. Example: 2020-02-29 moved to 2021 becomes
                // 2021-03-01; month 2 > 1, so one day is subtracted to give 2021-02-28.
                c.set(Calendar.YEAR, year);
                int newm = c.get(Calendar.MONTH);
                if (newm > oldm) {
                    c.add(Calendar.DATE, -1);
                } else if (newm < oldm) {
                    c.add(Calendar.DATE, 1);
                }
                Calendar today = Calendar.getInstance();
                // A date past today is replaced by today, so the wheels cannot hold a future birth
                // date.
                if (c.after(today)) c = today;
                currentDate = c.getTime();
                refreshMonthAndDayMap();

                monthList = monthMap.get(String.valueOf(year));
                if (monthList != null) {
                    // The month and day wheels are reloaded with the lists for the new year and
                    // moved to currentDate's month and day as 0-based positions.
                    wvMonth.resetDataFromTop(monthList, currentDate.getMonth());
                }
                dayList = dayMap.get(String.valueOf(currentDate.getMonth() + 1));
                if (dayList != null) {
                    wvDay.resetDataFromTop(dayList, currentDate.getDate() - 1);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        wvMonth.setOnWheelItemSelectedListener((position, o) -> {
            if (mIsConfirm) return;
            try {
                if (o.equals(String.valueOf(currentDate.getMonth() + 1)))
                    return;
                String selected = o.toString();
                int month = Integer.parseInt(selected);

                Calendar now = Calendar.getInstance();
                int nowYear = now.get(Calendar.YEAR);
                int nowMonth = now.get(Calendar.MONTH);
                int nowDay = now.get(Calendar.DAY_OF_MONTH);

                Calendar c = Calendar.getInstance();
                c.setTime(currentDate);
                int day = c.get(Calendar.DAY_OF_MONTH);

                // The day is set to 1 first so the month change cannot overflow; from Jan 31,
                // setting February directly would roll into March.
                c.set(Calendar.DAY_OF_MONTH, 1);
                c.set(Calendar.MONTH, month - 1);
                int maxSize = c.getActualMaximum(Calendar.DAY_OF_MONTH);

                int cYear = c.get(Calendar.YEAR);
                int cMonth = c.get(Calendar.MONTH);
                // In today's year and month the day becomes today's day. Otherwise the old day is
                // kept but capped at the month length, so Jan 31 moved to February 2023 gives Feb
                // 28.
                if (nowYear == cYear && nowMonth == cMonth) {
                    c.set(Calendar.DAY_OF_MONTH, nowDay);
                } else {
                    if (day > maxSize) {
                        c.set(Calendar.DAY_OF_MONTH, maxSize);
                    } else if (day <= maxSize) {
                        c.set(Calendar.DAY_OF_MONTH, day);
                    }
                }

                // A result after the present moment is dropped, leaving currentDate and the wheels
                // unchanged.
                if (c.after(now)) return;
                currentDate = c.getTime();
                refreshMonthAndDayMap();

                dayList = dayMap.get(String.valueOf(month));
                if (dayList != null) {
                    // The day wheel keeps its current position rather than moving to the clamped
                    // day.
                    wvDay.resetDataFromTop(dayList, wvDay.getCurrentPosition());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        wvDay.setOnWheelItemSelectedListener((position, o) -> {
            if (mIsConfirm) return;
            try {
                if (o.equals(String.valueOf(currentDate.getDate())))
                    return;
                String selected = o.toString();
                int day = Integer.parseInt(selected);
                // Date.setDate changes the day in place; no map rebuild is needed since the month
                // and day lists stay the same.
                currentDate.setDate(day);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        resetView();
    }


    /**
     * Re-reads the stored birth date and moves all three wheels to it, discarding unsaved wheel
     * changes; a failure in parsing or lookup is only printed.
     */
    public void resetView() {
        String birth = SharedPreUtil.readPre(mContext, "USER", "BIRTH");
        android.util.Log.d(TAG, "resetView: birth: " + birth);
        try {
            currentDate.setTime(sdf.parse(birth).getTime());
            // Scans the whole list; since year strings are unique, at most one index matches.
            for (int i = 0; i < yearList.size(); i++) {
                if (yearList.get(i).equals(String.valueOf(currentDate.getYear() + 1900))) {
                    wvYear.setSelection(i);
                    wvYear.setVisibility(View.VISIBLE);
                }
            }

            refreshMonthAndDayMap();

            // The month list is keyed by year and the day list by 1-based month.
            monthList = monthMap.get(String.valueOf(currentDate.getYear() + 1900));
            wvMonth.setWheelData(monthList);
            wvMonth.setSelection(currentDate.getMonth());
            wvMonth.setVisibility(View.VISIBLE);
            dayList = dayMap.get(String.valueOf(currentDate.getMonth() + 1));
            wvDay.setWheelData(dayList);
            wvDay.setSelection(currentDate.getDate() - 1);
            wvDay.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds both maps from scratch on each call, using the current clock rather than the now
     * field.
     */
    private void refreshMonthAndDayMap() {
        Date now = new Date();
        monthMap.clear();
        for (String year : yearList) {
            // Example during May 2024: key "2024" maps to "1".."5", and every earlier year maps to
            // "1".."12".
            monthMap.put(year, genNumberSeq(1, year.equals(String.valueOf(now.getYear() + 1900)) ? now.getMonth() + 1 : 12));
        }
        if (monthMap.size() <= 0) {
            String message = "init SelectDatePopupWindow dayMap error, monthMap is empty";
            Log.e(TAG, message);
            throw new RuntimeException(message);
        }

        dayMap.clear();
        int cm = 0;
        // Date.getYear and getMonth are 1900-based and 0-based; maxm is the number of month keys,
        // so when currentDate is in the current year, months after today's month get no entry.
        int maxm = (currentDate.getYear() == now.getYear() ? now.getMonth() + 1 : 12);
        while (cm < maxm) {
            cm++;
            int year = currentDate.getYear() + 1900;
            // When currentDate lies in today's month, every month key gets the list from 1 to
            // today's day.
            if (currentDate.getMonth() == now.getMonth() && currentDate.getYear() == now.getYear()) {
                if (!cacheMap.containsKey("day_length_" + now.getDate()))
                    cacheMap.put("day_length_" + now.getDate(), genNumberSeq(1, now.getDate()));
                dayMap.put(String.valueOf(cm), cacheMap.get("day_length_" + now.getDate()));
            } else {
                if (monthType1.contains(cm)) {
                    if (!cacheMap.containsKey("day_length_31"))
                        cacheMap.put("day_length_31", genNumberSeq(1, 31));
                    dayMap.put(String.valueOf(cm), cacheMap.get("day_length_31"));
                } else if (monthType2.contains(cm)) {
                    if (!cacheMap.containsKey("day_length_30"))
                        cacheMap.put("day_length_30", genNumberSeq(1, 30));
                    dayMap.put(String.valueOf(cm), cacheMap.get("day_length_30"));
                } else if (year % 100 == 0 && year % 400 == 0 ||
                        year % 100 != 0 && year % 4 == 0) {
                    if (!cacheMap.containsKey("day_length_29"))
                        cacheMap.put("day_length_29", genNumberSeq(1, 29));
                    dayMap.put(String.valueOf(cm), cacheMap.get("day_length_29"));
                } else {
                    if (!cacheMap.containsKey("day_length_28"))
                        cacheMap.put("day_length_28", genNumberSeq(1, 28));
                    dayMap.put(String.valueOf(cm), cacheMap.get("day_length_28"));
                }
            }
        }
        if (dayMap.size() <= 0) {
            String message = "init SelectDatePopupWindow dayMap error, dayMap is empty";
            Log.e(TAG, message);
            throw new RuntimeException(message);
        }
    }


    /**
     * Returns the inclusive range as strings: (1, 3) gives "1", "2", "3". Equal bounds give one
     * item, and a reversed range throws.
     */
    private ArrayList<String> genNumberSeq(int start, int end) {
        if (end < start)
            throw new RuntimeException("genNumberSeq: start bigger than end");
        ArrayList<String> ret = new ArrayList<>();
        for (int i = start; i <= end; i++) {
            ret.add(String.valueOf(i));
        }
        return ret;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnConfirm) {
            // Confirm is ignored while any wheel's handler still holds a message with what 0x100;
            // the early return also skips dismiss, so the popup stays open.
            boolean scrolling = wvDay.getHandler().hasMessages(0x100)
                    || wvMonth.getHandler().hasMessages(0x100)
                    || wvYear.getHandler().hasMessages(0x100);
            if (scrolling) {
                return;//check scroll
            }

            // Set before saving so that wheel callbacks from here on cannot alter the saved date.
            mIsConfirm = true;
            SharedPreUtil.savePre(mContext, "USER", "BIRTH", sdf.format(currentDate));
            mHandler.sendEmptyMessage(ON_DATE_CHANGED);
        }
        // Reached after a save, or for any other clicked view, which closes without saving.
        dismiss();
    }

    /**
     * Must be called before the popup is reused after a confirm, or the wheels stop updating
     * currentDate.
     */
    public void resetSetting() {
        mIsConfirm = false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        try {
            // A touch released above the top of the ll_date_picker container closes the popup;
            // every touch is consumed and any error is swallowed.
            int height = rootView.findViewById(R.id.ll_date_picker).getTop();
            int y = (int) event.getY();
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (y < height) {
                    dismiss();
                }
            }
        } catch (Throwable e) {
        }
        return true;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Back dismisses only while showing; other keys pass through.
        if (keyCode == KeyEvent.KEYCODE_BACK && isShowing()) {
            dismiss();
            return true;
        }
        return false;
    }

    /**
     * Wheel adapter that inflates one text item per entry and reuses recycled views through a
     * ViewHolder kept in the view tag.
     */
    public static class CalenderWheelAdapter extends BaseWheelAdapter<String> {

        private Context mContext;

        public static class ViewHolder {
            TextView textView;
        }

        public CalenderWheelAdapter(Context context) {
            super();
            this.mContext = context;
        }

        @Override
        protected View bindView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // A null view means there is nothing to recycle; otherwise the holder stored in the
            // tag is reused, which skips findViewById.
            if (view == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(mContext).inflate(R.layout.dialog_datepicker_item, null);
                viewHolder.textView = (TextView) view.findViewById(R.id.item_name);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            viewHolder.textView.setText(mList.get(i));
            return view;
        }
    }
}
