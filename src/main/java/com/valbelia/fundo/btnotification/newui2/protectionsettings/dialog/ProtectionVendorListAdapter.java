/*
 * Binds each vendor's name into the row layout's text view for the vendor picker dialog.
 */
package com.valbelia.fundo.btnotification.newui2.protectionsettings.dialog;

import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.valbelia.fundo.btnotification.R;

import java.util.List;

public class ProtectionVendorListAdapter extends BaseQuickAdapter<ProtectionVendorEntity, ProtectionVendorListAdapter.MyViewHolder> {

    public ProtectionVendorListAdapter(List<ProtectionVendorEntity> datas) {
        super(R.layout.ui2_item_protection_vendor, datas);
    }

    @Override
    protected void convert(MyViewHolder helper, ProtectionVendorEntity item) {
        TextView tv_name = helper.getView(R.id.tv_name);
        // Null entries are skipped, leaving whatever text the row already has.
        if (item != null) {
            tv_name.setText(item.name);
            int position = helper.getLayoutPosition();
        }
    }

    /**
     * Replaces the backing list without notifying; the caller must call notifyDataSetChanged
     * afterwards, as the dialog does.
     */
    public void setDatas(List<ProtectionVendorEntity> datas) {
        this.mData = datas;
    }

    /**
     * Holder type handed to the generic base adapter; it adds nothing beyond BaseViewHolder.
     */
    public static class MyViewHolder extends com.chad.library.adapter.base.BaseViewHolder {
        public MyViewHolder(View view) {
            super(view);
        }
    }
}
