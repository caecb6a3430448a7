/*
 * Fills each row of ui2_layout_sport_detail_item_common with a title, a value and an optional unit
 * taken from a HeaderListItemEntity; the base CommonAdapter calls convert for each row it shows.
 */
package com.valbelia.fundo.btnotification.newui2.sport;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.btnotification.newui2.sport.entity.HeaderListItemEntity;
import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.List;

public class HeaderListAdapter extends CommonAdapter<HeaderListItemEntity> {

    public HeaderListAdapter(Context context, List<HeaderListItemEntity> datas) {
        super(context, R.layout.ui2_layout_sport_detail_item_common, datas);
    }

    @Override
    protected void convert(ViewHolder viewHolder, HeaderListItemEntity item, int position) {
        TextView tvItemTitle = viewHolder.getView(R.id.tv_item_title);
        TextView tvItemValue = viewHolder.getView(R.id.tv_item_value);
        TextView tvItemValueUnit = viewHolder.getView(R.id.tv_item_value_unit);
        // Rows are reused, so the unit view is made visible again before new data arrives; a row
        // hidden earlier for an empty unit would otherwise stay hidden.
        tvItemValueUnit.setVisibility(View.VISIBLE);
        // A null item leaves whatever text the reused row last showed.
        if (null != item) {
            tvItemTitle.setText(item.itemTitle);
            tvItemValue.setText(item.itemValue);
            tvItemValueUnit.setText(item.itemValueUnit);
            if (TextUtils.isEmpty(item.itemValueUnit)) tvItemValueUnit.setVisibility(View.GONE);
        }
    }
}
