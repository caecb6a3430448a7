/*
 * Supplies rows of HeartManualListBean summaries, each showing a formatted time and the average
 * heart rate. Taps on a row's content area are passed to an AdapterItemClickListener, if one is
 * set, with the bean and its position. setDatas replaces the backing list with a clone of a
 * CopyOnWriteArrayList.
 */
package com.valbelia.fundo.btnotification.newui2.heart;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbelia.fundo.btnotification.R;
import com.valbelia.utils.DateUtils;
import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HeartManualMeasureListAdapterUI2 extends CommonAdapter<HeartManualListBean> {
    /**
     * Stays null until setAdapterItemClickListener is called; taps before then are ignored.
     */
    private AdapterItemClickListener adapterItemClickListener;

    public void setAdapterItemClickListener(AdapterItemClickListener adapterItemClickListener) {
        this.adapterItemClickListener = adapterItemClickListener;
    }

    public HeartManualMeasureListAdapterUI2(Context context, List<HeartManualListBean> datas) {
        super(context, R.layout.ui2_item_heart_manual_measure_list, datas);
    }

    @Override
    protected void convert(ViewHolder viewHolder, final HeartManualListBean itemData, final int position) {
        LinearLayout llItemContent = viewHolder.getView(R.id.ll_item_content);
        TextView tvTime = viewHolder.getView(R.id.tv_time);
        TextView tvHeartRate = viewHolder.getView(R.id.tv_heart_rate);
        // For a null bean the text views keep what a recycled row showed. The click listener is
        // still attached and would pass null.
        if (itemData != null) {
            tvTime.setText(DateUtils.formateDate_yyyyMMdd_HHmm(itemData.time));
            tvHeartRate.setText(String.valueOf(itemData.avgHeart));

        }
        // A new listener is attached on each bind so the captured bean and position belong to the
        // row being shown now.
        llItemContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapterItemClickListener != null) {
                    adapterItemClickListener.onItemClick(v, itemData, position);
                }
            }
        });
    }

    /**
     * Cloning gives the adapter its own shallow copy, so later edits to the caller's list do not
     * reach it. No notifyDataSetChanged is issued here.
     */
    public void setDatas(CopyOnWriteArrayList<HeartManualListBean> copyOnWriteArrayList) {
        this.mDatas = (CopyOnWriteArrayList<HeartManualListBean>) copyOnWriteArrayList.clone();
    }


    /**
     * Callback for row taps, receiving the tapped view, the row's bean and its position.
     */
    public interface AdapterItemClickListener {
        void onItemClick(View view, HeartManualListBean data, int position);

    }


}
