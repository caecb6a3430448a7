/*
 * Runs a time-limited Bluetooth LE scan and lists each watch found once, keyed by address.
 * scanDevice is the single switch for starting and stopping: it owns isScanning, the auto-stop
 * timer on mHandler, the scanning indicator and the button text. Scan callbacks post to the UI
 * thread, where addDevice is the only writer of mDevices, the same list mAdapter reads. Picking a
 * row stops the scan, asks KCTBluetoothManager to connect and closes with RESULT_OK.
 */
package com.valbelia.fundo.btnotification.newui2.device;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.obvelio.base.adapter.RecyclerViewAdapter;
import com.obvelio.fundo.activity.BaseActivity;
import com.valbelia.bluetooth.KCTBluetoothManager;
import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.callback.ScanCallback;
import com.valbelia.bluetooth.le.scanner.ScanSettings;
import com.valbelia.bluetooth.utils.Log;
import com.valbelia.fundo.btnotification.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the watches around through KCTBluetoothManager's scan and lists them; picking one stops the
 * scan, connects it and returns RESULT_OK. MainService binds the watch once it is connected.
 */
public class DeviceScanActivity extends BaseActivity {
    private static final String TAG = DeviceScanActivity.class.getSimpleName();

    /**
     * Thirty seconds, in milliseconds, before mStopScanRunnable ends a scan.
     */
    private static final long SCAN_PERIOD = 30000;

    TextView titleTextView;
    RecyclerView listView;
    TextView scanningIndicate;
    TextView tvSearch;

    private Unbinder unbinder;

    /**
     * A main-looper handler, so the timed stop runs on the same thread as the clicks and
     * addDevice.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final List<BluetoothLeDevice> mDevices = new ArrayList<>();

    private RecyclerViewAdapter<BluetoothLeDevice> mAdapter;

    private boolean isScanning;

    private final Runnable mStopScanRunnable = () -> scanDevice(false);

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, BluetoothLeDevice device) {
            // Results are moved to the UI thread because mDevices and the adapter are only changed
            // there.
            runOnUiThread(() -> addDevice(device));
        }

        @Override
        public void onBatchScanResults(List<BluetoothLeDevice> devices) {
            runOnUiThread(() -> {
                for (BluetoothLeDevice device : devices) {
                    addDevice(device);
                }
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.w(TAG, "onScanFailed " + errorCode);
            // A failed scan is turned off through scanDevice, so isScanning and the button return
            // to the idle state.
            runOnUiThread(() -> scanDevice(false));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_scan);
        unbinder = ButterKnife.bind(this);

        titleTextView.setText(R.string.device_scan_title);
        listView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new RecyclerViewAdapter<BluetoothLeDevice>(mDevices) {
            @Override
            public int getLayoutId(int viewType) {
                return R.layout.item_device_scan;
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, BluetoothLeDevice device, int position) {
                TextView nameTextView = holder.findViewById(R.id.device_name);
                TextView addressTextView = holder.findViewById(R.id.device_address);
                nameTextView.setText(TextUtils.isEmpty(device.getName()) ? getString(R.string.device_scan_unknown_name) : device.getName());
                addressTextView.setText(device.getAddress());
                holder.setTag(position);
                // The row's position is stored as a tag and read back on click. Positions stay
                // valid because entries are only appended or replaced in place, and a clear
                // notifies the whole list.
                holder.setOnClickListener(v -> onPickDevice(mDevices.get((Integer) v.getTag())));
            }
        };
        listView.setAdapter(mAdapter);

        // Scanning starts as soon as the screen opens.
        scanDevice(true);
    }

    @Override
    protected void onDestroy() {
        // The scan is stopped before unbind because scanDevice still writes to the bound
        // scanningIndicate and tvSearch; this also drops the pending timed stop.
        scanDevice(false);
        unbinder.unbind();
        super.onDestroy();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_icon:
                finish();
                break;
            case R.id.tv_search:
                // The search button toggles: it stops a running scan, and otherwise starts a new
                // one.
                scanDevice(!isScanning);
                break;
        }
    }

    /**
     * A scan starts over with an empty list and stops by itself after SCAN_PERIOD.
     */
    private void scanDevice(boolean enable) {
        // Any pending timed stop is removed first, so a stop timer left from an earlier scan
        // cannot end a newer one early.
        mHandler.removeCallbacks(mStopScanRunnable);
        // Already in the requested state, so there is nothing to change.
        if (enable == isScanning) {
            return;
        }
        if (enable) {
            // A new scan starts from an empty list.
            mDevices.clear();
            mAdapter.notifyDataSetChanged();
            ScanSettings settings = new ScanSettings.Builder().setScanMode(2).build();
            // isScanning takes the result of startScan, so when the scan cannot start it stays
            // false, no timer is posted and the button shows search again.
            isScanning = KCTBluetoothManager.getInstance().startScan(settings, mScanCallback);
            if (isScanning) {
                mHandler.postDelayed(mStopScanRunnable, SCAN_PERIOD);
            }
        } else {
            KCTBluetoothManager.getInstance().stopScan(mScanCallback);
            isScanning = false;
        }
        scanningIndicate.setVisibility(isScanning ? View.VISIBLE : View.INVISIBLE);
        tvSearch.setText(isScanning ? R.string.device_scan_stop : R.string.device_scan_search);
    }

    /**
     * A watch seen again replaces its older entry, so its name and signal stay current.
     */
    private void addDevice(BluetoothLeDevice device) {
        // Drops results that arrive after the scan has stopped, such as ones already posted to the
        // UI thread before stopScan.
        if (!isScanning) {
            return;
        }
        for (int i = 0; i < mDevices.size(); i++) {
            // Example: with A and B listed, B seen again replaces entry 1 and only row 1 is
            // redrawn; a new device C is appended at position 2.
            if (mDevices.get(i).getAddress().equals(device.getAddress())) {
                mDevices.set(i, device);
                mAdapter.notifyItemChanged(i);
                return;
            }
        }
        mDevices.add(device);
        mAdapter.notifyItemInserted(mDevices.size() - 1);
    }

    private void onPickDevice(BluetoothLeDevice device) {
        Log.i(TAG, "pick " + device);
        // The scan is stopped before connecting and before finish, so no more results reach the
        // list while the activity closes.
        scanDevice(false);
        KCTBluetoothManager.getInstance().connect(device);
        setResult(RESULT_OK);
        finish();
    }
}
