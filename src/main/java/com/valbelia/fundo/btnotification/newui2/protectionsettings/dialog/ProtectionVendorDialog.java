/*
 * Shows a full-width pick list of protection vendors anchored to the bottom of the screen, and
 * reports the tapped vendor to the caller. onCreateView builds an empty list, wires the views and
 * click handlers, and only then registers on EventBus. That order matters because the sticky
 * vendor event that fills the list needs mAdapter to exist already. The fragment reads the vendor
 * list on clicks and the adapter draws it; each event replaces the list for both. An item tap or
 * the cancel text dismisses the dialog, and the listener, if set, runs first.
 */
package com.valbelia.fundo.btnotification.newui2.protectionsettings.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.valbelia.bluetooth.utils.Log;
import com.valbelia.fundo.btnotification.R;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressWarnings("all")
public class ProtectionVendorDialog extends DialogFragment {

    private static final String TAG = ProtectionVendorDialog.class.getSimpleName();

    Dialog mDialog;
    Window mWindow;
    RecyclerView rvVendor;
    TextView tvCancel;

    ProtectionVendorListAdapter mAdapter;
    /**
     * Backing list read by the item-click handler; it is kept non-null and replaced whole by each
     * vendor event.
     */
    List<ProtectionVendorEntity> mDatas;

    /**
     * Optional; when it is null, taps still dismiss the dialog but nothing is reported.
     */
    DialogItemClickListener itemClickListener;

    public void setItemClickListener(DialogItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.ui2_dialog_protection_vendor, container, false);
        initData();
        initView(v);
        initEvent();
        // Must stay after initView: a sticky event posted earlier is delivered during registration
        // and calls mAdapter.setDatas.
        registerEventBus();
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        mDialog = getDialog();
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.setCancelable(true);

        int width = getResources().getDisplayMetrics().widthPixels;
        mWindow = mDialog.getWindow();

        // Stretches the window across the screen, sizes it to the list, pins it to the bottom edge
        // and clears the default background.
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;

        mWindow.setAttributes(lp);
        mWindow.setWindowAnimations(R.style.PopWindowAnimStyle);
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void initData() {
        if (mDatas == null) {
            mDatas = new ArrayList<>();
        }
    }

    private void initView(View v) {
        rvVendor = v.findViewById(R.id.rv_vendor);
        tvCancel = v.findViewById(R.id.tv_cancel);

        // The adapter gets the same list object as mDatas, so both see identical contents until an
        // event swaps them.
        mAdapter = new ProtectionVendorListAdapter(mDatas);

        rvVendor.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvVendor.setAdapter(mAdapter);
    }

    private void initEvent() {
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                Log.d(TAG, "onItemClick: position = " + position);
                if (itemClickListener != null) {
                    ProtectionVendorEntity vendorEntity = null;
                    // Guards against positions outside the list, for example position 3 with two
                    // vendors; the listener then receives null as the selected entity.
                    if (position >= 0 && position < mDatas.size()) {
                        vendorEntity = mDatas.get(position);
                    }
                    itemClickListener.onItemClick(adapter, view, position, vendorEntity);
                }
                dismiss();
            }
        });
    }

    /**
     * Sticky, on the main thread: the last posted vendor list reaches the dialog even if it was
     * posted before the dialog was shown.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onProtectionVendorEvent(MessageEvent.ProtectionVendorEvent event) {
        mDatas = event.datas;
        if (mDatas == null) {
            mDatas = new ArrayList<>();
        }
        // setDatas only swaps the list, so this explicit full refresh is what redraws the rows.
        mAdapter.setDatas(mDatas);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView; the isRegistered checks keep repeated calls
        // harmless.
        unRegisterEventBus();
    }

    protected void registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void unRegisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    public interface DialogItemClickListener {
        void onItemClick(BaseQuickAdapter adapter, View view, int position, ProtectionVendorEntity selectedData);
    }
}
