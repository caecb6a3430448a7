/*
 * Binds ContactsData rows into the ui2_item_common_contacts row layout, showing name and phone,
 * and forwards edit-icon clicks to an optional listener together with the row position and item.
 */
package com.valbelia.fundo.btnotification.newui2.contacts;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbelia.fundo.btnotification.R;
import com.pelrinor.weloopbtsmartdevice.data.greendao.ContactsData;
import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.List;

public class ContactsListAdapter extends CommonAdapter<ContactsData> {

	/**
	 * May be null; in that case edit clicks do nothing.
	 */
	private CustomClickListener customClickListener;

	public void setCustomClickListener(CustomClickListener customClickListener) {
		this.customClickListener = customClickListener;
	}

	public ContactsListAdapter(Context context, List<ContactsData> datas) {
		super(context, R.layout.ui2_item_common_contacts, datas);
	}


	@Override
	protected void convert(ViewHolder holder, final ContactsData item, final int position) {
		final TextView tv_name = holder.getView(R.id.tv_name);
		final TextView tv_phone = holder.getView(R.id.tv_phone);
		final ImageView iv_edit = holder.getView(R.id.iv_edit);

		if (item != null) {
			tv_name.setText(item.getName());
			tv_phone.setText(item.getPhone());
			iv_edit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is read when the click happens, so setting it after rows are
					// bound still takes effect.
					if (customClickListener != null)
						customClickListener.onEdit(v, position, item);
				}
			});
		}
	}

	/**
	 * Only swaps the list reference; the list redraws once notifyDataSetChanged is called.
	 */
	public void setDatas(List<ContactsData> datas) {

		this.mDatas = datas;
	}

	public interface CustomClickListener {
		void onEdit(View v, int position, ContactsData item);
	}

}
