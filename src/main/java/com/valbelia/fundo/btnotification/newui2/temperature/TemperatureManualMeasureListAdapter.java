/*
 * Binds each TemperatureManualListBean to a list row that shows its date and average temperature,
 * and passes row taps to an optional listener. For each row, convert reads the unit preference,
 * formats the bean's millisecond time for the device language, converts to Fahrenheit when that
 * unit is chosen, and attaches a click handler that reports the bean and its position. setDatas
 * replaces the backing list with a shallow copy, so later changes to the caller's list don't reach
 * the adapter.
 */
package com.valbelia.fundo.btnotification.newui2.temperature;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbelia.fundo.btnotification.R;
import com.valbelia.utils.DateUtils;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.pelrinor.weloopbtsmartdevice.util.Utils;
import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TemperatureManualMeasureListAdapter extends CommonAdapter<TemperatureManualListBean> {

    /**
     * Optional. It is read when a click happens, so it can be set before or after rows are bound.
     */
    private AdapterItemClickListener adapterItemClickListener;
    public void setAdapterItemClickListener(AdapterItemClickListener listener){
        this.adapterItemClickListener = listener;
    }

    public TemperatureManualMeasureListAdapter(Context context, List<TemperatureManualListBean> datas) {
        super(context, R.layout.ui2_item_temperature_manual_measure_list, datas);
    }

    @Override
    protected void convert(ViewHolder holder, TemperatureManualListBean bean, int position) {
        LinearLayout contentView = holder.getView(R.id.ll_item_content);
        TextView tvTime = holder.getView(R.id.tv_time);
        TextView tvAvgTemperatureReminder = holder.getView(R.id.tv_avg_temperature_reminder);
        TextView tvTemperature = holder.getView(R.id.tv_temperature);
        TextView tvTemperatureUnit = holder.getView(R.id.tv_temperature_unit);

        // True only when the stored USER/UNIT_TEMPERATURE value is "NO", which selects Fahrenheit.
        // A missing value defaults to "YES" (Celsius). The value is read on every bind, so a unit
        // change shows on the next redraw.
        boolean UNIT_TEMPERATURE = SharedPreUtil.getParam(mContext, "USER", "UNIT_TEMPERATURE", "YES").equals("NO");

        if(bean != null){
            tvAvgTemperatureReminder.setSelected(true);
            // 中文一种格式,其余一种格式
            Long longtime = Long.parseLong(bean.time);
            // bean.time holds epoch milliseconds as a string. A non-numeric value makes the parse
            // above throw NumberFormatException.
            Date date = new Date(longtime);
            if(Utils.getLanguage().contains("zh")){
                String time = DateUtils.formatDate_yyyy_MM_WithSymbol(date,".");//2021.01
                tvTime.setText(time);
            }else {
                String time = DateUtils.formatDate_MM_yyyy_WithSymbol(date,".");//01.2021
                tvTime.setText(time);
            }
            // avgTemperature is Celsius. For example, 36.5 becomes 36.5 * 1.8 + 32, about 97.7,
            // and is shown with the ℉ sign as its unit.
            double temperature = bean.avgTemperature;
            if (UNIT_TEMPERATURE) { // 华氏
                temperature = temperature * 1.8f + 32;
                tvTemperatureUnit.setText("\u2109");
            } else {
                tvTemperatureUnit.setText(mContext.getResources().getString(R.string.temperature_unit));
            }
            tvTemperature.setText(Utils.setformat(1, temperature));
        }
        // 点击事件
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The handler is attached even when bean is null, so a null bean can be reported
                // to the listener.
                if (adapterItemClickListener!=null){
                    adapterItemClickListener.onItemClick(v, bean, position);
                }
            }
        });
    }

    /**
     * Swaps in a shallow copy of the given list without notifying the list view, so callers must
     * trigger a refresh themselves.
     */
    public void setDatas(ArrayList<TemperatureManualListBean> sleepRecordBeans) {
        this.mDatas = (ArrayList<TemperatureManualListBean>) sleepRecordBeans.clone();
    }

    /**
     * Callback for row taps. The view is the tapped content layout.
     */
    public interface AdapterItemClickListener{
        void onItemClick(View view, TemperatureManualListBean bean, int position);
    }
}
