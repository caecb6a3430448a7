/*
 * Describes the rows of a device page list (icon attribute, text, reminder text, toggle, badge,
 * arrow, divider) and builds one shared bean per Tag in the static block, kept in a registry. The
 * static block also builds four fixed default lists from those same registry instances. Callers
 * keep a Tag-keyed map of shown rows, change it with putToMap, removeFromMap or putOrRemoveAtMap,
 * and turn it into an ordered list with convMapToList. Because every list and map holds the
 * registry's instances, toggle, badge or reminder state set on a bean shows up everywhere that
 * bean appears. getReminderString resolves the right-side text from either a literal string or a
 * string resource, whichever setter ran last.
 */
package com.valbelia.fundo.btnotification.newui2.device;

import android.content.Context;
import android.text.TextUtils;

import com.valbelia.fundo.btnotification.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//设备页条目字段
public class DevicePageItemBean implements Serializable {
    /**
     * Declaration order matters: convMapToList walks Tag.values(), so reordering constants
     * reorders every list built from a map.
     */
    public enum Tag {
        MESSAGE_NOTIFY, PROTECTION_SETTINGS, CHANGE_THEME, HEART_CHECK,
        TEMPERATURE_CHECK_SETTING, ECG, TEMPERATURE_CHECK, WEIXIN_SPORT,
        GPS_INTERCONNECT, CAMERA, FIND_PHONE, BLUETOOTH_PHONE, ELEC_INVOICE,
        QR_CODE, FIND_DEVICE, SET_WIFI, NOT_DISTURB, SYNC_CONTACTS,
        COMMON_CONTACTS, SOS_CALL, SIT_NOTIFY, DRINK_NOTIFY, REMIND_MOE, ALARM_CLOCK,
        RAISE_HAND_SCREEN, POINTER_CALIBRATION, FIRMWARE_UPDATE, DIAL_PUSH, ASSIT_INPUT,
        eSIM, UNIT_SETTING, HELP, JOIN_US, ABOUT
    }

    /**
     * Only WEIXIN_SPORT and UNIT_SETTING are registered with HIGH; every other bean gets LOW
     * through the constructor chain.
     */
    public enum DividerType {
        LOW, HIGH
    }

    /**
     * Holds one instance per Tag; get, putToMap and the default lists all hand out these same
     * objects, so they are state shared by every caller.
     */
    private static final Map<Tag, DevicePageItemBean> sAllBean;

    /**
     * The getters below return these lists directly, so a caller that adds to or removes from one
     * changes it for every later caller.
     */
    private static final List<DevicePageItemBean> sDefaultList;
    private static final List<DevicePageItemBean> sDefaultListForWatch1;
    /**
     * Holds the same entries in the same order as sDefaultListForWatch1, but is a separate
     * ArrayList, so changing one list's membership leaves the other alone.
     */
    private static final List<DevicePageItemBean> sDefaultListForWatch2;
    private static final List<DevicePageItemBean> sDefaultListForWatch3;

    static {
        // Must be assigned before the putBean calls below. Every bean must also be registered
        // before the default lists are built, or get would return null and the lists would hold
        // null entries.
        sAllBean = new HashMap<>();

        //msg_notify
        putBean(new DevicePageItemBean(Tag.MESSAGE_NOTIFY, R.attr.device_func_item_icon_message_notification, R.string.device_func_item_message_notification));
        putBean(new DevicePageItemBean(Tag.PROTECTION_SETTINGS, R.attr.device_func_item_icon_app_protection_settings, R.string.application_protection_settings));
        putBean(new DevicePageItemBean(Tag.CHANGE_THEME, R.attr.device_func_item_icon_change_theme, R.string.switchskin));
        putBean(new DevicePageItemBean(Tag.HEART_CHECK, R.attr.device_func_item_icon_auto_heartrate, R.string.continuous_heart_check));
        putBean(new DevicePageItemBean(Tag.TEMPERATURE_CHECK_SETTING, R.attr.device_func_item_icon_auto_temperature, R.string.temperature_auto_check_setting));
        putBean(new DevicePageItemBean(Tag.ECG, R.attr.device_func_item_icon_ecg, R.string.ecg_check));
        putBean(new DevicePageItemBean(Tag.TEMPERATURE_CHECK, R.attr.device_func_item_icon_body_temperature, R.string.temp_check));
        // The four-argument form keeps the plain defaults (no toggle, arrow shown, no reminder)
        // but sets a HIGH divider.
        putBean(new DevicePageItemBean(Tag.WEIXIN_SPORT, R.attr.device_func_item_icon_wechat_sport, R.string.weixin_sport, DividerType.HIGH));
        // Six-argument form: reminder resource id, toggle shown, arrow hidden, LOW divider. The
        // toggle starts unchecked.
        putBean(new DevicePageItemBean(Tag.GPS_INTERCONNECT, R.attr.device_func_item_icon_gps_interconnect, R.string.device_gps_interconnect, R.string.device_gps_reminder, true, false));
        putBean(new DevicePageItemBean(Tag.CAMERA, R.attr.device_func_item_icon_camera, R.string.camera));
        // Five-argument form: toggle shown, arrow hidden, reminder id 0.
        putBean(new DevicePageItemBean(Tag.FIND_PHONE, R.attr.device_func_item_icon_find_phone, R.string.alert_setting_find_phone, true, false));
        putBean(new DevicePageItemBean(Tag.BLUETOOTH_PHONE, R.attr.device_func_item_icon_blue_phone, R.string.bluetooth_call));
        putBean(new DevicePageItemBean(Tag.ELEC_INVOICE, R.attr.device_func_item_icon_elec_invoice, R.string.elektronik_fatura));
        putBean(new DevicePageItemBean(Tag.QR_CODE, R.attr.device_func_item_icon_qr_code, R.string.receiving_code));
        putBean(new DevicePageItemBean(Tag.FIND_DEVICE, R.attr.device_func_item_icon_find_device, R.string.find_watch));
        putBean(new DevicePageItemBean(Tag.SET_WIFI, R.attr.device_func_item_icon_set_wifi, R.string.wifi_settings));
        putBean(new DevicePageItemBean(Tag.NOT_DISTURB, R.attr.device_func_item_icon_not_disturb, R.string.not_disturb));
        putBean(new DevicePageItemBean(Tag.SYNC_CONTACTS, R.attr.device_func_item_icon_sync_contact, R.string.contacts));
        putBean(new DevicePageItemBean(Tag.COMMON_CONTACTS, R.attr.device_func_item_icon_common_contact, R.string.common_contacts_text));
        putBean(new DevicePageItemBean(Tag.SOS_CALL, R.attr.device_func_item_icon_sos_call, R.string.soscall));
        putBean(new DevicePageItemBean(Tag.SIT_NOTIFY, R.attr.device_func_item_icon_sit_notify, R.string.sit_notify,
                R.string.sit_notify_reminder_modify, true, false));
        putBean(new DevicePageItemBean(Tag.DRINK_NOTIFY, R.attr.device_func_item_icon_drink_notify, R.string.drink_notify,
                R.string.drink_notify_reminder_modify, true, false));
        putBean(new DevicePageItemBean(Tag.REMIND_MOE, R.attr.device_func_item_icon_remind_mode, R.string.notify_mode));
        putBean(new DevicePageItemBean(Tag.ALARM_CLOCK, R.attr.device_func_item_icon_alarm_notify, R.string.notify_alarm));
        putBean(new DevicePageItemBean(Tag.RAISE_HAND_SCREEN, R.attr.device_func_item_icon_raise_hand_screen, R.string.raise_bright, true, false));
        putBean(new DevicePageItemBean(Tag.POINTER_CALIBRATION, R.attr.device_func_item_icon_pointer_calibration, R.string.point_calibraion));
        putBean(new DevicePageItemBean(Tag.FIRMWARE_UPDATE, R.attr.device_func_item_icon_firmware_update, R.string.hardware_upgrade));
        putBean(new DevicePageItemBean(Tag.DIAL_PUSH, R.attr.device_func_item_icon_dial_push, R.string.function_dial_push));
        putBean(new DevicePageItemBean(Tag.ASSIT_INPUT, R.attr.device_func_item_icon_assist_input, R.string.assist_input));
        putBean(new DevicePageItemBean(Tag.eSIM, R.attr.device_func_item_icon_esim, R.string.esim));
        putBean(new DevicePageItemBean(Tag.UNIT_SETTING, R.attr.device_func_item_icon_unit, R.string.unit_setting, DividerType.HIGH));
        putBean(new DevicePageItemBean(Tag.HELP, R.attr.device_func_item_icon_help, R.string.function_userhelp));
        putBean(new DevicePageItemBean(Tag.JOIN_US, R.attr.device_func_item_icon_join_us, R.string.join_str));
        // Every Tag constant is registered above; a new constant without a putBean here would make
        // get return null for it.
        putBean(new DevicePageItemBean(Tag.ABOUT, R.attr.device_func_item_icon_about, R.string.about));

        sDefaultList = new ArrayList<>();
        sDefaultList.add(get(Tag.PROTECTION_SETTINGS));
        sDefaultList.add(get(Tag.UNIT_SETTING));

        sDefaultListForWatch1 = new ArrayList<>();
        sDefaultListForWatch1.add(get(Tag.PROTECTION_SETTINGS));
        sDefaultListForWatch1.add(get(Tag.CAMERA));
        sDefaultListForWatch1.add(get(Tag.SIT_NOTIFY));
        sDefaultListForWatch1.add(get(Tag.DRINK_NOTIFY));
        sDefaultListForWatch1.add(get(Tag.REMIND_MOE));
        sDefaultListForWatch1.add(get(Tag.ALARM_CLOCK));
        sDefaultListForWatch1.add(get(Tag.RAISE_HAND_SCREEN));
        sDefaultListForWatch1.add(get(Tag.FIRMWARE_UPDATE));
        sDefaultListForWatch1.add(get(Tag.UNIT_SETTING));
        sDefaultListForWatch1.add(get(Tag.ABOUT));

        sDefaultListForWatch2 = new ArrayList<>();
        sDefaultListForWatch2.add(get(Tag.PROTECTION_SETTINGS));
        sDefaultListForWatch2.add(get(Tag.CAMERA));
        sDefaultListForWatch2.add(get(Tag.SIT_NOTIFY));
        sDefaultListForWatch2.add(get(Tag.DRINK_NOTIFY));
        sDefaultListForWatch2.add(get(Tag.REMIND_MOE));
        sDefaultListForWatch2.add(get(Tag.ALARM_CLOCK));
        sDefaultListForWatch2.add(get(Tag.RAISE_HAND_SCREEN));
        sDefaultListForWatch2.add(get(Tag.FIRMWARE_UPDATE));
        sDefaultListForWatch2.add(get(Tag.UNIT_SETTING));
        sDefaultListForWatch2.add(get(Tag.ABOUT));

        sDefaultListForWatch3 = new ArrayList<>();
        sDefaultListForWatch3.add(get(Tag.PROTECTION_SETTINGS));
        sDefaultListForWatch3.add(get(Tag.CAMERA));
        sDefaultListForWatch3.add(get(Tag.FIND_DEVICE));
        sDefaultListForWatch3.add(get(Tag.UNIT_SETTING));
        sDefaultListForWatch3.add(get(Tag.ABOUT));
    }

    /**
     * A later bean with the same tag replaces the earlier one in the registry.
     */
    private static void putBean(DevicePageItemBean bean) {
        sAllBean.put(bean.tag, bean);
    }

    /**
     * Returns null for a tag with no registered bean.
     */
    public static DevicePageItemBean get(Tag tag) {
        return sAllBean.get(tag);
    }

    public static List<DevicePageItemBean> getDefaultList() {
        return sDefaultList;
    }

    public static List<DevicePageItemBean> getDefaultListForWatch1() {
        return sDefaultListForWatch1;
    }

    public static List<DevicePageItemBean> getDefaultListForWatch2() {
        return sDefaultListForWatch2;
    }

    public static List<DevicePageItemBean> getDefaultListForWatch3() {
        return sDefaultListForWatch3;
    }
    
    /**
     * Emits rows in Tag declaration order whatever the map's own iteration order; for example a
     * map holding ABOUT and CAMERA yields [CAMERA, ABOUT]. A null map gives an empty list, and
     * tags mapped to null are skipped.
     */
    public static List<DevicePageItemBean> convMapToList(Map<Tag, DevicePageItemBean> beanMap) {
        List<DevicePageItemBean> beanList = new ArrayList<>();

        if (beanMap != null) {
        	Tag[] allTag = Tag.values();
        	DevicePageItemBean bean;

        	for (Tag tag : allTag) {
        		bean = beanMap.get(tag);

        		if (bean != null) {
        			beanList.add(bean);
                }
            }
        }

        return beanList;
    }

    /**
     * Keys each bean by its own tag. When two items share a tag the later one wins, and a null
     * item would throw NullPointerException on item.tag. A null list gives an empty map.
     */
    public static Map<Tag, DevicePageItemBean> convListToMap(List<DevicePageItemBean> beanList) {
        Map<Tag, DevicePageItemBean> beanMap = new HashMap<>();

        if (beanList != null) {
            for (DevicePageItemBean item : beanList) {
                beanMap.put(item.tag, item);
            }
        }

        return beanMap;
    }


    /**
     * Puts the shared registered bean.
     */
    public static void putToMap(Map<Tag, DevicePageItemBean> beanMap, Tag tag) {
        // A null map is silently ignored. Putting a tag that is already present replaces it with
        // the same registry instance.
        if (beanMap != null) {
            beanMap.put(tag, get(tag));
        }
    }

    public static void removeFromMap(Map<Tag, DevicePageItemBean> beanMap, Tag tag) {
        if (beanMap != null) {
            beanMap.remove(tag);
        }
    }

    /**
     * opPut true adds the tag's registry bean and false removes the tag; in both cases a null map
     * is a no-op.
     */
    public static void putOrRemoveAtMap(Map<Tag, DevicePageItemBean> beanMap, Tag tag, boolean opPut) {
        if (opPut) {
            putToMap(beanMap, tag);
        } else {
            removeFromMap(beanMap, tag);
        }
    }

    //item标签
    public Tag tag;

    //item的icon属性 id
    public int iconAttrId;

    //item显示文字
    public int contentStringId;

    //item右面标识的文字
    private int reminderStringId;
    /**
     * When non-empty, this takes priority over reminderStringId in getReminderString; the
     * setReminderString overloads keep only one of the two set.
     */
    private String reminderString;

    //是否显示开关
    public boolean isShowToggle = false;

    //开关状态
    public boolean isToggleChecked = false;

    //是否显示消息红点
    public boolean isShowRedBadge = false;

    //是否显示item右面的指示箭头
    public boolean isShowMoreIndicateArrow = true;

    /**
     * Every constructor sets this; a bean gets LOW unless a constructor form is given HIGH.
     */
    public DividerType dividerType;

    //全参
    private DevicePageItemBean(Tag tag, int iconAttrId, int contentStringId, int reminderStringId,
                               String reminderString, boolean isShowToggle, boolean isToggleChecked,
                               boolean isShowRedBadge, boolean isShowMoreIndicateArrow,
                               DividerType dividerType) {
        // Every shorter constructor ends here, so this body assigns every field and the initial
        // values in the field declarations are always overwritten.
        this.tag = tag;
        this.iconAttrId = iconAttrId;
        this.contentStringId = contentStringId;
        this.reminderStringId = reminderStringId;
        this.reminderString = reminderString;
        this.isShowToggle = isShowToggle;
        this.isToggleChecked = isToggleChecked;
        this.isShowRedBadge = isShowRedBadge;
        this.isShowMoreIndicateArrow = isShowMoreIndicateArrow;
        this.dividerType = dividerType;
    }

    //3、4参
    private DevicePageItemBean(Tag tag, int iconAttrId, int contentStringId) {
        // Plain row: LOW divider, then the next constructor adds no toggle and a shown arrow.
        this(tag, iconAttrId, contentStringId, DividerType.LOW);
    }

    private DevicePageItemBean(Tag tag, int iconAttrId, int contentStringId, DividerType dividerType) {
        // The false/true pair is isShowToggle/isShowMoreIndicateArrow; CAMERA, for example, ends
        // up with no toggle, arrow shown, reminder id 0 and a LOW divider.
        this(tag, iconAttrId, contentStringId, false, true, dividerType);
    }

    //5、6参
    private DevicePageItemBean(Tag tag, int iconAttrId, int contentStringId, boolean isShowToggle,
                               boolean isShowMoreIndicateArrow) {
        this(tag, iconAttrId, contentStringId, isShowToggle, isShowMoreIndicateArrow, DividerType.LOW);
    }

    private DevicePageItemBean(Tag tag, int iconAttrId, int contentStringId, boolean isShowToggle,
                               boolean isShowMoreIndicateArrow, DividerType dividerType) {
        // Passes 0 as reminderStringId, so no reminder resource is set and getReminderString falls
        // back to an empty string.
        this(tag, iconAttrId, contentStringId, 0, isShowToggle, isShowMoreIndicateArrow, dividerType);
    }

    //6、7参
    private DevicePageItemBean(Tag tag, int iconAttrId, int contentStringId, int reminderStringId,
                               boolean isShowToggle, boolean isShowMoreIndicateArrow) {
        // In both reminder forms the toggle check and the red badge start false, and
        // reminderString starts null.
        this(tag, iconAttrId, contentStringId, reminderStringId, null, isShowToggle, false,
                false, isShowMoreIndicateArrow, DividerType.LOW);
    }

    private DevicePageItemBean(Tag tag, int iconAttrId, int contentStringId, int reminderStringId,
                               boolean isShowToggle, boolean isShowMoreIndicateArrow, DividerType dividerType) {
        this(tag, iconAttrId, contentStringId, reminderStringId, null, isShowToggle, false,
                false, isShowMoreIndicateArrow, dividerType);
    }

    //给reminder赋值
    public void setReminderString(int newReminderStringId) {
        // The literal must be cleared, because getReminderString prefers a non-empty literal over
        // the id.
        reminderString = null;
        reminderStringId = newReminderStringId;
    }

    public void setReminderString(String newReminderString) {
        reminderString = newReminderString;
        // Zeroing the id means a later empty or null literal resolves to "" instead of an old
        // resource.
        reminderStringId = 0;
    }
    
    //获取reminder文字
    public String getReminderString(Context context) {
        String targetString = reminderString;

        // TextUtils.isEmpty treats both null and "" as empty, so either one falls through to the
        // resource id.
        if (!TextUtils.isEmpty(targetString)) {
            return targetString;
        }

        //取出res资源赋值给reminder
        try {
            // Id 0 or any unknown id makes getString throw, and so does a null context; both are
            // swallowed so the method still returns.
            targetString = context.getString(reminderStringId);
        } catch (Throwable ignore) {
        }

        // Never returns null: a failed or empty lookup yields "".
        return TextUtils.isEmpty(targetString) ? "" : targetString;
    }
}
