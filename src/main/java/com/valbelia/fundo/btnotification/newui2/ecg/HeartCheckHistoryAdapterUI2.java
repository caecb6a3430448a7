/*
 * Binds each Ecg to one history row, showing its heart value from Utils.getHeart and its binTime
 * read as epoch milliseconds, formatted as yyyy-MM-dd HH:mm:ss.
 */
package com.valbelia.fundo.btnotification.newui2.ecg;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.valbelia.fundo.btnotification.R;
import com.pelrinor.weloopbtsmartdevice.data.greendao.Ecg;
import com.pelrinor.weloopbtsmartdevice.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class HeartCheckHistoryAdapterUI2 extends BaseQuickAdapter<Ecg, BaseViewHolder> {
    SimpleDateFormat sdf = Utils.setSimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public HeartCheckHistoryAdapterUI2(List<Ecg> data) {
        super(R.layout.ui2_item_heart_history, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Ecg item) {
        helper.setText(R.id.tv_heart, Utils.getHeart(item));
        Calendar now = Calendar.getInstance();
        // binTime is a string of epoch milliseconds; a non-numeric value makes Long.parseLong
        // throw NumberFormatException while the row is bound.
        now.setTimeInMillis(Long.parseLong(item.getBinTime()));
        helper.setText(R.id.tv_time, sdf.format(now.getTime()));
    }

    /**
     * Replaces the shown list without notifying the RecyclerView; callers must call
     * notifyDataSetChanged afterwards.
     */
    public void setDatas(List<Ecg> data) {
        this.mData = data;
    }
}
