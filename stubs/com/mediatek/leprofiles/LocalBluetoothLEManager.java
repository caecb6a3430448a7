package com.mediatek.leprofiles;

import android.content.Context;

import com.mediatek.leprofiles.fmppxp.FmpServerAlerter;

/**
 * Stand-in for MediaTek's LE profiles (not served). findTargetDevice() records the alert level
 * asked of the watch in PxpFmStatusRegister; the command itself reaches the watch over the app's
 * own link (EXCDController's SET,40).
 */
public class LocalBluetoothLEManager {
    private static LocalBluetoothLEManager instance;

    private FmpServerAlerter customizedAlerter; // for the find-me server, which this stand-in does not run

    public static synchronized LocalBluetoothLEManager getInstance() {
        if (instance == null) {
            instance = new LocalBluetoothLEManager();
        }
        return instance;
    }

    /** flags: the LE profiles to start, one bit each; this stand-in runs none of them. */
    public void init(Context context, int flags) {
    }

    /** The alerter called when the watch asks to find the phone. */
    public void setCustomizedAlerter(FmpServerAlerter alerter) {
        customizedAlerter = alerter;
    }

    public void findTargetDevice(int level) {
        PxpFmStatusRegister.getInstance().setFindMeStatus(level);
    }
}
