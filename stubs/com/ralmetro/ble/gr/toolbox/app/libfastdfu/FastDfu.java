/*
 * Stand-in for the Ralmetro (GR) fast DFU library's FastDfu (no registry serves the library): it
 * writes the image to the fast DFU service's data characteristic the way the EasyDfu2 stand-in does
 * and reports the same progress through a FastDfuProgressCallback.
 */
package com.ralmetro.ble.gr.toolbox.app.libfastdfu;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.ralmetro.ble.gr.toolbox.app.libfastdfu.task.FastDfuProfile;
import com.ralmetro.ble.libcomx.ILogger;

import java.io.IOException;
import java.io.InputStream;

public class FastDfu {
    private final EasyDfu2 mDfu = new EasyDfu2(FastDfuProfile.FAST_DFU_SERVICE_UUID, FastDfuProfile.FAST_DFU_DAT_CHARAC_UUID);

    public void setLogger(final ILogger logger) {
        mDfu.setLogger(logger);
    }

    public void setListener(final FastDfuProgressCallback listener) {
        mDfu.setListener(new DfuProgressCallback() {
            @Override
            public void onDfuStart() {
                listener.onDfuStart();
            }

            @Override
            public void onDfuProgress(final int dfuProgress) {
                listener.onDfuProgress(dfuProgress);
            }

            @Override
            public void onDfuComplete() {
                listener.onDfuComplete();
            }

            @Override
            public void onDfuError(final String errStr, final Error throwableValue) {
                listener.onDfuError(0, errStr, throwableValue);
            }
        });
    }

    public void startDfu(final Context context, final BluetoothDevice device, final InputStream image) throws IOException {
        mDfu.startDfu(context, device, image);
    }

    public void cancel() {
        mDfu.cancel();
    }
}
