/*
 * Holds the fixed catalogue of permission rows and chooses which of them a screen shows. A static
 * block fills one shared list with twelve entries, one per Tag, and every entry starts disabled.
 * getShowDatas filters that catalogue by a map of tag to visibility, and getItemByTag finds an
 * entry by its tag. Both return the shared instances themselves, so calling setEnable on an entry
 * found by tag changes the same object that a shown list holds.
 */
package com.valbelia.fundo.btnotification.newui2.permission;

import com.valbelia.fundo.btnotification.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PermissionEntity implements Serializable {
    private Tag tag;
    private int nameResId;
    private int descriptionResId;
    private boolean isEnable;

    public PermissionEntity(Tag tag, int nameResId, int descriptionResId, boolean isEnable) {
        this.tag = tag;
        this.nameResId = nameResId;
        this.descriptionResId = descriptionResId;
        this.isEnable = isEnable;
    }

    public Tag getTag() {
        return tag;
    }

    public void setTag(Tag tag) {
        this.tag = tag;
    }

    public int getNameResId() {
        return nameResId;
    }

    public void setNameResId(int nameResId) {
        this.nameResId = nameResId;
    }

    public int getDescriptionResId() {
        return descriptionResId;
    }

    public void setDescriptionResId(int descriptionResId) {
        this.descriptionResId = descriptionResId;
    }

    public boolean isEnable() {
        return isEnable;
    }

    public void setEnable(boolean enable) {
        isEnable = enable;
    }

    /**
     * There is one list for the whole process. getAllDatas returns this list itself, so a change
     * made by any caller is seen everywhere.
     */
    private static final List<PermissionEntity> allDatas = new ArrayList<>();

    public static List<PermissionEntity> getAllDatas() {
        return allDatas;
    }

    static {
        // Entries are added in Tag declaration order. getItemByTag returns the first match, so a
        // second entry with the same tag would never be reached.
        allDatas.add(new PermissionEntity(Tag.NOTIFICATION, R.string.permission_notification, R.string.permission_notification_description, false));

        allDatas.add(new PermissionEntity(Tag.ACCESSIBILITY, R.string.permission_accessibility, R.string.permission_accessibility_description, false));

        allDatas.add(new PermissionEntity(Tag.STATUS_NOTIFICATION, R.string.permission_status_notification, R.string.permission_status_notification_description, false));

        allDatas.add(new PermissionEntity(Tag.LOCATION, R.string.permission_location, R.string.permission_location_description, false));

        allDatas.add(new PermissionEntity(Tag.PHONE, R.string.permission_phone, R.string.permission_phone_description, false));

        allDatas.add(new PermissionEntity(Tag.DIAL, R.string.permission_dial, R.string.permission_dial_description, false));

        allDatas.add(new PermissionEntity(Tag.SMS, R.string.permission_sms, R.string.permission_sms_description, false));

        allDatas.add(new PermissionEntity(Tag.CONTACTS, R.string.permission_contacts, R.string.permission_contacts_description, false));

        allDatas.add(new PermissionEntity(Tag.CALL_LOG, R.string.permission_call_log, R.string.permission_call_log_description, false));

        allDatas.add(new PermissionEntity(Tag.CAMERA, R.string.permission_camera, R.string.permission_camera_description, false));

        allDatas.add(new PermissionEntity(Tag.STORAGE, R.string.permission_storage, R.string.permission_storage_description, false));

        allDatas.add(new PermissionEntity(Tag.BLUETOOTH, R.string.permission_bluetooth, R.string.permission_bluetooth_description, false));
    }

    /**
     * Each constant keys exactly one catalogue entry. The activity's jump switch sends every
     * constant except ACCESSIBILITY to a settings page.
     */
    public enum Tag {
        NOTIFICATION,//消息通知授权
        ACCESSIBILITY,//无障碍服务事件
        STATUS_NOTIFICATION,//状态栏的通知
        LOCATION,//位置授权
        PHONE, //电话权限
        DIAL,//拨打电话权限
        SMS, //短信权限/通话短信提醒
        CONTACTS,  //访问联系人，打开联系人权限
        CALL_LOG,//通话记录权限
        CAMERA,//拍照，扫码等
        STORAGE,//文件管理
        BLUETOOTH,//蓝牙
    }

    /**
     * Walks the map in its own iteration order, so a LinkedHashMap gives rows in insertion order,
     * and a null map gives an empty list. Example: a map of NOTIFICATION true, SMS false and
     * CAMERA true yields the NOTIFICATION and CAMERA entries, in that order.
     */
    public static List<PermissionEntity> getShowDatas(Map<Enum, Boolean> map) {
        List<PermissionEntity> datas = new ArrayList<>();
        if (map != null) {
            for (Map.Entry<Enum, Boolean> entry : map.entrySet()) {
                if (entry != null && entry.getValue()) {
                    datas.add(getItemByTag(entry.getKey()));
                }
            }
        }
        return datas;
    }

    /**
     * A linear scan that compares by reference, which is exact for enum constants. The parameter
     * accepts any Enum, but only Tag constants can match; anything else returns null.
     */
    public static PermissionEntity getItemByTag(Enum tag) {
        if (allDatas != null) {
            PermissionEntity entity = null;
            for (int i = 0; i < allDatas.size(); i++) {
                entity = allDatas.get(i);
                if (entity != null && entity.getTag() == tag) {
                    return entity;
                }
            }
        }
        return null;
    }
}
