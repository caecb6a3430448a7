/*
 * Fills ui2_item_temperature_manual_measure_detail_layout rows for the manual measurement list.
 * Each row shows the record's time, formatted through DateUtils, and its temperature in the user's
 * chosen unit, with the status indicator and status text hidden.
 */
package com.valbelia.fundo.btnotification.newui2.temperature;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.view.IndicatorView;
import com.valbelia.utils.DateUtils;
import com.pelrinor.weloopbtsmartdevice.data.greendao.Temperature;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.pelrinor.weloopbtsmartdevice.util.Utils;
import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.Date;
import java.util.List;

public class TemperatureManualMeasureDetailListAdapter extends CommonAdapter<Temperature> {

    public TemperatureManualMeasureDetailListAdapter(Context context, List<Temperature> datas) {
        super(context, R.layout.ui2_item_temperature_manual_measure_detail_layout, datas);
    }

    @Override
    protected void convert(ViewHolder holder, Temperature temperature, int position) {
        IndicatorView ivStatus = holder.getView(R.id.indicator_view);
        TextView tvStatus = holder.getView(R.id.tv_status);
        TextView tvTime = holder.getView(R.id.tv_time);
        TextView tvTemperature = holder.getView(R.id.tv_temperature);
        TextView tvTemperatureUnit = holder.getView(R.id.tv_temperature_unit);
        // The status views are hidden on every bind, so a recycled row never shows them.
        ivStatus.setVisibility(View.GONE);
        tvStatus.setVisibility(View.GONE);
        // The preference value "NO" means Fahrenheit, and an absent value defaults to "YES", which
        // means Celsius.
        boolean isF = SharedPreUtil.getParam(mContext, "USER", "UNIT_TEMPERATURE", "YES").equals("NO");

        if (temperature != null) {
            // The binTime text is read as milliseconds since the epoch. A non-numeric value throws
            // NumberFormatException, and so does a non-numeric temperature string below.
            Long binTime = Long.parseLong(temperature.getBinTime());

            tvTime.setText(DateUtils.formateDate_yyyyMMdd_HHmm(new Date(binTime)));
            double temperatureValue = Double.parseDouble(temperature.getTemperatureValue());
            if (isF) {
                // 9.0f / 5 is the float 1.8 widened to double, so 36.6 converts to about 97.88
                // before formatting.
                temperatureValue = temperatureValue * (9.0f / 5) + 32;
                tvTemperatureUnit.setText("℉");
            } else {
                tvTemperatureUnit.setText(mContext.getResources().getString(R.string.temperature_unit));
            }
            tvTemperature.setText(Utils.setformat(1, temperatureValue));
        }
    }
}
