/*
 * Classifies Android notifications by the posting app's package name, mapping known packages to
 * integer type codes through a fixed lookup table. The isCall, isSMS and isCallOrSMS helpers all
 * go through packageNameToType, while isMusic checks text instead.
 */
package com.obvelio.fundo;

import java.util.HashMap;
import java.util.Map;

public class NotificationUtils {

    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_CALL = 0;
    public static final int TYPE_SMS = 1;
    public static final int TYPE_OTHER = 10;

    /**
     * Built with double-brace initialization: an anonymous HashMap subclass whose initializer
     * fills the table when the class loads. Several packages share one code, such as the Facebook
     * apps on 4 and the Skype and Lync packages on 19.
     */
    public static final Map<String, Integer> PackageNameTypeMap = new HashMap<String, Integer>() {{
        put("com.android.incallui", TYPE_CALL);
        put("com.android.dialer", TYPE_CALL);

        put("com.android.mms", TYPE_SMS);
        put("cn.nubia.mms", TYPE_SMS);//努比亚短信
        put("com.samsung.android.messaging", TYPE_SMS);
        put("com.android.mms.service", TYPE_SMS);
        put("com.hihonor.mms", TYPE_SMS);//荣耀短信

        put("com.tencent.mobileqq", 2);//QQ
        put("com.tencent.mm", 3);//微信
        put("com.facebook.katana", 4);
        put("com.facebook.lite", 4);
        put("com.facebook.orca", 5);//Messenger
        put("com.facebook.mlite", 5);//Messenger
        put("com.twitter.android", 6);
        put("com.twitter.android.lite", 6);
        put("com.whatsapp", 7);
        put("com.whatsapp.w4b", 7);
        put("com.instagram.android", 8);
        put("com.linkedin.android", 9);

        put("com.viber.voip", 17);
        put("jp.naver.line.android", 18);//Line
        put("com.skype.raider", 19);//skype
        put("com.skype.rover", 19);//skype
        put("com.skype.insiders", 19);//skype
        put("com.microsoft.office.lync15", 19);//Lync
        put("com.snapchat.android", 20);
        put("com.microsoft.office.outlook", 21);
        put("com.google.android.gm", 22);//Gmail
        put("com.google.android.gm.lite", 22);//Gmail Go

        put("com.vkontakte.android", 24);
        put("ru.yandex.mail", 25);
        put("ru.yandex.disk", 25);

        put("com.canyon.fit", 26);
        put("com.woyunsoft.yxd", 27);

        put("com.kakao.talk", 28); //韩国聊天软件
    }};

    /**
     * A null name and any package missing from the table both give TYPE_UNKNOWN (-1); for example,
     * "com.android.dialer" gives 0 (TYPE_CALL).
     */
    public static int packageNameToType(String packageName) {
        if (packageName == null) return TYPE_UNKNOWN;
        Integer type = PackageNameTypeMap.get(packageName);
        return type != null ? type : TYPE_UNKNOWN;
    }

    public static boolean isCall(String packageName) {
        return packageNameToType(packageName) == TYPE_CALL;
    }

    public static boolean isSMS(String packageName) {
        return packageNameToType(packageName) == TYPE_SMS;
    }

    /**
     * Looks the package up once and accepts either code 0 or code 1.
     */
    public static boolean isCallOrSMS(String packageName) {
        int type = packageNameToType(packageName);
        return type == TYPE_CALL || type == TYPE_SMS;
    }

    /**
     * A case-sensitive substring test on arbitrary text, not a table lookup: "my music app"
     * matches, "Music" alone does not, and null gives false.
     */
    public static boolean isMusic(String text) {
        return text != null && text.contains("music");
    }

}
