/*
 * Feeds a list of row beans to a RecyclerView using the ui2_item_heart_detail layout, and draws
 * each row's samples in its HeartPathViewUI2.
 */
package com.valbelia.fundo.btnotification.newui2.ecg;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.view.HeartPathViewUI2;

import java.util.List;

public class HeartCheckDetailAdapterUI2 extends BaseQuickAdapter<HeartCheckDetailBean, BaseViewHolder> {
    public HeartCheckDetailAdapterUI2(List<HeartCheckDetailBean> data) {
        super(R.layout.ui2_item_heart_detail, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, HeartCheckDetailBean item) {
        HeartPathViewUI2 heartPathView = helper.getView(R.id.heart_path_view);
        // A null item skips setData, so the recycled view keeps whatever it drew before.
        if(item!=null){
            heartPathView.setData(item.getDataList());
        }
    }

    public void setDatas(List<HeartCheckDetailBean> detailBeans) {
        // Swaps the backing list without sending any change notification. Callers must refresh the
        // adapter afterwards, as handleMessage does.
        mData = detailBeans;
    }
}
