/*
 * Binds each Bloodpressure in the list to one row of the item layout, taking the time, systolic
 * and diastolic values straight from the entity; the list is held by reference and can be swapped
 * later.
 */
package com.valbelia.fundo.btnotification.newui2.bp;

import android.content.Context;
import android.widget.TextView;

import com.valbelia.fundo.btnotification.R;
import com.pelrinor.weloopbtsmartdevice.data.greendao.Bloodpressure;
import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.List;

/**
 * One row per blood pressure reading of the day: the time, then systolic over diastolic.
 */
public class BloodPressureListAdapterUI2 extends CommonAdapter<Bloodpressure> {

    public BloodPressureListAdapterUI2(Context context, List<Bloodpressure> datas) {
        // Every row uses the same item layout; the list is kept by reference, not copied.
        super(context, R.layout.ui2_item_blood_pressure_layout, datas);
    }

    @Override
    protected void convert(ViewHolder holder, Bloodpressure item, int position) {
        TextView tvTime = holder.getView(R.id.tv_time);
        TextView tvSystolic = holder.getView(R.id.tv_systolic_num);
        TextView tvDiastolic = holder.getView(R.id.tv_diastolic_num);
        // A null item leaves the three texts unchanged, which on a recycled view means the values
        // of an earlier row.
        if (item != null) {
            tvTime.setText(item.getHour());
            tvSystolic.setText(item.getHeightBlood());
            tvDiastolic.setText(item.getMinBlood());
        }
    }

    /**
     * Replaces the rows without notifying; the caller calls notifyDataSetChanged.
     */
    public void setDatas(List<Bloodpressure> datas) {
        // Only the reference changes, so later edits to the passed list show up after the next
        // notify.
        mDatas = datas;
    }
}
