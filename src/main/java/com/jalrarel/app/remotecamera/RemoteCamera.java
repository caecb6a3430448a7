/*
 * Turns camera packets from the watch into sticky ImageCamera events and launches the camera
 * screen on OPEN. It registers itself as a KCTBluetoothManager listener in onCreate and must be
 * unregistered in onDestroy. Only onCommand_d2a does work; connection and scan callbacks are
 * ignored. isSendExitTakephoto is static, so any code can read whether the watch has left the
 * camera.
 */
package com.jalrarel.app.remotecamera;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;
import com.valbelia.bluetooth.KCTBluetoothManager;
import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.callback.IConnectListener;
import com.valbelia.bluetooth.pkt.FunDo.DevicePkt;
import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;
import com.valbelia.bluetooth.utils.Log;
import com.valbelia.fundo.btnotification.newui2.TakePictures.ImageCameraActivity;

import org.greenrobot.eventbus.EventBus;

/**
 * The watch as the phone camera's remote: its camera packets open the camera screen
 * (ImageCameraActivity), press the shutter and close it again, as sticky ImageCamera events. Lives
 * from onCreate to onDestroy, listening to the watch through KCTBluetoothManager.
 */
public class RemoteCamera implements IConnectListener {
    private static final String TAG = RemoteCamera.class.getSimpleName();

    /**
     * The camera session has been left (the watch closed it); cleared when the app asks the watch
     * to open its camera.
     */
    public static boolean isSendExitTakephoto = true;

    private final Context mContext;

    public RemoteCamera(Context context) {
        // The application context is held, so no activity is kept alive; starting an activity from
        // it needs FLAG_ACTIVITY_NEW_TASK.
        mContext = context.getApplicationContext();
    }

    public void onCreate() {
        // Pairs with onDestroy; without it the manager keeps a reference to this object.
        KCTBluetoothManager.getInstance().registerListener(this);
    }

    public void onDestroy() {
        KCTBluetoothManager.getInstance().unregisterListener(this);
    }

    @Override
    public void onCommand_d2a(byte[] data) {
        // Data that is not a FunDo packet, or is one with another command, is skipped quietly.
        if (!FunDoPkt.looksLikeFunDoPkt(data)) {
            return;
        }
        FunDoPkt pkt = FunDoPkt.Factory.valueOf(data);
        if (pkt.getCmd() != DevicePkt.CMD) {
            return;
        }
        switch (pkt.getKey()) {
            case DevicePkt.KEY_CAMERA_OPEN:
                Log.i(TAG, "watch opens the camera");
                isSendExitTakephoto = false;
                // Sticky, so the camera screen started just below still gets OPEN once it
                // subscribes.
                EventBus.getDefault().postSticky(new MessageEvent.ImageCamera(MessageEvent.ImageCamera.State.OPEN));
                Intent intent = new Intent(mContext, ImageCameraActivity.class);
                // SINGLE_TOP reuses the camera screen when it is already on top instead of
                // stacking a second one.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                mContext.startActivity(intent);
                break;
            case DevicePkt.KEY_CAMERA_TAKE:
                Log.i(TAG, "watch takes a picture");
                // No activity is started here; a TAKE with the screen closed waits as the sticky
                // event.
                EventBus.getDefault().postSticky(new MessageEvent.ImageCamera(MessageEvent.ImageCamera.State.TAKE));
                break;
            case DevicePkt.KEY_CAMERA_CLOSE:
                Log.i(TAG, "watch closes the camera");
                isSendExitTakephoto = true;
                EventBus.getDefault().postSticky(new MessageEvent.ImageCamera(MessageEvent.ImageCamera.State.CLOSE));
                // Other keys of the device command fall through and are ignored.
                break;
        }
    }

    @Override
    public void onConnectState(int gattStatus, int state) {
    }

    @Override
    public void onConnectDevice(BluetoothDevice device) {
    }

    @Override
    public void onScanDevice(BluetoothLeDevice device) {
    }
}
