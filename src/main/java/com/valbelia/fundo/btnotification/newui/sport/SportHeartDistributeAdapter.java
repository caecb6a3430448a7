/*
 * List adapter for heart-rate zone rows, where each row shows a coloured dot, a zone name and the
 * bean's minutes followed by the minute label. Colour and name are picked by row position, not by
 * anything in the bean. Rows must therefore come in the order warm-up, fat burning, aerobic
 * endurance, anaerobic endurance, limit.
 */
package com.valbelia.fundo.btnotification.newui.sport;

import android.content.Context;
import android.content.res.Resources;
import android.widget.TextView;

import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.view.CirclePointView;
import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.List;

public class SportHeartDistributeAdapter extends CommonAdapter<HeartDistributeBean> {

    /**
     * Five colour resources that match mNames by index; position % length makes a sixth row reuse
     * the first colour and name.
     */
    private static int[] mColors = new int[]{
            R.color.distribute_color_1,
            R.color.distribute_color_2,
            R.color.distribute_color_3,
            R.color.distribute_color_4,
            R.color.distribute_color_5

    };

    /**
     * Static, but rebuilt in each constructor from that adapter's context, so the most recent
     * adapter's strings apply to every instance.
     */
    private static String[] mNames;

    public SportHeartDistributeAdapter(Context context, List<HeartDistributeBean> datas) {
        super(context, R.layout.item_heart_distribution, datas);
        mNames = new String[]{
                mContext.getResources().getString(R.string.warm_up),
                mContext.getResources().getString(R.string.fat_burning),
                mContext.getResources().getString(R.string.aerobic_endurance),
                mContext.getResources().getString(R.string.anaerobic_endurance),
                mContext.getResources().getString(R.string.limit)
        };
    }

    @Override
    protected void convert(ViewHolder holder, final HeartDistributeBean bean, final int position) {
        final CirclePointView pointView = (CirclePointView) holder.getView(R.id.circle_point_view);
        TextView tvName = (TextView) holder.getView(R.id.tv_name);
        TextView tvScore = (TextView) holder.getView(R.id.tv_score);
        // A null bean leaves the row's views as they were, including content from a recycled row.
        if (bean != null) {
            Resources resources = mContext.getResources();
            pointView.setColor(resources.getColor(mColors[position % mColors.length]));
            tvName.setText(mNames[position % mNames.length]);
            tvScore.setText(String.valueOf(bean.minute) + mContext.getResources().getString(R.string.minute_text));
        }
    }

    public void setDatas(List<HeartDistributeBean> datas) {
        // Only swaps the list reference; nothing here notifies the list, so the view does not
        // redraw from this call alone.
        this.mDatas = datas;
    }
}
