/*
 * Binds Oxygen records to rows of an AbsListView adapter: each row shows the record's hour, its
 * oxygen value and a status text and indicator color chosen by value range. Colors come from color
 * resources unless the current theme defines its own attributes. setDatas swaps the backing list
 * without notifying, so the caller must call notifyDataSetChanged afterwards.
 */
package com.valbelia.fundo.btnotification.newui2.oxygen;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.view.IndicatorView;
import com.pelrinor.weloopbtsmartdevice.data.greendao.Oxygen;
import com.pelrinor.weloopbtsmartdevice.util.Utils;
import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.List;

public class OxygenListAdapterUI2 extends CommonAdapter<Oxygen> {
    public OxygenListAdapterUI2(Context context, List<Oxygen> datas) {
        super(context, R.layout.ui2_item_oxygen_layout, datas);
    }

    @Override
    protected void convert(ViewHolder holder, Oxygen item, int position) {
        // Views come from the row holder, so a reused row must have every field set again below.
        IndicatorView indicatorView = holder.getView(R.id.indicator_view);
        TextView tvTime = holder.getView(R.id.tv_time);
        TextView tvOxygenNum = holder.getView(R.id.tv_oxygen_num);
        TextView tvStatus = holder.getView(R.id.tv_status);

        if (item != null) {
            tvTime.setText(item.getHour());

            // Empty or non-numeric oxygen text counts as 0 and so lands in the abnormal range.
            int oxygenNum = 0;
            try {
                if (!TextUtils.isEmpty(item.getOxygen())) {
                    oxygenNum = Integer.parseInt(item.getOxygen());
                }
            } catch (Exception e) {
                // malformed value: keep 0
            }

            // Resource colors serve as defaults when a theme attribute is missing.
            int normalColor = mContext.getResources().getColor(R.color.oxygen_detail_normal_color);
            int lowColor = mContext.getResources().getColor(R.color.oxygen_detail_low_color);
            int abnColor = mContext.getResources().getColor(R.color.oxygen_detail_abnormal_color);
            TypedArray typedArray = mContext.obtainStyledAttributes(new int[]{
                    R.attr.style_oxygen_detail_normal_color,
                    R.attr.style_oxygen_detail_low_color,
                    R.attr.style_oxygen_detail_abnormal_color,
            });
            if (typedArray != null) {
                normalColor = typedArray.getColor(0, normalColor);
                lowColor = typedArray.getColor(1, lowColor);
                abnColor = typedArray.getColor(2, abnColor);
                typedArray.recycle();
            }

            indicatorView.setVisibility(View.GONE);
            tvStatus.setVisibility(View.GONE);
            // At 95 or above the reading is normal and capped at 100, so 103 shows as 100; from 1
            // to 94 it is low; 0 or below is abnormal and shown as 0.
            if (oxygenNum >= 95) {
                oxygenNum = oxygenNum > 100 ? 100 : oxygenNum;
                indicatorView.setColor(normalColor);
                tvStatus.setText(mContext.getString(R.string.good_blood_pressure));
            } else if (oxygenNum > 0) {
                indicatorView.setColor(lowColor);
                tvStatus.setText(mContext.getString(R.string.low_blood_pressure));
            } else {
                oxygenNum = oxygenNum >= 0 ? oxygenNum : 0;
                indicatorView.setColor(abnColor);
                tvStatus.setText(mContext.getString(R.string.abnormal));
            }
            tvOxygenNum.setText(String.valueOf(oxygenNum));
        }

        // Chinese locales get a larger status text size: 16sp against 14sp.
        if (Utils.getLanguage().contains("zh")) {
            tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        } else {
            tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }
    }

    /**
     * Replaces the list reference only; the activity calls notifyDataSetChanged right after.
     */
    public void setDatas(List<Oxygen> datas) {
        mDatas = datas;
    }
}
