/*
 * Binds a list of ClockRepeatBean items to rows that each show a name and a checkbox. convert runs
 * for each visible row and shows the item's name and checked state. Tapping a row flips that
 * bean's isSelected in the list passed to the constructor and then redraws, so the selection lives
 * in the list itself.
 */
package com.valbelia.fundo.btnotification.newui2.alarm;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.valbelia.fundo.btnotification.R;
import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.List;

public class AlarmClockRepeatAdapter extends CommonAdapter<ClockRepeatBean> {

    public AlarmClockRepeatAdapter(Context context, List<ClockRepeatBean> datas) {
        super(context, R.layout.ui2_item_dialog_alarm_clock_repeat, datas);
    }

    @Override
    protected void convert(ViewHolder holder, ClockRepeatBean item, int position) {
        LinearLayout contentLayout = holder.getView(R.id.ll_item_content);
        TextView tvName = holder.getView(R.id.tv_name);
        AppCompatCheckBox checkBox = holder.getView(R.id.cb_select);

        if (item != null) {
            tvName.setText(item.name);
            checkBox.setChecked(item.isSelected);

            // The listener is set again on every bind because rows are recycled, and it captures
            // this position's item so the toggle changes the right bean.
            contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.isSelected = !item.isSelected;
                    // A full redraw makes convert run again, which calls setChecked from the
                    // updated flag.
                    notifyDataSetChanged();
                }
            });
        }
    }
}
