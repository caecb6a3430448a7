/*
 * Shows the row of weekday headers above the calendar, built from an inflated layout whose
 * TextView children are recoloured and relabelled in place. The first and last children always get
 * the weekend colour and the rest the workday colour. onWeekStartChange rotates the names so they
 * follow the first day of the week, and onDateSelected moves the selected state from the
 * previously selected header to the header of the new date.
 */
package com.valbelia.fundo.view.menstrual;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.WeekBar;
import com.jinyichen.healthday.R;

public class CycleWeekBar extends WeekBar {

    /**
     * Starts at 0, so the first selection clears child 0 before marking the new index.
     */
    private int mPreSelectedIndex;

    public CycleWeekBar(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.ui2_custom_week_bar, this, true);
        setTextColor(getResources().getColor(R.color.week_bar_workday_text_color));
        setBackgroundColor(getResources().getColor(R.color.common_content_bg_color_white));
    }

    @Override
    protected void onDateSelected(Calendar calendar, int weekStart, boolean isClick) {
        // The previous header is cleared before the new one is set; when both indices match, the
        // header simply ends up selected.
        getChildAt(mPreSelectedIndex).setSelected(false);
        int index = getViewIndexByCalendar(calendar, weekStart);
        getChildAt(index).setSelected(true);
        mPreSelectedIndex = index;
    }

    @Override
    protected void setTextColor(int color) {
        for (int i = 0; i < getChildCount(); i++) {
            // The colour goes by position, not by weekday name, so the end columns keep the
            // weekend colour even after onWeekStartChange reorders the names.
            if (i != 0 && i != getChildCount() - 1){
                ((TextView) getChildAt(i)).setTextColor(color);
            }else{
                ((TextView) getChildAt(i)).setTextColor(getResources().getColor(R.color.week_bar_weekend_text_color));
            }
        }
    }

    @Override
    protected void onWeekStartChange(int weekStart) {
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setText(getWeekString(i, weekStart));
        }
    }

    // Shifts the week name array according to the configured first day of the week
    private String getWeekString(int index, int weekStart) {
        String[] weekNames = getContext().getResources().getStringArray(R.array.week_string_array);
        // For weekStart 2 the array is shifted left by one, wrapping index 6 to weekNames[0]. For
        // any other value other than 1 it is shifted right, so index 0 returns weekNames[6] and
        // index 3 returns weekNames[2].
        if (weekStart == 1) {
            return weekNames[index];
        } else if (weekStart == 2) {
            if (index == 6) {
                return weekNames[0];
            } else {
                return weekNames[index + 1];
            }
        } else {
            return weekNames[(index == 0) ? 6 : index - 1];
        }
    }
}
