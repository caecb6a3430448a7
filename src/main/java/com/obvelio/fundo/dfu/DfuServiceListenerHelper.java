/*
 * Fans the progress and error broadcasts of the DFU service out to a process-wide list of
 * listeners. The receiver is registered with LocalBroadcastManager when the first listener is
 * added and unregistered when the last one leaves. It turns each progress value into listener
 * calls, and keeps the last value per device address so it can tell when a run of states gives way
 * to the first percent, which it reports as onDfuProcessStarted.
 */
package com.obvelio.fundo.dfu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands the progress and error broadcasts of the DFU service to the registered listeners, on the
 * main thread.
 */
public class DfuServiceListenerHelper {
    /**
     * Shared by every caller in the process and guarded by its own lock.
     */
    private static final List<DfuProgressListener> sListeners = new ArrayList<>();
    /** the last progress of each device, to tell when the upload itself starts */
    private static final Map<String, Integer> sLastProgress = new HashMap<>();

    /**
     * LocalBroadcastManager delivers to this receiver on the main thread, which is also the only
     * place sLastProgress is read or written.
     */
    private static final BroadcastReceiver sReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String address = intent.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS);
            final List<DfuProgressListener> listeners;
            synchronized (sListeners) {
                // A copy lets a listener register or unregister from inside a callback without
                // changing the list being iterated.
                listeners = new ArrayList<>(sListeners);
            }
            if (DfuBaseService.BROADCAST_ERROR.equals(intent.getAction())) {
                // An error ends the run, so a later retry for the address starts with no last
                // progress.
                sLastProgress.remove(address);
                final int error = intent.getIntExtra(DfuBaseService.EXTRA_ERROR, 0);
                final int errorType = intent.getIntExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_OTHER);
                final String message = intent.getStringExtra(DfuBaseService.EXTRA_LOG_MESSAGE);
                for (final DfuProgressListener listener : listeners) {
                    listener.onError(address, error, errorType, message);
                }
                return;
            }
            final int progress = intent.getIntExtra(DfuBaseService.EXTRA_PROGRESS, 0);
            // put returns the previous value, read once before the loop so every listener sees the
            // same start decision.
            final Integer lastProgress = sLastProgress.put(address, progress);
            for (final DfuProgressListener listener : listeners) {
                switch (progress) {
                    case DfuBaseService.PROGRESS_CONNECTING:
                        listener.onDeviceConnecting(address);
                        break;
                    case DfuBaseService.PROGRESS_STARTING:
                        listener.onDeviceConnected(address);
                        listener.onDfuProcessStarting(address);
                        break;
                    case DfuBaseService.PROGRESS_ENABLING_DFU_MODE:
                        listener.onEnablingDfuMode(address);
                        break;
                    case DfuBaseService.PROGRESS_DISCONNECTING:
                        listener.onDeviceDisconnecting(address);
                        break;
                    case DfuBaseService.PROGRESS_COMPLETED:
                        listener.onDeviceDisconnected(address);
                        listener.onDfuCompleted(address);
                        break;
                    case DfuBaseService.PROGRESS_ABORTED:
                        listener.onDeviceDisconnected(address);
                        listener.onDfuAborted(address);
                        break;
                    case DfuBaseService.PROGRESS_DFU_MODE_ADDRESS:
                        listener.onDfuModeAddress(address, intent.getStringExtra(DfuBaseService.EXTRA_DFU_MODE_ADDRESS));
                        break;
                    case DfuBaseService.PROGRESS_REBOOTING:
                        listener.onRebooting(address, intent.getLongExtra(DfuBaseService.EXTRA_REBOOT_TIMEOUT, 0L));
                        break;
                    default:
                        // A percent after a negative state value or after nothing: a state, then
                        // 0, then 1 gives onDfuProcessStarted once, before the 0.
                        if (lastProgress == null || lastProgress < 0) {
                            listener.onDfuProcessStarted(address);
                        }
                        // Missing speed extras read as 0 and missing part extras as part 1 of 1.
                        listener.onProgressChanged(address, progress,
                                intent.getFloatExtra(DfuBaseService.EXTRA_SPEED_B_PER_MS, 0.0f),
                                intent.getFloatExtra(DfuBaseService.EXTRA_AVG_SPEED_B_PER_MS, 0.0f),
                                intent.getIntExtra(DfuBaseService.EXTRA_PART_CURRENT, 1),
                                intent.getIntExtra(DfuBaseService.EXTRA_PARTS_TOTAL, 1));
                        break;
                }
            }
            // Forgetting the address after the run ends keeps the map from growing and lets a new
            // update of the same device report its start again.
            if (progress == DfuBaseService.PROGRESS_COMPLETED || progress == DfuBaseService.PROGRESS_ABORTED) {
                sLastProgress.remove(address);
            }
        }
    };

    public static void registerProgressListener(final Context context, final DfuProgressListener listener) {
        synchronized (sListeners) {
            // The receiver exists once, so it is registered only on the move from no listeners to
            // one.
            if (sListeners.isEmpty()) {
                final IntentFilter filter = new IntentFilter(DfuBaseService.BROADCAST_PROGRESS);
                filter.addAction(DfuBaseService.BROADCAST_ERROR);
                LocalBroadcastManager.getInstance(context).registerReceiver(sReceiver, filter);
            }
            // Adding the same listener twice is a no-op, so it is never called twice per event.
            if (!sListeners.contains(listener)) {
                sListeners.add(listener);
            }
        }
    }

    public static void unregisterProgressListener(final Context context, final DfuProgressListener listener) {
        synchronized (sListeners) {
            // Removing an unknown listener returns false and leaves the receiver in place.
            if (sListeners.remove(listener) && sListeners.isEmpty()) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(sReceiver);
            }
        }
    }
}
