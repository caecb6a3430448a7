/*
 * Feeds a list view exactly one row that shows a single Bluetooth device's name and connection
 * state. Both values are fixed when the adapter is built, so showing a new state needs a new
 * adapter. getView inflates a row, or reuses one through a ViewHolder kept in the view's tag. It
 * then sets text sizes by device language and picks the state text and view visibility from the
 * stored state code.
 */
package com.pelrinor.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jinyichen.healthday.R;
import com.pelrinor.weloopbtsmartdevice.util.Utils;

public class BleConnectAdapter extends BaseAdapter {
	/** 上下文对象的引用 */
	private Context context;
	/**
	 * Written into the row only when it is non-empty.
	 */
	private String deviceName;
	/**
	 * Codes 1 and 2 follow the comment in getView; 0 shows the same as 1, and any other code
	 * leaves the state views as the layout, or a reused row, left them.
	 */
	private int deviceState;
	public static final String TAG = BleConnectAdapter.class.getSimpleName();

	private LayoutInflater mInflater;

	public final class ViewHolder {
		public TextView content;
		public TextView state;
		public TextView show;
		public LinearLayout layout;
		public ImageView iv;
	}

	/**
	 * 构造方法
	 * @param context 上下文对象引用
	 */
	public BleConnectAdapter(Context context, int deviceState, String deviceName) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.deviceName = deviceName;
		this.deviceState = deviceState;
	}

	@Override
	public int getCount() {
		// Always one row, whatever the name or state.
		return 1;
	}

	@Override
	public Object getItem(int position) {
		// There is no backing data object, so getItem always returns null.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView ==  null) {
			holder = new ViewHolder();
			// Inflated with a null parent, so the layout params of the XML root are not applied.
			convertView = mInflater.inflate(R.layout.recyclerview_item_layout, null);
			holder.content = convertView.findViewById(R.id.RecyclerView_link_ble_txt);
			holder.state = convertView.findViewById(R.id.RecyclerView_link_blename_txt);
			holder.show = convertView.findViewById(R.id.CENTER_ADDDEVICE);
			holder.layout = convertView.findViewById(R.id.item_layout);
			holder.iv = convertView.findViewById(R.id.recy_iv);
			// Caching the holder in the tag lets a reused row skip the five findViewById lookups.
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
        }

		// Chinese keeps the layout's sizes, Italian gets state 11 and name 14, and any other
		// language gets 14 for both.
		String language = Utils.getLanguage();
		if(!language.equals("zh")){
			if (language.equals("it")){
				holder.state.setTextSize(11);
				holder.content.setTextSize(14);
			}else {
				holder.state.setTextSize(14);
				holder.content.setTextSize(14);
			}

		}
		// A null or empty name leaves whatever text the row already shows.
		if(!TextUtils.isEmpty(deviceName))
			holder.content.setText(deviceName);
		//1：正在连接，2：连接成功
		if (deviceState == 2){
			holder.content.setVisibility(View.VISIBLE);
			holder.state.setVisibility(View.VISIBLE);
			holder.show.setVisibility(View.GONE);
			holder.iv.setVisibility(View.VISIBLE);
			holder.state.setText(R.string.connected);
		}else if (deviceState == 1){
			holder.content.setVisibility(View.VISIBLE);
			holder.state.setVisibility(View.VISIBLE);
			holder.show.setVisibility(View.GONE);
			holder.state.setText(R.string.bluetooth_connecting);
			holder.iv.setVisibility(View.VISIBLE);
		}else if (deviceState == 0){
			holder.content.setVisibility(View.VISIBLE);
			holder.state.setVisibility(View.VISIBLE);
			holder.show.setVisibility(View.GONE);
			holder.state.setText(R.string.bluetooth_connecting);
			holder.iv.setVisibility(View.VISIBLE);
		}

		return convertView;
	}
}
