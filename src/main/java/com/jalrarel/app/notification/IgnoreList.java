/*
 * Keeps the ignored package set in memory under the "ignore" key of the same preference file as
 * BlockList, loaded lazily. Callers change it with addIgnoreItem and removeIgnoreItem or replace
 * it with saveIgnoreList. The fixed exclusion list is held apart and never stored.
 */
package com.jalrarel.app.notification;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;

import java.util.Arrays;
import java.util.HashSet;

/**
 * The apps whose notifications are not forwarded to the watch (unchecked in
 * AppNotificationActivity), kept in the app's preferences.
 */
public class IgnoreList {

    private static final String PREFS_NAME = "notification_app_list";
    private static final String KEY_IGNORE = "ignore";

    /**
     * System packages whose notifications are status, not messages: never listed, never forwarded.
     */
    private static final HashSet<String> EXCLUSION_LIST = new HashSet<>(Arrays.asList(
            "android", "com.android.systemui", "com.android.settings"));

    private static IgnoreList instance;

    private HashSet<String> mIgnoreList;

    public static synchronized IgnoreList getInstance() {
        if (instance == null) {
            instance = new IgnoreList();
        }
        return instance;
    }

    private static SharedPreferences prefs() {
        return BTNotificationApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The live set: what a caller adds to it is kept by saveIgnoreList.
     */
    public synchronized HashSet<String> getIgnoreList() {
        if (mIgnoreList == null) {
            // A copy of the stored set, because a set from getStringSet must not be modified; a
            // missing key gives an empty set.
            mIgnoreList = new HashSet<>(prefs().getStringSet(KEY_IGNORE, new HashSet<>()));
        }
        return mIgnoreList;
    }

    public HashSet<String> getExclusionList() {
        // Returns the shared static set itself, not a copy.
        return EXCLUSION_LIST;
    }

    public synchronized void addIgnoreItem(String packageName) {
        // Memory only, like removeIgnoreItem: nothing is stored until saveIgnoreList.
        getIgnoreList().add(packageName);
    }

    public synchronized void removeIgnoreItem(String packageName) {
        getIgnoreList().remove(packageName);
    }

    public synchronized void saveIgnoreList(HashSet<String> ignoreList) {
        // The argument is copied for memory and again for storage, so later changes to the
        // caller's set reach neither.
        mIgnoreList = new HashSet<>(ignoreList);
        prefs().edit().putStringSet(KEY_IGNORE, new HashSet<>(ignoreList)).apply();
    }
}
