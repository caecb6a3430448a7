/*
 * Builds the list of function rows for the device page. Four parallel arrays, indexed alike, give
 * each feature its tag, fallback drawable, theme attribute for the icon, and label string.
 * getShowData walks these arrays, fills one DevicePageItemBean per index, and sets divider, arrow
 * and toggle from fixed sets of tags. It keeps only the tags that a config map marks true.
 * getDefaultConfigMap and the numbered getConfigMap methods return such maps, each a preset of
 * enabled features, and the output order always follows the tags array rather than the map.
 */
package com.valbelia.fundo.btnotification.newui.home;

import android.content.Context;

import com.valbelia.fundo.btnotification.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DevicePageConfig {

    /**
     * These string values are the keys shared by the config maps, the reminder map and the bean's
     * tag field; lookups compare the values, so TAG_TEMPERATURE_CHECK must be stored as
     * "TAG_TEMPRETURE_CHECK".
     */
    public static final String TAG_APPLICATIONS_NOTIFY = "TAG_APPLICATIONS_NOTIFY";
    public static final String TAG_CHANGE_THEME = "TAG_CHANGE_THEME";
    public static final String TAG_INCALL_NOTIFY = "TAG_INCALL_NOTIFY";
    public static final String TAG_SMS_NOTIFY = "TAG_SMS_NOTIFY";
    public static final String TAG_HEART_CHECK = "TAG_HEART_CHECK";
    public static final String TAG_ECG = "TAG_ECG";
    public static final String TAG_TEMPERATURE_CHECK = "TAG_TEMPRETURE_CHECK";
    public static final String TAG_WEIXIN_SPORT = "TAG_WEIXIN_SPORT";
    public static final String TAG_GPS_INTERCONNECT = "TAG_GPS_INTERCONNECT";
    public static final String TAG_CAMERA = "TAG_CAMERA";
    public static final String TAG_FIND_PHONE = "TAG_FIND_PHONE";
    public static final String TAG_BLUETOOTH_PHONE = "TAG_BLUETOOTH_PHONE";
    public static final String TAG_ELEC_INVOICE = "TAG_ELEC_INVOICE";
    public static final String TAG_QR_CODE = "TAG_QR_CODE";
    public static final String TAG_FIND_DEVICE = "TAG_FIND_DEVICE";
    public static final String TAG_SET_WIFI = "TAG_SET_WIFI";
    public static final String TAG_NOT_DISTURB = "TAG_NOT_DISTURB";
    public static final String TAG_SYNC_CONTACTS = "TAG_SYNC_CONTACTS";
    public static final String TAG_SOS_CALL = "TAG_SOS_CALL";
    public static final String TAG_SIT_NOTIFY = "TAG_SIT_NOTIFY";
    public static final String TAG_DRINK_NOTIFY = "TAG_DRINK_NOTIFY";
    public static final String TAG_REMIND_MOE = "TAG_REMIND_MOE";
    public static final String TAG_ALARM_CLOCK = "TAG_ALARM_CLOCK";
    public static final String TAG_RAISE_HAND_SCREEN = "TAG_RAISE_HAND_SCREEN";
    public static final String TAG_POINTER_CALIBRATION = "TAG_POINTER_CALIBRATION";
    public static final String TAG_FIRMWARE_UPDATE = "TAG_FIRMWARE_UPDATE";
    public static final String TAG_DIAL_PUSH = "TAG_DIAL_PUSH";
    public static final String TAG_ASSIT_INPUT = "TAG_ASSIT_INPUT";
    public static final String TAG_eSIM = "TAG_eSIM";
    public static final String TAG_UNIT_SETTING = "TAG_UNIT_SETTING";
    public static final String TAG_HELP = "TAG_HELP";
    public static final String TAG_JOIN_US = "TAG_JOIN_US";
    public static final String TAG_ABOUT = "TAG_ABOUT";

    /**
     * This order fixes the display order; index i must name the same feature in all four arrays,
     * which hold 33 entries each.
     */
    private static final String[] tags = new String[]{
            TAG_APPLICATIONS_NOTIFY,
            TAG_CHANGE_THEME,
            TAG_INCALL_NOTIFY,
            TAG_SMS_NOTIFY,
            TAG_HEART_CHECK,
            TAG_ECG,
            TAG_TEMPERATURE_CHECK,
            TAG_WEIXIN_SPORT,
            TAG_GPS_INTERCONNECT,
            TAG_CAMERA,
            TAG_FIND_PHONE,
            TAG_BLUETOOTH_PHONE,
            TAG_ELEC_INVOICE,
            TAG_QR_CODE,
            TAG_FIND_DEVICE,
            TAG_SET_WIFI,
            TAG_NOT_DISTURB,
            TAG_SYNC_CONTACTS,
            TAG_SOS_CALL,
            TAG_SIT_NOTIFY,
            TAG_DRINK_NOTIFY,
            TAG_REMIND_MOE,
            TAG_ALARM_CLOCK,
            TAG_RAISE_HAND_SCREEN,
            TAG_POINTER_CALIBRATION,
            TAG_FIRMWARE_UPDATE,
            TAG_DIAL_PUSH,
            TAG_ASSIT_INPUT,
            TAG_eSIM,
            TAG_UNIT_SETTING,
            TAG_HELP,
            TAG_JOIN_US,
            TAG_ABOUT,
    };

    /**
     * Drawables used directly as the fallback icon; some features share one, e.g. indexes 0, 1 and
     * 15 all use the application push icon.
     */
    private static final int[] itemImageIds = new int[]{
            R.drawable.device_application_push_icon,
            R.drawable.device_application_push_icon,
            R.drawable.device_incall_icon,
            R.drawable.device_message_notify_icon,
            R.drawable.device_heart_check_icon,
            R.drawable.device_ecg_icon,
            R.drawable.device_temperature_check_icon,
            R.drawable.device_weixin_sport_icon,
            R.drawable.device_gps_interconnect_icon,
            R.drawable.device_camera_icon,
            R.drawable.device_search_icon,
            R.drawable.device_blue_phone_icon,
            R.drawable.device_elec_invoice_icon,
            R.drawable.device_qr_code_icon,
            R.drawable.device_search_icon,
            R.drawable.device_application_push_icon,
            R.drawable.device_not_disturb_icon,
            R.drawable.device_sync_contact_icon,
            R.drawable.device_sos_call_icon,
            R.drawable.device_sit_notify_icon,
            R.drawable.device_drink_notify_icon,
            R.drawable.device_remind_mode_icon,
            R.drawable.device_alarm_notify_icon,
            R.drawable.device_raise_hand_screen_icon,
            R.drawable.device_point_calibration_icon,
            R.drawable.device_firmware_update_icon,
            R.drawable.device_dial_push_icon,
            R.drawable.device_assist_input_icon,
            R.drawable.device_esim,
            R.drawable.device_unit_icon,
            R.drawable.device_wen_icon,
            R.drawable.device_join_us_icon,
            R.drawable.device_gan_icon,
    };

    /**
     * Theme attributes that the adapter resolves per row, so a theme can override each icon; where
     * a theme leaves one undefined, the drawable at the same index is shown.
     */
    private static final int[] attrItemImageIds = new int[]{
            R.attr.device_func_item_icon_app_msg_notify,
            R.attr.device_func_item_icon_change_theme,
            R.attr.device_func_item_icon_in_call_notify,
            R.attr.device_func_item_icon_sms_notify,
            R.attr.device_func_item_icon_auto_heartrate,
            R.attr.device_func_item_icon_ecg,
            R.attr.device_func_item_icon_body_temperature,
            R.attr.device_func_item_icon_wechat_sport,
            R.attr.device_func_item_icon_gps_interconnect,
            R.attr.device_func_item_icon_camera,
            R.attr.device_func_item_icon_find_phone,
            R.attr.device_func_item_icon_blue_phone,
            R.attr.device_func_item_icon_elec_invoice,
            R.attr.device_func_item_icon_qr_code,
            R.attr.device_func_item_icon_find_device,
            R.attr.device_func_item_icon_set_wifi,
            R.attr.device_func_item_icon_not_disturb,
            R.attr.device_func_item_icon_sync_contact,
            R.attr.device_func_item_icon_sos_call,
            R.attr.device_func_item_icon_sit_notify,
            R.attr.device_func_item_icon_drink_notify,
            R.attr.device_func_item_icon_remind_mode,
            R.attr.device_func_item_icon_alarm_notify,
            R.attr.device_func_item_icon_raise_hand_screen,
            R.attr.device_func_item_icon_pointer_calibration,
            R.attr.device_func_item_icon_firmware_update,
            R.attr.device_func_item_icon_dial_push,
            R.attr.device_func_item_icon_assist_input,
            R.attr.device_func_item_icon_esim,
            R.attr.device_func_item_icon_unit,
            R.attr.device_func_item_icon_help,
            R.attr.device_func_item_icon_join_us,
            R.attr.device_func_item_icon_about,
    };

    /**
     * Label string resource ids, passed to TextView.setText as resource ids.
     */
    private static final int[] itemContentStringIds = new int[]{
            R.string.notifications,
            R.string.switchskin,
            R.string.call_notify,
            R.string.sms_notify,
            R.string.heart_check,
            R.string.ecg_check,
            R.string.temp_check,
            R.string.weixin_sport,
            R.string.device_gps_interconnect,
            R.string.camera,
            R.string.alert_setting_find_phone,
            R.string.bluetooth_call,
            R.string.elektronik_fatura,
            R.string.receiving_code,
            R.string.find_watch,
            R.string.wifi_settings,
            R.string.not_disturb,
            R.string.contacts,
            R.string.soscall,
            R.string.sit_notify,
            R.string.drink_notify,
            R.string.notify_mode,
            R.string.notify_alarm,
            R.string.raise_bright,
            R.string.point_calibraion,
            R.string.hardware_upgrade,
            R.string.function_dial_push,
            R.string.assist_input,
            R.string.esim,
            R.string.unit_setting,
            R.string.function_userhelp,
            R.string.join_str,
            R.string.about,
    };

    /**
     * Only these two tags get a reminder line; every other tag gets an empty string in
     * getShowData.
     */
    private static final Map<String, Integer> defaultReminderMap = new HashMap<String, Integer>(){
        {
            put(TAG_SIT_NOTIFY, R.string.sit_notify_reminder);
            put(TAG_GPS_INTERCONNECT, R.string.device_gps_reminder);
        }
    };

    private DevicePageConfig() {
    }

    /**
     * The holder class is initialized by the JVM once, on the first call here; all other members
     * are static, so the instance holds no state.
     */
    public static DevicePageConfig getInstance() {
        return DevicePageConfigInstance.INSTANCE;
    }

    private static class DevicePageConfigInstance {
        public static final DevicePageConfig INSTANCE = new DevicePageConfig();
    }

    public static List<DevicePageItemBean> getShowData(Context context, Map<String, Boolean> configMap) {
        List<DevicePageItemBean> datas = new ArrayList<>();

        // The bound checks only itemImageIds and itemContentStringIds, yet tags and
        // attrItemImageIds are read with the same i, so they must be at least as long.
        for (int i = 0; i < itemImageIds.length && i < itemContentStringIds.length; i++) {
            DevicePageItemBean bean = new DevicePageItemBean();
            bean.tag = tags[i];
            bean.imageId = attrItemImageIds[i];
            bean.defaultImageId = itemImageIds[i];
            bean.contentStringId = itemContentStringIds[i];
            Integer integer = defaultReminderMap.get(bean.tag);
            if (integer != null){
                bean.reminderString = context.getString(integer);
            }else {
                bean.reminderString = "";
            }

            // Only the About row, last in the order, hides its divider.
            if (TAG_ABOUT.equals(bean.tag)) {
                bean.isShowDivider = false;
            } else {
                bean.isShowDivider = true;
            }
            // SMS notify, WeChat sport and unit setting close a group with the thick band; all
            // other rows get the thin inset line.
            if (TAG_SMS_NOTIFY.equals(bean.tag) || TAG_WEIXIN_SPORT.equals(bean.tag)
                    || TAG_UNIT_SETTING.equals(bean.tag)) {
                bean.dividerType = DevicePageItemBean.TYPE_DIVIDER_HIGH;
            } else {
                bean.dividerType = DevicePageItemBean.TYPE_DIVIDER_LOW;
            }
            // These six tags show a toggle instead of an arrow; isToggleChecked stays false here,
            // so its state must be set by the caller.
            if (TAG_SIT_NOTIFY.equals(bean.tag) || TAG_RAISE_HAND_SCREEN.equals(bean.tag)
                    || TAG_INCALL_NOTIFY.equals(bean.tag) || TAG_SMS_NOTIFY.equals(bean.tag)
                    || TAG_FIND_PHONE.equals(bean.tag) || TAG_GPS_INTERCONNECT.equals(bean.tag)) {
                bean.isShowArrow = false;
                bean.isShowToggle = true;
            } else {
                bean.isShowArrow = true;
                bean.isShowToggle = false;
            }
            // A null map yields an empty list, and a tag that is absent or mapped to false is
            // dropped. For example, getDefaultConfigMap gives four rows: applications notify, find
            // device, unit setting, about.
            if (configMap != null) {
                Boolean isShow = configMap.get(bean.tag);
                if (isShow != null && isShow) {
                    datas.add(bean);
                }
            }
        }

        return datas;
    }

    /**
     * Every preset includes applications notify, find device, unit setting and about; each call
     * returns a new mutable map, and only true entries are stored, since absent tags are already
     * hidden.
     */
    public static Map<String, Boolean> getDefaultConfigMap() {
        Map<String, Boolean> configMap = new HashMap<>();
        configMap.put(TAG_APPLICATIONS_NOTIFY, true);
        configMap.put(TAG_FIND_DEVICE, true);
        configMap.put(TAG_UNIT_SETTING, true);
        configMap.put(TAG_ABOUT, true);
        return configMap;
    }

    /**
     * Adds SOS call, dial push and assist input to the default four, which yields seven rows, with
     * SOS call placed between find device and dial push.
     */
    public static Map<String, Boolean> getConfigMap_1() {
        Map<String, Boolean> configMap = new HashMap<>();
        configMap.put(TAG_APPLICATIONS_NOTIFY, true);
        configMap.put(TAG_FIND_DEVICE, true);
        configMap.put(TAG_SOS_CALL, true);
        configMap.put(TAG_DIAL_PUSH, true);
        configMap.put(TAG_ASSIT_INPUT, true);
        configMap.put(TAG_UNIT_SETTING, true);
        configMap.put(TAG_ABOUT, true);
        return configMap;
    }

    /**
     * Twelve rows; sit notify and raise hand screen render toggles, and sit notify also carries
     * its reminder text.
     */
    public static Map<String, Boolean> getConfigMap_2() {
        Map<String, Boolean> configMap = new HashMap<>();
        configMap.put(TAG_APPLICATIONS_NOTIFY, true);
        configMap.put(TAG_CAMERA, true);
        configMap.put(TAG_FIND_DEVICE, true);
        configMap.put(TAG_NOT_DISTURB, true);
        configMap.put(TAG_SIT_NOTIFY, true);
        configMap.put(TAG_DRINK_NOTIFY, true);
        configMap.put(TAG_REMIND_MOE, true);
        configMap.put(TAG_ALARM_CLOCK, true);
        configMap.put(TAG_RAISE_HAND_SCREEN, true);
        configMap.put(TAG_FIRMWARE_UPDATE, true);
        configMap.put(TAG_UNIT_SETTING, true);
        configMap.put(TAG_ABOUT, true);
        return configMap;
    }

    /**
     * Adds camera and Bluetooth phone to the default four, for six rows in tags order.
     */
    public static Map<String, Boolean> getConfigMap_3() {
        Map<String, Boolean> configMap = new HashMap<>();
        configMap.put(TAG_APPLICATIONS_NOTIFY, true);
        configMap.put(TAG_CAMERA, true);
        configMap.put(TAG_FIND_DEVICE, true);
        configMap.put(TAG_BLUETOOTH_PHONE, true);
        configMap.put(TAG_UNIT_SETTING, true);
        configMap.put(TAG_ABOUT, true);
        return configMap;
    }
}
