/*
 * Watches the SMS inbox content provider and forwards a newly arrived unread message to a
 * connected watch. onChange queries the inbox newest first and compares the top unread message's
 * date with a static timestamp. Only when that date is newer does it pass the still-open cursor to
 * onNewSms, which cleans the body, looks up a contact name and calls sendSms. sendSms picks one of
 * three send paths from the stored watch type. start() registers nothing and returns false, and
 * stop() unregisters only when the observer field is set.
 */
package com.jalrarel.app.notification;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.obvelio.fundo.FunDo;
import com.valbelia.bluetooth.utils.Log;
import com.mediatek.ctrl.notification.NotificationController;
import com.pelrinor.bluetoothgyl.L2Send;
import com.pelrinor.weloopbtsmartdevice.main.MainService;
import com.pelrinor.weloopbtsmartdevice.util.NumberBytes;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.pelrinor.weloopbtsmartdevice.util.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class SmsService extends ContentObserver {

    private static final String TAG = "SmsService";

    /**
     * Returns the shared permissions array, which is built from an empty list, so callers see no
     * permissions to request.
     */
    public static String[] requiredPermissions(Context context) {
        return permissions;
    }

    /**
     * Reads the "TB_SMS_NOTIFY" flag from the "USER" preferences and defaults to true when it was
     * never stored.
     */
    public static boolean isNotifyEnabled(Context context) {
        return SharedPreUtil.getParam(context, "USER", "TB_SMS_NOTIFY", true);
    }

    /**
     * hasPermissions always returns true, so the result here depends only on the stored flag.
     */
    public static boolean isNotifyUsable(Context context) {
        return hasPermissions(context) && isNotifyEnabled(context);
    }

    /**
     * volatile, together with the second null check in getInstance, lets other threads see a fully
     * built instance.
     */
    private static volatile SmsService instance;
    public static SmsService getInstance(Context context) {
        if (instance == null) {
            synchronized (SmsService.class) {
                if (instance == null) {
                    instance = new SmsService(context);
                }
            }
        }
        return instance;
    }

    private Context context;
    /**
     * A Handler built without a Looper binds to the calling thread's looper, so the first
     * getInstance call must come from a thread that has one. Keeping the application context means
     * the singleton holds no Activity.
     */
    private SmsService(Context context) {
        super(new Handler());
        this.context = context.getApplicationContext();
    }

    /**
     * Locks the same monitor as the inbox query in onChange, so unregistering cannot interleave
     * with a query.
     */
    public void stop() {
        synchronized (this) {
            if (observer == null) {
                Log.i(TAG, "stop: already stopped (not start yet)");
            } else {
                Log.i(TAG, "stop: unregisterContentObserver");
                context.getContentResolver().unregisterContentObserver(this);
                observer = null;
                Log.i(TAG, "start: stopped");
            }
        }
    }

    // only checked by stop()
    private ContentObserver observer;

    /**
     * Static and set when the class loads, so SMS dated earlier are never forwarded. For example,
     * with 1000 stored, an SMS dated 1500 is sent and 1500 is stored. A repeated change showing
     * the same 1500 message is skipped.
     */
    private static long previousSmsTime = System.currentTimeMillis();

    /**
     * Always returns false and never registers the observer, because SMS notifications are
     * expected to arrive through the notification path.
     */
    public boolean start() {
        Log.i(TAG, "start: SMS notify read from notification, do not start this.");
        return false;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        Log.d(TAG, "onChange: selfChange=" + selfChange + ", uri=" + uri);

        Cursor cursor = null;

        // The global push switch is checked before any provider query.
        if (!MainService.MESSAGE_PUSH) {
            Log.d(TAG, "onChange: MainService.MESSAGE_PUSH is false");
            return;
        }

        boolean isUpdate = false;
        try {
            synchronized (this) {
                cursor = context.getContentResolver().query(
                        Uri.parse("content://sms/inbox")
                        , null,
                        null, null,
                        "date desc");
                // Only the newest row is examined, and it must be unread (read == 0) and dated
                // after the last forwarded message.
                if (cursor != null && cursor.moveToFirst()) {
                    int n = cursor.getInt(cursor.getColumnIndex("read"));
                    Log.d(TAG, "onChange: content://sms/inbox sms read=" + n);
                    if (n == 0) { // unread
                        long smsDate = cursor.getLong(cursor.getColumnIndex("date"));
                        Log.d(TAG, "onChange: sms date=" + smsDate + ", previousSmsTime=" + previousSmsTime);
                        if (smsDate > previousSmsTime) {
                            previousSmsTime = smsDate;
                            isUpdate = true;
                        }
                    }
                }
            }

            // onNewSms reads body and address from the current row, so the cursor must still be on
            // the first row here.
            if ( isUpdate ) { // notify while the cursor is still open
                onNewSms(cursor);
            }
        } catch ( Throwable e ) {
            // Errors are logged and dropped. previousSmsTime has already advanced, so a message
            // that failed is not retried.
            Log.w(TAG, "onChange: process SMS error: " + e, e);
        } finally {
            if ( cursor != null ) {
                cursor.close();
            }
        }

    }

    private void onNewSms(Cursor cursor) {
        String body = cursor.getString(cursor.getColumnIndex("body"));
        if (!TextUtils.isEmpty(body)) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0, l = body.length(); i < l; i++) {
                char c = body.charAt(i);
                // Keeps characters in these ranges and replaces each other char with "[emoji]". A
                // Java char never exceeds 0xFFFF, so every surrogate half fails every test. One
                // emoji stored as a surrogate pair therefore becomes "[emoji][emoji]".
                if ((c == (char) 0x0)
                        || (c == (char) 0x9)
                        || (c == (char) 0xA)
                        || (c == (char) 0xD)
                        || ((c >= (char) 0x20) && (c <= (char) 0xD7FF))
                        || ((c >= (char) 0xE000) && (c <= (char) 0xFFFD))
                        || ((c >= (char) 0x10000) && (c <= (char) 0x10FFFF))) {
                    sb.append(c);
                } else {
                    sb.append("[emoji]");
                }
            }
            body = sb.toString();
        }

        String address = cursor.getString(cursor.getColumnIndex("address"));
        // The name may come back empty, and sendSms then shows the address instead.
        String name = Utils.getContactNameFromPhoneBook(context, address);

        Log.i(TAG, "onNewSms: " + address + "(" + name + "): " + body);
        sendSms(address, name, body);
    }

    /**
     * Dispatches on watch type 2, 1 or 3. Any other value sends nothing.
     */
    void sendSms(String address, String name, String body) {
        if ( TextUtils.isEmpty(name) ) {
            name = address;
        }

        int watchType = SharedPreUtil.getWatchType(context);
        if (watchType == 2) {
            Log.i(TAG, "sendSms: WATCH = BLE sendNotification");
            String finalName = name;
            FunDo.sendNotification(1
                    , null
                    , name
                    , body
                    , success -> Log.i(TAG, "sendSms: WATCH = BLE sendNotification(1, , " + finalName + ", " + body + ") success=" + success)
            );
        } else if (watchType == 1) {
            Log.i(TAG, "sendSms: WATCH = BLE sendNotifyMsg");

            // Body characters are converted from full width to half width, and the text is cut to
            // 1023 characters plus "…", which is 1024 in total. The cut counts chars, not UTF-8
            // bytes.
            String message = name + ": "
                    + com.obvelio.fundo.Utils.fullToHalf(body)  /* half-angle(from full-angle) characters. */
            ;
            if (message.length() > 1024) {
                message = message.substring(0, 1024 - 1) + "…";
            }
            byte[] m16str;
            try {
                m16str = message.getBytes("UTF-8");
            } catch ( UnsupportedEncodingException e ) {
                e.printStackTrace();
                m16str = null;
            }

            String type = "com.valbelia.mms";
            byte[] messageType = type.getBytes();
            int messageTypeLen = messageType.length;

            String openApp = "Mms";
            byte[] clickevent_openapp = openApp.getBytes();

            long time = System.currentTimeMillis();

            // type + package, 4 bytes, open-app string, message string, time
            byte[] bytes = new byte[2+messageTypeLen
                    +4+2+clickevent_openapp.length+2
                    +m16str.length+8];

            // Layout is: tag 1; type length; the 16 type bytes; 0, 0, 0, 126; a 2-byte length;
            // "Mms" (3 bytes); a 2-byte body length; the body; 8 bytes for the time. This totals
            // 37 + body bytes.
            int index = 0;
            bytes[index++] = (byte) 1;    // 多字节类型
            // The type length fits a single byte, so the type string must stay under 256 bytes.
            bytes[index++] = (byte) (messageTypeLen);

            System.arraycopy(messageType, 0, bytes, index, messageTypeLen);
            index += messageTypeLen;

            bytes[index++] = (byte) 0x00;
            bytes[index++] = (byte) 0x00;
            bytes[index++] = (byte) 0x00;
            bytes[index++] = (byte) 126;    // type:String
            bytes[index++] = (byte) (clickevent_openapp.length>>8);
            bytes[index++] = (byte) (clickevent_openapp.length&0xFF);

            System.arraycopy(clickevent_openapp, 0, bytes, index, clickevent_openapp.length);
            index += clickevent_openapp.length;

            // High byte first. For example, 1024 three-byte UTF-8 chars give 3072 = 0x0C00, which
            // is written as 0x0C, 0x00.
            bytes[index++] = (byte) (m16str.length>>8);
            bytes[index++] = (byte) (m16str.length&0xFF);
            System.arraycopy(m16str, 0, bytes, index, m16str.length);
            index += m16str.length;

            byte[] longToBytes = NumberBytes.longToBytes(time);
            System.arraycopy(longToBytes, 0, bytes, index, longToBytes.length);

            L2Send.sendNotifyMsg(bytes);

        } else if (watchType == 3) {
            // This path sends the raw body and the address, not the resolved name.
            Log.i(TAG, "sendSms: WATCH = BLE sendSmsMessage");
            NotificationController notificationController = NotificationController.getInstance(context);
            notificationController.sendSmsMessage(body, address);
        }

    }

    private static final String[] permissions = new ArrayList<String>().toArray(new String[0]);

    /**
     * Always reports true, which matches the empty permissions list.
     */
    public static boolean hasPermissions(Context context) {
        return true;
    }

}
