/*
 * Checks SharedPreUtil's reads and writes against the Robolectric application's preferences. Unset
 * keys return the default the caller passes, stored values come back with their type, and values
 * are kept per file name, so the same key in another file stays unset. The derived getters read
 * profile and device values saved as strings and turn them into numbers, booleans or a device
 * object. Robolectric gives each test a fresh application, so the first test sees only defaults.
 */
package com.pelrinor.weloopbtsmartdevice.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPreUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void unsetKeysGiveTheCallersDefaults() {
        // Each default carries the type the caller expects back: String, int, float, long and
        // boolean.
        assertEquals("YES", SharedPreUtil.getParam(context, "USER", "METRIC", "YES"));
        assertEquals(20, (int) SharedPreUtil.getParam(context, "USER", "HEART_FREQUENCY", 20));
        assertEquals(132.3f, SharedPreUtil.getParam(context, "USER", "WEIGHT_IMPERIAL", 132.3f), 0f);
        assertEquals(0L, (long) SharedPreUtil.getParam(context, "FLASH_INFO", "AGPS_DATA_TIME_X", 0L));
        assertTrue(SharedPreUtil.getParam(context, "USER", "TB_SMS_NOTIFY", true));
        // readPre yields "" for a key that was never saved, not null.
        assertEquals("", SharedPreUtil.readPre(context, "USER", "SHOWMAC"));
        // With nothing saved, the derived getters fall back: isMetric is true, nothing is bound,
        // the watch type is -1, there is no device, and getSex and getHeight return the default
        // passed in.
        assertTrue(SharedPreUtil.isMetric(context));
        assertFalse(SharedPreUtil.alreadyBoundDevice(context));
        assertEquals(-1, SharedPreUtil.getWatchType(context));
        assertNull(SharedPreUtil.getDevice(context));
        assertTrue(SharedPreUtil.getSex(context, true));
        assertEquals(160, SharedPreUtil.getHeight(context, 160));
        assertTrue(SharedPreUtil.isShowContactsListPermissionTips(context));
    }

    @Test
    public void valuesComeBackWithTheirTypeFromTheFileTheyWereSavedIn() {
        SharedPreUtil.setParam(context, "USER", "ALARM_MODE", 1);
        SharedPreUtil.setParam(context, "USER", "RAISE_BRIGHT", true);
        SharedPreUtil.setParam(context, "USER", "HEIGHT_IMPERIAL", 5.9f);
        SharedPreUtil.setParam(context, "USER", "METRIC", "NO");
        SharedPreUtil.savePre(context, "weather", "city", "Paris");

        // The default 3 differs from the saved 1, so passing shows that the stored value was read.
        assertEquals(1, (int) SharedPreUtil.getParam(context, "USER", "ALARM_MODE", 3));
        assertTrue(SharedPreUtil.getParam(context, "USER", "RAISE_BRIGHT", false));
        assertEquals(5.9f, SharedPreUtil.getParam(context, "USER", "HEIGHT_IMPERIAL", 5.2f), 0f);
        // METRIC was saved with setParam as a String and readPre reads it back, so both methods
        // use the same store for strings.
        assertEquals("NO", SharedPreUtil.readPre(context, "USER", "METRIC"));
        // isMetric follows the saved METRIC text, and "NO" makes it false.
        assertFalse(SharedPreUtil.isMetric(context));
        // UTIL reads what SharedPreUtil saved in the weather file, and the next line shows that
        // the same key in the USER file stays unset.
        assertEquals("Paris", UTIL.readPre(context, "weather", "city"));
        assertEquals("", SharedPreUtil.readPre(context, "USER", "city"));
    }

    @Test
    public void boundWatchAndProfileAreReadFromTheSavedStrings() {
        // Every value is saved as text, and the getters parse it.
        SharedPreUtil.savePre(context, "USER", "MAC", "AA:BB:CC:DD:EE:FF");
        SharedPreUtil.savePre(context, "USER", "WATCH", "3");
        SharedPreUtil.savePre(context, "USER", "SEX", "1");
        SharedPreUtil.savePre(context, "USER", "HEIGHT", "172");
        SharedPreUtil.savePre(context, "USER", "WEIGHT", "65.5");

        assertTrue(SharedPreUtil.alreadyBoundDevice(context));
        assertEquals("AA:BB:CC:DD:EE:FF", SharedPreUtil.getDeviceAddress(context));
        assertEquals("AA:BB:CC:DD:EE:FF", SharedPreUtil.getDevice(context).getAddress());
        assertEquals(3, SharedPreUtil.getWatchType(context));
        // SEX "1" reads as false, overriding the default true that is passed in.
        assertFalse(SharedPreUtil.getSex(context, true));
        assertEquals(172, SharedPreUtil.getHeight(context, 160));
        // WEIGHT "65.5" comes back as 65: the int getter drops the fraction.
        assertEquals(65, SharedPreUtil.getWeight(context, 60));

        // Unbinding clears the watch type the same way AppNotificationActivity does.
        SharedPreUtil.setParam(context, "USER", "WATCH", "");
        // An empty WATCH string reads as -1, the same as a value that was never set.
        assertEquals(-1, SharedPreUtil.getWatchType(context));
    }
}
