package com.pelrinor.bluetoothgyl;

import com.valbelia.bluetooth.KCTBluetoothManager;
import com.valbelia.bluetooth.pkt.FunDo.ClockMovementPkt;
import com.valbelia.bluetooth.pkt.FunDo.DevicePkt;
import com.valbelia.bluetooth.pkt.FunDo.EcgPkt;
import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;
import com.valbelia.bluetooth.pkt.FunDo.SettingPkt;
import com.valbelia.bluetooth.pkt.FunDo.eSIMPkt;

import java.util.Locale;

/**
 * Sends the app's commands to a FunDo watch (watch type 2) as FunDo packets over
 * KCTBluetoothManager. Each returns false when the watch is not connected.
 */
public class L2Send {

    private static boolean send(FunDoPkt.Builder builder) {
        return KCTBluetoothManager.getInstance().sendCommand_a2d(builder.getBytes());
    }

    public static boolean sendNotify(byte cmd, byte key, byte[] value) {
        return send(FunDoPkt.newBuilder().setCmd(cmd & 0xFF).setKey(key & 0xFF).setValue(value));
    }

    /** A setting (command 2) of the given key. */
    public static boolean sendNotify(byte key, byte[] value) {
        return send(SettingPkt.newBuilder().setKey(key & 0xFF).setValue(value));
    }

    /** Asks the watch whether its eSIM page can take data (it answers with its prepare state). */
    public static boolean sendESIMInPageRequest() {
        return send(eSIMPkt.newBuilder().setKey(eSIMPkt.KEY_PREPARE_DATA_REQ));
    }

    public static boolean sendESIMStartOperateSIM() {
        return send(eSIMPkt.newBuilder().setKey(eSIMPkt.KEY_START_OPERATE_SIM));
    }

    public static boolean sendESIMStopOperateSIM() {
        return send(eSIMPkt.newBuilder().setKey(eSIMPkt.KEY_STOP_OPERATE_SIM));
    }

    /** Data of the eSIM profile server for the watch's eUICC (phone to watch). */
    public static boolean sendESIMDataPtoW(byte[] data) {
        return send(eSIMPkt.newBuilder().setKey(eSIMPkt.KEY_PUSH_DATA_REQ).setValue(data));
    }

    /** Asks the watch for the ECG measurements it keeps. */
    public static boolean sendSyncEcg() {
        return send(EcgPkt.newBuilder().setKey(EcgPkt.KEY_SYNC_HISTORY_REQ));
    }

    /** Puts the watch into remote shutter mode. */
    public static boolean sendTakephoto() {
        return send(DevicePkt.newBuilder().setKey(DevicePkt.KEY_CAMERA_OPEN));
    }

    /** Puts the watch's hands into calibration mode. */
    public static boolean getCalibration() {
        return send(ClockMovementPkt.newBuilder().setKey(ClockMovementPkt.KEY_ENTER));
    }

    /** 0 when the phone's language is Chinese, else 1. */
    public static int getLanguageMode() {
        return "zh".equals(Locale.getDefault().getLanguage()) ? 0 : 1;
    }
}
