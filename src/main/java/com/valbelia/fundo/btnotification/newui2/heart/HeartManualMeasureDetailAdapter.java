/*
 * Binds each HearData record to a row of the manual-measurement detail list, showing its heart
 * rate and time. The CommonAdapter base inflates the row layout and calls convert for each
 * position with that position's record.
 */
package com.valbelia.fundo.btnotification.newui2.heart;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.view.IndicatorView;
import com.pelrinor.weloopbtsmartdevice.data.greendao.HearData;
import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.List;

public class HeartManualMeasureDetailAdapter extends CommonAdapter<HearData> {

    public HeartManualMeasureDetailAdapter(Context context, List<HearData> mDatas) {
        super(context, R.layout.ui2_item_heart_manual_measure_detail_layout, mDatas);
    }

    @Override
    protected void convert(ViewHolder holder, HearData hearData, int position) {
        IndicatorView indicatorView = holder.getView(R.id.indicator_view);
        TextView tvStatus = holder.getView(R.id.tv_status);
        TextView tvTime = holder.getView(R.id.tv_time);
        TextView tvHeartRate = holder.getView(R.id.tv_heart_rate);
        // The indicator and status views are hidden on every row. When a record is null, the rate
        // and time views of a recycled row keep their earlier text.
        indicatorView.setVisibility(View.GONE);
        tvStatus.setVisibility(View.GONE);
        if (hearData != null) {
            tvHeartRate.setText(hearData.getHeartbeat());
            tvTime.setText(hearData.getBinTime());

        }
    }
}
