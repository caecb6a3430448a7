package com.mediatek.ctrl.notification;

/**
 * Stand-in for MediaTek's wearable SDK (not served): one notification for the watch, as given to
 * NotificationController.sendNotfications().
 */
public class NotificationData {
    private String packageName;
    private String appID;
    private String tag;
    private String groupKey;
    private String tickerText;
    private String[] textList;
    private String[] actionsList;
    private long when;
    private int msgId;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    public void setTickerText(String tickerText) {
        this.tickerText = tickerText;
    }

    public void setTextList(String[] textList) {
        this.textList = textList;
    }

    public void setActionsList(String[] actionsList) {
        this.actionsList = actionsList;
    }

    public void setWhen(long when) {
        this.when = when;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    /** The fields one a line, in declaration order; the lists joined by tabs. */
    String toText() {
        return packageName + "\n" + appID + "\n" + tag + "\n" + groupKey + "\n" + tickerText + "\n"
            + join(textList) + "\n" + join(actionsList) + "\n" + when + "\n" + msgId;
    }

    private static String join(String[] list) {
        return list == null ? "" : String.join("\t", list);
    }
}
