/*
 * Shows a date or date range between two arrow buttons and lets the user step it back or forward
 * by a day, a week, a 30-day span or a 12-month span, chosen by dataType. startCalendar and
 * endCalendar hold the shown range. Each step method shifts them in place and returns the label
 * text. The click handler puts that text into tvDate and then hands the same two Calendar objects
 * to the registered ClickListener. Forward steps are refused once the range end reaches the day
 * captured in nowCalendar, and nothing is shown until setDataType is called, because dataType
 * starts empty and matches no type.
 */
package com.valbelia.fundo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jinyichen.healthday.R;
import com.valbelia.utils.ToastUtils;
import com.pelrinor.weloopbtsmartdevice.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.lucode.hackware.magicindicator.buildins.UIUtil;

/**
 * @description 选择日期view
 */
public class SelectDateView extends LinearLayout {

    /**
     * 昨天/今天
     */
    public static final String TYPE_DAY = "0";
    /**
     * 本周/上周
     */
    public static final String TYPE_WEEK = "1";
    /**
     * 本月/上月
     */
    public static final String TYPE_MONTH = "2";
    /**
     * 本年/上年
     */
    public static final String TYPE_YEAR = "3";
    public static final String TYPE_DATA = "TYPE_DATA";
    /**
     * Step sizes are in days for the week and month types and in months for the year type. A month
     * step is a fixed 30 days, not a calendar month.
     */
    public static final int WEEK_STEP_SIZE = 7;
    public static final int MONTH_STEP_SIZE = 30;
    public static final int YEAR_STEP_SIZE = 12;
    ArrowView lastView;
    ArrowView nextView;
    TextView tvDate;
    LayoutInflater mInflater;
    /**
     * Holds the moment the view was built and is never advanced, so it is the fixed upper bound
     * for forward steps even if the view lives past midnight.
     */
    Calendar nowCalendar;
    /**
     * Start and end of the shown range. Both begin at the current instant, and only initCalendar
     * moves start back, so end stays on today until an arrow is used.
     */
    Calendar startCalendar;
    Calendar endCalendar;
    /**
     * yyyy-MM-dd and yyyy-MM are used when the language contains zh or ja; dd-MM-yyyy and MM-yyyy
     * are used for every other language.
     */
    SimpleDateFormat sdf;
    SimpleDateFormat sdfForeign;
    SimpleDateFormat sdfYYYYMM;
    SimpleDateFormat sdfMMYYYY;
    ClickListener mListener;
    /**
     * Holds one of the TYPE_ constants. The empty default matches no branch, so initCalendar and
     * showUI do nothing until setDataType.
     */
    private String dataType = "";

    /**
     * Handles both arrows. Each step method is called for its side effect on the calendars as well
     * as for its label, so the listener always receives the range after the move.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.iv_last) {
                if ("0".equals(dataType)) {
                    tvDate.setText(getLastDayString());
                } else if ("1".equals(dataType)) {
                    tvDate.setText(getLastWeekString());
                } else if ("2".equals(dataType)) {
                    tvDate.setText(getLastMonthString());
                } else if ("3".equals(dataType)) {
                    tvDate.setText(getLastYearString());
                }
                if (mListener != null) {
                    // Passes the live calendar fields, not copies, so a listener that changes them
                    // also changes the view's range.
                    mListener.onLastClick(v, startCalendar, endCalendar);
                }
            } else if (v.getId() == R.id.iv_next) {
                // Zero or more means endCalendar is on or after today's date, so a range ending
                // today blocks the next step. Time of day is ignored. Example: end on today gives
                // 0, so a toast is shown and neither calendar moves.
                if (compareDate(endCalendar, nowCalendar) >= 0) {
                    if ("0".equals(dataType)) {
                        ToastUtils.showShort(getContext(), getContext().getString(R.string.tomorrow_no));
                    } else if ("1".equals(dataType)) {
                        ToastUtils.showShort(getContext(), getContext().getString(R.string.next_week_no));
                    } else if ("2".equals(dataType)) {
                        ToastUtils.showShort(getContext(), getContext().getString(R.string.next_month_no));
                    } else if ("3".equals(dataType)) {
                        ToastUtils.showShort(getContext(), getContext().getString(R.string.next_year_no));
                    }
                } else {
                    if ("0".equals(dataType)) {
                        tvDate.setText(getNextDayString());
                    } else if ("1".equals(dataType)) {
                        tvDate.setText(getNextWeekString());
                    } else if ("2".equals(dataType)) {
                        tvDate.setText(getNextMonthString());
                    } else if ("3".equals(dataType)) {
                        tvDate.setText(getNextYearString());
                    }
                    // Reached only when the range really moved; a refused forward step never
                    // notifies the listener.
                    if (mListener != null) {
                        mListener.onNextClick(v, startCalendar, endCalendar);
                    }
                }
            }
        }
    };

    public SelectDateView(Context context) {
        this(context, null);
    }

    public SelectDateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors funnel here with defStyleAttr 0, so init runs exactly once on
     * every creation path.
     */
    public SelectDateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setArrowColor(int color) {
        lastView.setColor(color);
        nextView.setColor(color);
    }

    public void setTextColor(int color) {
        tvDate.setTextColor(color);
    }

    private void init() {
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates straight into this LinearLayout (attachToRoot true), which is why findViewById
        // on this view finds the arrows and the text in initView.
        mInflater.inflate(R.layout.layout_select_date, this, true);
        setPadding(UIUtil.dip2px(getContext(), 30), 0, UIUtil.dip2px(getContext(), 30), 0);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        // initData must come first because showUI, called from initView, reads the calendars and
        // formatters. initEvent must come last because it attaches to the arrows that initView
        // looks up.
        initData();
        initView();
        initEvent();
    }

    private void initData() {
        nowCalendar = Calendar.getInstance();
        startCalendar = Calendar.getInstance();
        endCalendar = Calendar.getInstance();
        sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdfForeign = new SimpleDateFormat("dd-MM-yyyy");
        sdfYYYYMM = new SimpleDateFormat("yyyy-MM");
        sdfMMYYYY = new SimpleDateFormat("MM-yyyy");
        initCalendar();
    }

    private void initView() {
        lastView = (ArrowView) findViewById(R.id.iv_last);
        nextView = (ArrowView) findViewById(R.id.iv_next);
        tvDate = (TextView) findViewById(R.id.tv_date);
        // 显示
        showUI();
    }

    private void initEvent() {
        lastView.setOnClickListener(clickListener);
        nextView.setOnClickListener(clickListener);
    }

    /**
     * Moves startCalendar back so the first range ends on today and spans exactly one step. Week
     * gives today minus 7 plus 1, a 7-day range (day 20 becomes day 14 through day 20). Month
     * gives today minus 29, a 30-day range. Year goes back 11 months and to day 1: in month 8 the
     * range runs from day 1 of month 9 of the previous year through today. The shift is relative
     * to startCalendar's current value, and day type leaves it on today.
     */
    private void initCalendar() {
        if ("1".equals(dataType)) {
            startCalendar.add(Calendar.DAY_OF_WEEK, -WEEK_STEP_SIZE);
            startCalendar.add(Calendar.DATE, 1);
        } else if ("2".equals(dataType)) {
            startCalendar.add(Calendar.DATE, -MONTH_STEP_SIZE);
            startCalendar.add(Calendar.DATE, 1);
        } else if ("3".equals(dataType)) {
            startCalendar.add(Calendar.MONTH, -YEAR_STEP_SIZE);
            startCalendar.add(Calendar.MONTH, 1);
            // 此处因为修改了月份，需要同步修改日期到 1号
            startCalendar.set(Calendar.DAY_OF_MONTH, startCalendar.getMinimum(Calendar.DAY_OF_MONTH));
        }
    }

    /**
     * Day type shows only today's date. The other types show start~end built from the current
     * calendars.
     */
    private void showUI() {
        if ("0".equals(dataType)) {
            tvDate.setText(getNowDateString());

        } else if ("1".equals(dataType)) {
            tvDate.setText(getInitString(dataType));

        } else if ("2".equals(dataType)) {
            tvDate.setText(getInitString(dataType));

        } else if ("3".equals(dataType)) {
            tvDate.setText(getInitString(dataType));
        }
    }

    public void setClickListener(ClickListener listener) {
        mListener = listener;
    }

    /**
     * Sets the type, positions startCalendar for it and refreshes the label. endCalendar is not
     * touched here.
     */
    public void setDataType(String dataType) {
        this.dataType = dataType;
        initCalendar();
        showUI();
    }

    /**
     * Returns the live field, so callers see later arrow steps through the same object.
     */
    public Calendar getStartCalendar() {
        return startCalendar;
    }

    public Calendar getEndCalendar() {
        return endCalendar;
    }

    public TextView getTvDate() {
        return tvDate;
    }

    /**
     * Always year-first whatever the language, unlike the on-screen labels. Year type drops the
     * day and gives only year and month.
     */
    public String getStartDate() {
        if (TYPE_YEAR.equals(dataType)) {
            return sdfYYYYMM.format(startCalendar.getTime());
        } else {
            return sdf.format(startCalendar.getTime());
        }
    }

    public String getEndDate() {
        if (TYPE_YEAR.equals(dataType)) {
            return sdfYYYYMM.format(endCalendar.getTime());
        } else {
            return sdf.format(endCalendar.getTime());
        }
    }

    /**
     * Formats the current instant rather than endCalendar, using year-first order for language
     * codes containing zh or ja.
     */
    private String getNowDateString() {
        String notice = "";
        if (Utils.getLanguage().contains("zh") | Utils.getLanguage().contains("ja")) {
            notice = sdf.format(new Date());
        } else {
            notice = sdfForeign.format(new Date());
        }
        return notice;
    }

    /**
     * For TYPE_DAY both parts stay empty and the result is just "~". Year type uses month
     * precision, and every other type uses full dates.
     */
    private String getInitString(String type) {
        String startStr = "";
        String endStr = "";
        String notice = "";
        switch (type) {
            case TYPE_DAY:
                // 按天时两端都留空
                break;
            case TYPE_YEAR:
                if (Utils.getLanguage().contains("zh") | Utils.getLanguage().contains("ja")) {
                    startStr = sdfYYYYMM.format(startCalendar.getTime());
                    endStr = sdfYYYYMM.format(endCalendar.getTime());
                } else {
                    startStr = sdfMMYYYY.format(startCalendar.getTime());
                    endStr = sdfMMYYYY.format(endCalendar.getTime());
                }
                break;
            default:
                if (Utils.getLanguage().contains("zh") | Utils.getLanguage().contains("ja")) {
                    startStr = sdf.format(startCalendar.getTime());
                    endStr = sdf.format(endCalendar.getTime());
                } else {
                    startStr = sdfForeign.format(startCalendar.getTime());
                    endStr = sdfForeign.format(endCalendar.getTime());
                }
                break;
        }
        notice = startStr + "~" + endStr;
        return notice;
    }

    /**
     * 上一天
     */
    private String getLastDayString() {
        // In day mode start and end sit on the same day, so both move together and only the end
        // date is shown.
        String day = "";
        startCalendar.add(Calendar.DATE, -1);
        endCalendar.add(Calendar.DATE, -1);
        if (Utils.getLanguage().contains("zh") | Utils.getLanguage().contains("ja")) {
            day = sdf.format(endCalendar.getTime());
        } else {
            day = sdfForeign.format(endCalendar.getTime());
        }
        return day;
    }

    /**
     * 下一天
     */
    private String getNextDayString() {
        String day = "";
        startCalendar.add(Calendar.DATE, 1);
        endCalendar.add(Calendar.DATE, 1);
        if (Utils.getLanguage().contains("zh") | Utils.getLanguage().contains("ja")) {
            day = sdf.format(endCalendar.getTime());
        } else {
            day = sdfForeign.format(endCalendar.getTime());
        }
        return day;
    }

    /**
     * Compares by day only. The yyyy-MM-dd strings are fixed width and zero padded, so for
     * four-digit years their string order matches date order. Example: end on today gives 0, and
     * end one day earlier gives a negative value.
     */
    private int compareDate(Calendar calendar, Calendar calendar2) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(calendar.getTime()).compareTo(sdf.format(calendar2.getTime()));
    }

    private String getLastWeekString() {
        // Adding to DAY_OF_WEEK moves the date by days, just like DATE, so both ends shift 7 days
        // and the range keeps its length.
        startCalendar.add(Calendar.DAY_OF_WEEK, -WEEK_STEP_SIZE);
        endCalendar.add(Calendar.DAY_OF_WEEK, -WEEK_STEP_SIZE);
        String weekString = "";
        if (Utils.getLanguage().contains("zh") | Utils.getLanguage().contains("ja")) {
            weekString = sdf.format(startCalendar.getTime()) + "~" + sdf.format(endCalendar.getTime());
        } else {
            weekString = sdfForeign.format(startCalendar.getTime()) + "~" + sdfForeign.format(endCalendar.getTime());
        }
        return weekString;
    }

    private String getNextWeekString() {
        startCalendar.add(Calendar.DAY_OF_WEEK, WEEK_STEP_SIZE);
        endCalendar.add(Calendar.DAY_OF_WEEK, WEEK_STEP_SIZE);
        String weekString = "";
        if (Utils.getLanguage().contains("zh") | Utils.getLanguage().contains("ja")) {
            weekString = sdf.format(startCalendar.getTime()) + "~" + sdf.format(endCalendar.getTime());
        } else {
            weekString = sdfForeign.format(startCalendar.getTime()) + "~" + sdfForeign.format(endCalendar.getTime());
        }
        return weekString;
    }

    private String getLastMonthString() {
        // Both ends move by 30 days, so ranges keep a 30-day length but do not line up with
        // calendar months.
        startCalendar.add(Calendar.DATE, -MONTH_STEP_SIZE);
        endCalendar.add(Calendar.DATE, -MONTH_STEP_SIZE);
        String weekString = "";
        if (Utils.getLanguage().contains("zh") | Utils.getLanguage().contains("ja")) {
            weekString = sdf.format(startCalendar.getTime()) + "~" + sdf.format(endCalendar.getTime());
        } else {
            weekString = sdfForeign.format(startCalendar.getTime()) + "~" + sdfForeign.format(endCalendar.getTime());
        }
        return weekString;
    }

    private String getNextMonthString() {
        startCalendar.add(Calendar.DATE, MONTH_STEP_SIZE);
        endCalendar.add(Calendar.DATE, MONTH_STEP_SIZE);
        String weekString = "";
        if (Utils.getLanguage().contains("zh") | Utils.getLanguage().contains("ja")) {
            weekString = sdf.format(startCalendar.getTime()) + "~" + sdf.format(endCalendar.getTime());
        } else {
            weekString = sdfForeign.format(startCalendar.getTime()) + "~" + sdfForeign.format(endCalendar.getTime());
        }

        return weekString;
    }

    private String getLastYearString() {
        // Both ends move 12 months. With a MONTH add, a day past the end of the target month is
        // clamped to that month's last day, while start stays on day 1.
        startCalendar.add(Calendar.MONTH, -12);
        endCalendar.add(Calendar.MONTH, -12);
        String monthString = "";
        if (Utils.getLanguage().contains("zh") | Utils.getLanguage().contains("ja")) {
            monthString = sdfYYYYMM.format(startCalendar.getTime()) + "~" + sdfYYYYMM.format(endCalendar.getTime());
        } else {
            monthString = sdfMMYYYY.format(startCalendar.getTime()) + "~" + sdfMMYYYY.format(endCalendar.getTime());
        }
        return monthString;
    }

    private String getNextYearString() {
        startCalendar.add(Calendar.MONTH, 12);
        endCalendar.add(Calendar.MONTH, 12);
        String monthString = "";
        if (Utils.getLanguage().contains("zh") | Utils.getLanguage().contains("ja")) {
            monthString = sdfYYYYMM.format(startCalendar.getTime()) + "~" + sdfYYYYMM.format(endCalendar.getTime());
        } else {
            monthString = sdfMMYYYY.format(startCalendar.getTime()) + "~" + sdfMMYYYY.format(endCalendar.getTime());
        }
        return monthString;
    }

    /**
     * Receives the moved range after each successful arrow step. The calendars passed are the
     * view's own fields.
     */
    public interface ClickListener {
        void onLastClick(View v, Calendar startCalendar, Calendar endCalendar);

        void onNextClick(View v, Calendar startCalendar, Calendar endCalendar);
    }

}
