/*
 * List adapter for per-segment pace rows, numbered from 1. Each row shows its value as mm:ss
 * through PaceUtils.seconds2mmss and a bar whose progress is scaled against the maximum given at
 * construction.
 */
package com.valbelia.fundo.btnotification.newui.sport;

import android.content.Context;
import android.widget.TextView;

import com.obvelio.utils.PaceUtils;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.view.SpeedView;
import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.List;

public class SportSpeedAdapter extends CommonAdapter<Long> {

    /**
     * Bounds fixed at construction; convert scales every row against mMaxSpeed.
     */
    private long mMaxSpeed;
    private long mMinSpeed;


    public SportSpeedAdapter(Context context, List<Long> datas,long maxSpeed, long minSpeed) {
        super(context, R.layout.item_speed, datas);
        mMaxSpeed = maxSpeed;
        mMinSpeed = minSpeed;
    }

    @Override
    protected void convert(ViewHolder holder, final Long item, final int position) {
        TextView tvPosition = (TextView) holder.getView(R.id.tv_position);
        SpeedView speedView = (SpeedView) holder.getView(R.id.speed_view);
        TextView tvSpeed = (TextView) holder.getView(R.id.tv_speed);
        if (item != null) {
            tvPosition.setText(String.valueOf(position+1));
            tvSpeed.setText(PaceUtils.seconds2mmss(item));
            // A zero or negative maximum would make the scaling meaningless, so the bar is shown
            // empty instead.
            if (mMaxSpeed > 0) {
                // 进度按最大配速的3/4缩放，上限100
                int progress = Math.round(item * 1.0f / mMaxSpeed * 100 /4*3);
                speedView.setProgress(progress > 100 ? 100 : progress);
            } else {
                speedView.setProgress(0);
            }
        }
    }
}
