/*
 * Registering with the manager is the whole wiring: after onCreate every packet from the watch
 * reaches onCommand_d2a and every link change reaches onConnectState. onDestroy must be called to
 * unregister and silence any ringing. mRingManager is the one ring shared by the command path and
 * the connection path, so either of them can stop it.
 */
package com.pelrinor.bluetoothservice;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.valbelia.bluetooth.KCTBluetoothManager;
import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.callback.IConnectListener;
import com.valbelia.bluetooth.conn.Cmd;
import com.valbelia.bluetooth.pkt.FunDo.FindMePkt;
import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;
import com.valbelia.bluetooth.utils.Log;

import org.greenrobot.eventbus.EventBus;

/**
 * Finds the phone for the watch: its find-phone packet (payload 0 stops) rings and vibrates the
 * phone (FindMeRingManager) while the Device tab's find-phone switch is on, and is acknowledged;
 * the ring stops when the watch says so or the connection ends. Lives from onCreate to onDestroy.
 */
public class FindPhoneListener implements IConnectListener {
    private static final String TAG = FindPhoneListener.class.getSimpleName();

    private final Context mContext;
    private final FindMeRingManager mRingManager;

    public FindPhoneListener(Context context) {
        // The application context keeps this long-lived listener and its ring manager from holding
        // on to an activity.
        mContext = context.getApplicationContext();
        mRingManager = new FindMeRingManager(mContext);
    }

    public void onCreate() {
        KCTBluetoothManager.getInstance().registerListener(this);
    }

    public void onDestroy() {
        KCTBluetoothManager.getInstance().unregisterListener(this);
        mRingManager.stopRing();
    }

    @Override
    public void onCommand_d2a(byte[] data) {
        // All incoming data arrives here; anything not shaped as a FunDo packet is dropped before
        // parsing.
        if (!FunDoPkt.looksLikeFunDoPkt(data)) {
            return;
        }
        FunDoPkt pkt = FunDoPkt.Factory.valueOf(data);
        if (pkt.getCmd() != FindMePkt.CMD || pkt.getKey() != FindMePkt.KEY_ON_FIND_PHONE) {
            return;
        }
        // answered as a response under the request's sequence number, with no reply to wait for
        KCTBluetoothManager.getInstance().exec(Cmd.newBuilder(FindMePkt.newBuilder().setKey(FindMePkt.KEY_FIND_PHONE_ACK)
                .setSeq(pkt.getSeq()).setDirection(true)).waitResponse(false));
        // The request was acknowledged above before anything else, so the watch gets its answer
        // even when the switch is off and nothing rings.
        byte[] payload = pkt.getPayload();
        // Only a first payload byte of 0 stops; an empty payload or any other byte counts as a
        // find request, and the switch is read on each request, counting as on when never saved.
        if (payload.length > 0 && payload[0] == 0) {
            Log.i(TAG, "watch stops finding the phone");
            mRingManager.stopRing();
            EventBus.getDefault().post(new MessageEvent.FindPhone(MessageEvent.FindPhone.State.CLOSE));
        } else if ("1".equals(SharedPreUtil.getParam(mContext, "USER", "WATCH_ASSISTANT_FIND_PHONE", "1"))) {
            Log.i(TAG, "watch finds the phone");
            mRingManager.ring();
            EventBus.getDefault().post(new MessageEvent.FindPhone(MessageEvent.FindPhone.State.OPEN));
        }
    }

    @Override
    public void onConnectState(int gattStatus, int state) {
        // Every state other than connected stops the ring, so a dropped link never leaves the
        // phone ringing.
        if (state != KCTBluetoothManager.STATE_CONNECTED) {
            mRingManager.stopRing();
        }
    }

    @Override
    public void onConnectDevice(BluetoothDevice device) {
    }

    @Override
    public void onScanDevice(BluetoothLeDevice device) {
    }
}
