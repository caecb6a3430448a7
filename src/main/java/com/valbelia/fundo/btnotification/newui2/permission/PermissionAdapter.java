/*
 * Binds each PermissionEntity to one row of the permission settings list. The name and description
 * resource IDs become text, and the enable flag becomes an enabled or disabled label. A row whose
 * description resolves to empty text hides that view.
 */
package com.valbelia.fundo.btnotification.newui2.permission;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.valbelia.fundo.btnotification.R;

import java.util.List;

public class PermissionAdapter extends BaseQuickAdapter<PermissionEntity, PermissionAdapter.PermissionViewHolder> {
    public PermissionAdapter(List<PermissionEntity> data) {
        super(R.layout.ui2_item_permision_settings, data);
    }

    @Override
    protected void convert(PermissionViewHolder helper, PermissionEntity item) {
        TextView tvName = helper.getView(R.id.tv_name);
        TextView tvDescription = helper.getView(R.id.tv_description);
        TextView tvStatus = helper.getView(R.id.tv_status);
        helper.getView(R.id.item_divider);


        // A null item sets nothing, so the recycled row keeps whatever it showed before.
        if (item != null) {
            tvName.setText(item.getNameResId());
            tvDescription.setText(item.getDescriptionResId());
            tvStatus.setText(item.isEnable() ? R.string.permission_enable : R.string.permission_disable);

            // The check is on the resolved text, not the resource ID, so a description that is
            // empty in the current locale collapses the row to name and status only.
            if (TextUtils.isEmpty(tvDescription.getText().toString())) {
                tvDescription.setVisibility(View.GONE);
            } else {
                tvDescription.setVisibility(View.VISIBLE);
            }
        }
    }

    public static class PermissionViewHolder extends BaseViewHolder {
        public PermissionViewHolder(View itemView) {
            super(itemView);
        }
    }
}
