/*
 * Keeps the blocked package set in memory, loaded lazily from the "block" preference key on first
 * use. Removals change only that set until saveBlockList writes it back.
 */
package com.jalrarel.app.notification;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;

import java.util.HashSet;

/**
 * The apps blocked from sending notifications to the watch, kept in the app's preferences; turning
 * an app on in AppNotificationActivity takes it off.
 */
public class BlockList {

    private static final String PREFS_NAME = "notification_app_list";
    private static final String KEY_BLOCK = "block";

    private static BlockList instance;

    private HashSet<CharSequence> mBlockList;

    public static synchronized BlockList getInstance() {
        if (instance == null) {
            instance = new BlockList();
        }
        return instance;
    }

    private static SharedPreferences prefs() {
        return BTNotificationApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public synchronized HashSet<CharSequence> getBlockList() {
        if (mBlockList == null) {
            // Copies the stored set, because a set from getStringSet must not be modified; a
            // missing key gives an empty set.
            mBlockList = new HashSet<>(prefs().getStringSet(KEY_BLOCK, new HashSet<>()));
        }
        return mBlockList;
    }

    public synchronized void removeBlockItem(String packageName) {
        // Memory only: nothing is stored until saveBlockList.
        getBlockList().remove(packageName);
    }

    public synchronized void saveBlockList() {
        HashSet<String> set = new HashSet<>();
        // Every item is turned into a String, since the preference holds a String set.
        for (CharSequence item : getBlockList()) {
            set.add(item.toString());
        }
        // apply writes in the background and does not report failure.
        prefs().edit().putStringSet(KEY_BLOCK, set).apply();
    }
}
