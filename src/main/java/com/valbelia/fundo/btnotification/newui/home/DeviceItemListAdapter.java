/*
 * Binds each DevicePageItemBean to one row of the device item layout, using the view holder from
 * the CommonAdapter base. For every row, convert sets the icon, label and reminder text, shows or
 * hides the toggle, red point, arrow and divider, and sizes the divider. It then wires the toggle
 * and the content area to the single listener set through setDeviceItemClickListener. A toggle
 * click flips isToggleChecked on the bean itself, so the bean list held by the adapter is the
 * state that later rebinds read back.
 */
package com.valbelia.fundo.btnotification.newui.home;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.view.CirclePointView;
import com.pelrinor.weloopbtsmartdevice.util.Utils;
import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.List;

public class DeviceItemListAdapter extends CommonAdapter<DevicePageItemBean> {

    public DeviceItemListAdapter(Context context, List<DevicePageItemBean> datas) {
        super(context, R.layout.layout_device_item, datas);
    }

    @Override
    protected void convert(ViewHolder holder, final DevicePageItemBean item, final int position) {
        ImageView iv_item_icon = holder.getView(R.id.iv_item);
        TextView tv_item_content = holder.getView(R.id.tv_item_name);
        TextView tv_item_reminder = holder.getView(R.id.tv_item_reminder);
        ToggleButton tb_item = holder.getView(R.id.tb_item);
        CirclePointView circlePointView = holder.getView(R.id.circle_point_view);
        ImageView iv_item_arrow = holder.getView(R.id.iv_item_arrow);
        View divider = holder.getView(R.id.divider);
        LinearLayout ll_content = holder.getView(R.id.ll_content);
        if (item != null) {
            // The drawable is set first so the row always has an icon; getResourceId falls back to
            // the same drawable when the theme does not define the attribute.
            iv_item_icon.setImageResource(item.defaultImageId);
            // imageId holds a theme attribute id, not a drawable id; resolving it against the
            // context's theme lets the icon follow the active skin.
            TypedArray ta = mContext.obtainStyledAttributes(new int[]{item.imageId});
            if (ta != null) {
                iv_item_icon.setImageResource(ta.getResourceId(0, item.defaultImageId));
                ta.recycle();
            }
            tv_item_content.setText(item.contentStringId);
            tv_item_reminder.setText(item.reminderString);
            if (item.isShowToggle) {
                tb_item.setVisibility(View.VISIBLE);
            } else {
                tb_item.setVisibility(View.GONE);
            }
            if (item.isShowRedPoint) {
                circlePointView.setVisibility(View.VISIBLE);
            } else {
                circlePointView.setVisibility(View.GONE);
            }
            if (item.isShowArrow) {
                iv_item_arrow.setVisibility(View.VISIBLE);
            } else {
                iv_item_arrow.setVisibility(View.GONE);
            }
            if (item.isShowDivider) {
                divider.setVisibility(View.VISIBLE);
            } else {
                divider.setVisibility(View.GONE);
            }
            // The low type, and any unknown type, draws a 0.5dp line inset 10dp on each side; the
            // high type draws a full-width 10dp band with no margins. The cast requires the
            // divider's parent to be a LinearLayout.
            if (item.dividerType == DevicePageItemBean.TYPE_DIVIDER_LOW) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) divider.getLayoutParams();
                layoutParams.height = Utils.dip2pixel(mContext, 0.5f);
                layoutParams.leftMargin = Utils.dip2px(mContext, 10);
                layoutParams.rightMargin = Utils.dip2px(mContext, 10);
                divider.setLayoutParams(layoutParams);
            } else if (item.dividerType == DevicePageItemBean.TYPE_DIVIDER_HIGH) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) divider.getLayoutParams();
                layoutParams.height = Utils.dip2px(mContext, 10);
                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = 0;
                divider.setLayoutParams(layoutParams);
            } else {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) divider.getLayoutParams();
                layoutParams.height = Utils.dip2pixel(mContext, 0.5f);
                layoutParams.leftMargin = Utils.dip2px(mContext, 10);
                layoutParams.rightMargin = Utils.dip2px(mContext, 10);
                divider.setLayoutParams(layoutParams);
            }
            // Set on every bind, because a recycled row still shows the checked state of whatever
            // item it displayed before.
            tb_item.setChecked(item.isToggleChecked);

            tb_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bean is flipped first and the button is then set from it, so model and
                    // view agree, and the listener receives the new value.
                    item.isToggleChecked = !item.isToggleChecked;
                    tb_item.setChecked(item.isToggleChecked);
                    if (deviceItemClickListener != null) {
                        // position is captured at bind time and is the index into the adapter's
                        // data list.
                        deviceItemClickListener.onToggleClick(v, item.isToggleChecked, position, item);
                    }
                }
            });

            ll_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (deviceItemClickListener != null) {
                        deviceItemClickListener.onItemClick(v, position, item);
                    }
                }
            });
        }
    }

    /**
     * One listener is shared by all rows; while it is null, a toggle click still flips the bean
     * but nothing else is notified.
     */
    private DeviceItemClickListener deviceItemClickListener;

    /**
     * Only the list reference is replaced; the list redraws with the new data after
     * notifyDataSetChanged is called.
     */
    public void setDatas(List<DevicePageItemBean> datas) {
        this.mDatas = datas;
    }

    public void setDeviceItemClickListener(DeviceItemClickListener deviceItemClickListener) {
        this.deviceItemClickListener = deviceItemClickListener;
    }

    /**
     * onToggleClick receives the checked value after the flip; onItemClick fires on taps on the
     * row's content area.
     */
    public interface DeviceItemClickListener{
        void onToggleClick(View v, boolean isCheck, int position, DevicePageItemBean item);

        void onItemClick(View v, int position, DevicePageItemBean item);
    }
}
