/*
 * Reads and resets the privacy-consent flag in the default shared preferences; its default of true
 * makes a fresh install count as not yet agreed.
 */
package com.pelrinor.weloopbtsmartdevice.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's consent to the privacy policy, kept in the flag PrivacyProtocolDialog writes when
 * the user agrees: "KISPT" in the default preferences, true while the dialog must still be shown.
 */
public class PrivacyUtil {
    private static final String KEY_IS_SHOW_PWD_TIP = "KISPT";

    public static boolean isNotAgreePrivacy(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_IS_SHOW_PWD_TIP, true);
    }

    /** Withdraws the consent, so the policy dialog shows again at the next start. */
    public static void revokeAgreePrivacy(Context context) {
        // apply() writes to disk in the background but updates the in-memory value at once, so
        // isNotAgreePrivacy reads true right after.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_IS_SHOW_PWD_TIP, true).apply();
    }
}
