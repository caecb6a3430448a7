/*
 * Holds one device page row's display state, filled by DevicePageConfig.getShowData and read by
 * DeviceItemListAdapter; imageId is a theme attribute id, while defaultImageId is a drawable id.
 */
package com.valbelia.fundo.btnotification.newui.home;

import java.io.Serializable;

public class DevicePageItemBean implements Serializable {
    public static final int TYPE_DIVIDER_LOW = 1;
    public static final int TYPE_DIVIDER_HIGH = 2;
    public String tag;
    public int imageId;
    public int defaultImageId;
    public int contentStringId;
    public int dividerType = TYPE_DIVIDER_HIGH;
    public boolean isShow = false;
    public boolean isShowToggle = false;
    public boolean isShowRedPoint = false;
    public boolean isShowArrow = true;
    public boolean isShowDivider = true;
    public boolean isToggleChecked = false;
    public String reminderString;
}
