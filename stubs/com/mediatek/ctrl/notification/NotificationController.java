package com.mediatek.ctrl.notification;

import android.content.Context;

import com.mediatek.wearable.Controller;
import com.mediatek.wearable.WearableManager;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for MediaTek's wearable SDK (not served): sends notifications and SMS to the watch
 * over the WearableManager link. Each goes out as one frame "<tag> <tag> 0 <length> <text>",
 * the layout of the frames EXCDController reads, with the fields of the message as UTF-8 lines.
 */
public class NotificationController extends Controller {
    private static final String TAG_NOTIFICATION = "mtk_notification";
    private static final String TAG_SMS = "mtk_sms";
    private static NotificationController instance;

    private NotificationController() {
        super("NotificationController", 3);
    }

    public static synchronized NotificationController getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationController();
        }
        return instance;
    }

    public void sendNotfications(NotificationData data) {
        sendText(TAG_NOTIFICATION, data.toText());
    }

    public void sendSmsMessage(String body, String address) {
        sendText(TAG_SMS, address + "\n" + body);
    }

    private void sendText(String tag, String text) {
        if (WearableManager.getInstance().getConnectState() != WearableManager.STATE_CONNECTED) return;
        byte[] payload = text.getBytes(StandardCharsets.UTF_8);
        send(tag + " " + tag + " 0 " + payload.length + " ", payload, true, false, getCmdType());
    }
}
