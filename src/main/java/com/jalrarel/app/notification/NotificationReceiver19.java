/*
 * Filters each posted notification, pulls its title and text, and hands it to SmsService for SMS
 * apps or to KCTBluetoothManager for everything else. The filter reads the shared IgnoreList and
 * BlockList singletons on every post, so a list change applies to the next notification.
 */
package com.jalrarel.app.notification;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.obvelio.fundo.NotificationUtils;
import com.pelrinor.weloopbtsmartdevice.main.MainService;
import com.valbelia.bluetooth.KCTBluetoothManager;
import com.valbelia.bluetooth.utils.Log;

/**
 * The app's notification listener: forwards each notification posted by an app chosen in
 * AppNotificationActivity (in none of IgnoreList, BlockList and the exclusion list) to the watch.
 * SMS apps' notifications go the SMS way (SmsService) when the SMS reminder is on; calls come from
 * the phone state instead, music and ongoing notifications are not messages.
 */
public class NotificationReceiver19 extends NotificationListenerService {
    private static final String TAG = NotificationReceiver19.class.getSimpleName();

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        String packageName = sbn.getPackageName();
        // Everything is dropped while MESSAGE_PUSH is off; the app's own notifications are also
        // dropped.
        if (!MainService.MESSAGE_PUSH || sbn.isOngoing() || getPackageName().equals(packageName)
                || NotificationUtils.isCall(packageName) || NotificationUtils.isMusic(packageName)
                || IgnoreList.getInstance().getIgnoreList().contains(packageName)
                || BlockList.getInstance().getBlockList().contains(packageName)
                || IgnoreList.getInstance().getExclusionList().contains(packageName)) {
            return;
        }
        Bundle extras = sbn.getNotification().extras;
        CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence text = extras.getCharSequence(Notification.EXTRA_TEXT);
        if (TextUtils.isEmpty(text)) {
            // Some apps set only tickerText; it takes the place of an empty body.
            text = sbn.getNotification().tickerText;
        }
        // E.g. no title and no ticker leaves nothing to show, so the notification is skipped.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(text)) {
            return;
        }
        String titleStr = title == null ? null : title.toString();
        // Past this point textStr is never null, while titleStr may be.
        String textStr = text == null ? "" : text.toString();
        Log.i(TAG, "onNotificationPosted: " + packageName + ": " + titleStr + ": " + textStr);

        if (NotificationUtils.isSMS(packageName)) {
            // With the reminder off an SMS notification is dropped, not sent the generic way.
            if (SmsService.isNotifyUsable(this)) {
                SmsService.getInstance(this).sendSms(titleStr, null, textStr);
            }
            return;
        }
        // The outcome is only logged; a failed send is not retried.
        KCTBluetoothManager.getInstance().sendNotification(null, packageName, titleStr, textStr,
                success -> Log.i(TAG, "sendNotification " + packageName + ": success=" + success));
    }
}
