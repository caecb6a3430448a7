/*
 * Binds Temperature records into ui2_item_temperature rows through BaseQuickAdapter. Each row
 * shows the record time as yyyy-MM-dd HH:mm:ss and the body temperature in the unit chosen in the
 * user preferences.
 */
package com.valbelia.fundo.btnotification.newui2.temperature;

import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.valbelia.fundo.btnotification.R;
import com.pelrinor.weloopbtsmartdevice.data.greendao.Temperature;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.pelrinor.weloopbtsmartdevice.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TemperatureAdapterUI2 extends BaseQuickAdapter<Temperature, TemperatureAdapterUI2.MyViewHolder> {
    /**
     * One Calendar and one formatter are shared by all rows, and convert overwrites the Calendar
     * on every bind.
     */
    Calendar mCalendar = Calendar.getInstance();
    SimpleDateFormat mSimpleDateFormat = Utils.setSimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public TemperatureAdapterUI2(List<Temperature> list) {
        super(R.layout.ui2_item_temperature, list);
    }

    @Override
    protected void convert(MyViewHolder myViewHolder, Temperature temperature) {
        if (temperature != null) {
            mCalendar.setTime(temperature.getTime());
            myViewHolder.tv_time.setText(mSimpleDateFormat.format(mCalendar.getTime()));
            double temperatureValue = temperature.getBodyTemperature();

            // The preference value "NO" selects Fahrenheit. A missing value defaults to "YES" and
            // keeps Celsius. For example, 36.5 becomes 36.5 * 1.8 + 32 = 97.7.
            if (SharedPreUtil.getParam(mContext, "USER", "UNIT_TEMPERATURE", "YES").equals("NO")) {
                temperatureValue = temperatureValue * 1.8 + 32L;
                myViewHolder.tv_temp_unit.setText("℉");
            } else {
                myViewHolder.tv_temp_unit.setText(mContext.getResources().getString(R.string.temperature_unit));
            }
            myViewHolder.tv_temp_value.setText(Utils.setformat(2, temperatureValue));
        }
    }


    public void setDatas(CopyOnWriteArrayList<Temperature> temperatures) {
        // Replaces the adapter list with a shallow copy, so later changes to the caller's list do
        // not reach the adapter. This method does not notify the view itself.
        mData = (CopyOnWriteArrayList<Temperature>) temperatures.clone();
    }

    public static class MyViewHolder extends BaseViewHolder {
        TextView tv_time, tv_temp_value, tv_temp_unit;

        public MyViewHolder(View inflate) {
            super(inflate);
            tv_time = inflate.findViewById(R.id.tv_time);
            tv_temp_value = inflate.findViewById(R.id.tv_temp_value);
            tv_temp_unit = inflate.findViewById(R.id.tv_temp_unit);
        }
    }

}
