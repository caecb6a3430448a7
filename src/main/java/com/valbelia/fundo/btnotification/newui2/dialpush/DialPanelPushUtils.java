/*
 * Decides whether a dial path from the list can be fetched as given and, when it cannot, builds
 * the dial server's download URL for it.
 */
package com.valbelia.fundo.btnotification.newui2.dialpush;

import com.pelrinor.weloopbtsmartdevice.net.BaseUrlSetting;
import com.valbelia.fundo.net.subapi.FetchDialListByDeviceFeature;

/**
 * Where a dial's files come from. The dial list names a dial's file, preview and background
 * preview by a full URL, or leaves them out (dials not on the public board); those are then
 * downloaded from the dial server by the dial's id and the kind of file ("dial", "preview",
 * "transPreview").
 */
public class DialPanelPushUtils {

    /** True when path is a full http(s) URL that can be downloaded as it is. */
    public static boolean isCorrectBaseUrl(String path) {
        return path.startsWith("http://") || path.startsWith("https://");
    }

    /**
     * The URL of a dial's file of the given kind on the server the dial list comes from (its
     * images load straight from it, so it follows the base-URL setting here).
     */
    public static String getDownloadPath(String dialPanelId, String type) {
        // The base URL is joined with no separator, so it must end in '/'. For example, id 42 and
        // type "preview" give base + "uniapi/new_dial/download/preview/42" before
        // BaseUrlSetting.url is applied.
        return BaseUrlSetting.url(new FetchDialListByDeviceFeature().getBaseUrl() + "uniapi/new_dial/download/" + type + "/" + dialPanelId);
    }
}
