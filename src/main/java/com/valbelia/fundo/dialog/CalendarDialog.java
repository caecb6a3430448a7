/*
 * Shows a single-select month calendar pinned to the top of the screen, with a text line echoing
 * the chosen date, and blocks any day later than today. onCreateView wires the calendar's select,
 * intercept and month-change callbacks. onStart sizes the window and notifies the ShowListener,
 * and onDismiss reports the final selection to the SelectListener. A tap on an allowed day
 * dismisses the dialog, so the selection reaches the caller through onDismiss rather than through
 * the select callback.
 */
package com.valbelia.fundo.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.jinyichen.healthday.R;
import com.valbelia.utils.ToastUtils;
import com.pelrinor.weloopbtsmartdevice.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CalendarDialog extends DialogFragment implements CalendarView.OnCalendarInterceptListener {
    Dialog mDialog;
    Window mWindow;
    TextView tvDate;
    CalendarView calendarView;
    SelectListener selectListener;
    /**
     * Two date patterns chosen in getDateString: year-first when the language contains zh,
     * day-first otherwise.
     */
    SimpleDateFormat sdf = Utils.setSimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat sdfForeign = new SimpleDateFormat("dd-MM-yyyy");
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    ShowListener showListener;

    public void setShowListener(ShowListener showListener) {
        this.showListener = showListener;
    }

    public void setSelectListener(SelectListener selectListener) {
        this.selectListener = selectListener;
    }

    @Override
    public void onStart() {
        super.onStart();
        mDialog = getDialog();
        // Touching outside closes this dialog, which also runs onDismiss and reports the
        // selection.
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.setCancelable(true);
        mWindow = mDialog.getWindow();
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = mWindow.getAttributes();
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, giving full width and content height,
        // anchored to the top.
        params.width = -1;
        params.height = -2;
        params.gravity = Gravity.TOP;
        mWindow.setAttributes(params);
        // Runs on every onStart, so the listener can be called again when the dialog comes back to
        // the foreground.
        if(showListener != null) showListener.onShow(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_select_date,null);

        initView(mView);

        return mView;
    }

    private void initView(View view){
        calendarView = (CalendarView)view.findViewById(R.id.calendarView);
        tvDate = (TextView)view.findViewById(R.id.tv_date);
        calendarView.setOnCalendarSelectListener(new CalendarView.OnCalendarSelectListener() {
            @Override
            public void onCalendarOutOfRange(Calendar calendar) {

            }

            @Override
            public void onCalendarSelect(Calendar calendar, boolean isClick) {
                // Refreshes the text from the calendar's current selection rather than from the
                // callback argument.
                tvDate.setText(getDateString(new Date(calendarView.getSelectedCalendar().getTimeInMillis())));

                // Only user taps close the dialog; programmatic selections just update the text.
                if(isClick) dismiss();
            }
        });
        calendarView.setSelectSingleMode();
        calendarView.setOnCalendarInterceptListener(this);
        calendarView.setOnMonthChangeListener(new CalendarView.OnMonthChangeListener() {
            @Override
            public void onMonthChange(int year, int month) {
                //获取到从今天起，过了100ms的Calendar
                java.util.Calendar maxCurCalendar = java.util.Calendar.getInstance();
                maxCurCalendar.add(java.util.Calendar.MILLISECOND, 100);

                //获取滑动选择器上，当前选中的
                java.util.Calendar destCalendar = java.util.Calendar.getInstance();
                int curDay = CalendarDialog.this.calendarView.getSelectedCalendar().getDay();
                // The library month is treated as 1-based, hence month - 1 for java.util.Calendar.
                // The time of day stays at the current time.
                destCalendar.set(year, month - 1, curDay);
                // If the same day number in the newly shown month is not in the future, the
                // selection moves there; otherwise the selection is left as it was.
                if (destCalendar.before(maxCurCalendar)) {
                    scrollToCalendar(year, month, curDay);
                }
            }
        });

        tvDate.setText(getDateString(new Date(calendarView.getSelectedCalendar().getTimeInMillis())));
    }

    private String getDateString(Date date){
        if(Utils.getLanguage().contains("zh")){
            return sdf.format(date);
        }else{
            return sdfForeign.format(date);
        }
    }

    /**
     * Needs the view to exist, because calendarView and tvDate stay null until onCreateView has
     * run.
     */
    public void setSelectedColor(int itemBg,int dateColor,int weekdayColor){
        calendarView.setSelectedColor(itemBg,dateColor,weekdayColor);
        tvDate.setTextColor(itemBg);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if(selectListener!=null){
            // Always reports false, whatever closed the dialog, together with the calendar's
            // current selection.
            selectListener.onCalendarSelect(calendarView.getSelectedCalendar(),false);
        }
        super.onDismiss(dialog);
    }

    /**
     * Like setSelectedColor, this only works after onCreateView has assigned calendarView.
     */
    public void setTextColor(int superWordColor,int lineColor,int selectSuperWordColor,int superWordBgColor,int futureWordColor){
        calendarView.setTextColor(superWordColor,lineColor,selectSuperWordColor,superWordBgColor,futureWordColor);
    }

    public interface SelectListener{
        void onCalendarSelect(Calendar calendar, boolean b);
    }

    public interface ShowListener{
        void onShow(CalendarDialog calendarDialog);
    }

    public void scrollToCalendar(int year,int month,int day){
        calendarView.scrollToCalendar(year, month, day);
    }

    @Override
    public boolean onCalendarIntercept(Calendar calendar) {
        java.util.Calendar maxCurCalendar = java.util.Calendar.getInstance();
        // The 100 ms margin keeps today allowed. destCalendar is created a moment later and keeps
        // the current time of day, so today's date falls just before the limit, while tomorrow at
        // the same time is a day past it.
        maxCurCalendar.add(java.util.Calendar.MILLISECOND, 100);

        java.util.Calendar destCalendar = java.util.Calendar.getInstance();
        destCalendar.set(calendar.getYear(), calendar.getMonth() - 1, calendar.getDay());

        boolean isInter = false;
        if (destCalendar.after(maxCurCalendar)) {
            isInter = true;
        }
        return isInter;
    }

    @Override
    public void onCalendarInterceptClick(Calendar calendar, boolean isClick) {
        // Called for a blocked day; it shows a short toast instead of selecting that day.
        ToastUtils.showShort(getContext(),getContext().getResources().getString(R.string.tomorrow_no));
    }
}
