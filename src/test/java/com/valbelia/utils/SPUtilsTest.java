/*
 * Runs SPUtils and ACache against Robolectric's application context. It checks that the period
 * settings give their defaults before anything is stored, that a stored map reads back equal, and
 * that cache entries vanish once their lifetime runs out.
 */
package com.valbelia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class SPUtilsTest {
    /**
     * Robolectric gives each test a fresh application, so values stored by one test are not seen
     * by the next.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void periodSettingsDefaultToUnsetAndKeepTheirMaps() {
        // With nothing stored and no default given, getInt returns 0. When a default is passed, as
        // on the next line, that default is returned instead.
        assertEquals(0, SPUtils.getInt(context, "NAME_PERIOD", "PERIOD_LENGTH"));
        assertEquals(28, SPUtils.getInt(context, "NAME_PERIOD", "CYCLE_LENGTH", 28));
        assertFalse(SPUtils.getBoolean(context, "NAME_PERIOD", "IS_PERIOD_REMIND"));
        assertEquals("", SPUtils.getString(context, "NAME_PERIOD", "LAST_PERIOD"));
        // A key that was never saved reads back as null.
        assertNull(SPUtils.readObject(context, "NAME_PERIOD", "PERIOD_MAP"));

        TreeMap<String, List<String>> periods = new TreeMap<>();
        periods.put("2024-03", new ArrayList<>(Arrays.asList("2024-03-01", "2024-03-05")));
        SPUtils.saveObject(context, "NAME_PERIOD", "PERIOD_MAP", periods);
        // TreeMap.equals compares the keys and the list contents. The assertion therefore holds
        // whether the read returns the same map or an equal one.
        assertEquals(periods, SPUtils.readObject(context, "NAME_PERIOD", "PERIOD_MAP"));
    }

    @Test
    public void cachedDialListLastsItsLifetime() throws Exception {
        ACache cache = ACache.get(context);
        assertNull(cache.getAsString("KEY_LIST_CACHEAA"));
        // 60*60*24*7 = 604800 is the lifetime given to this entry. The next put gives no lifetime
        // at all.
        cache.put("KEY_LIST_CACHEAA", "{\"success\":true}", 60 * 60 * 24 * 7);
        cache.put("KEY_CIRCLE_SCREENAA", "1");
        assertEquals("{\"success\":true}", cache.getAsString("KEY_LIST_CACHEAA"));
        assertEquals("1", cache.getAsString("KEY_CIRCLE_SCREENAA"));
        // A second put under the same key replaces the entry. With a lifetime of 0 it is expected
        // to read as expired, and the 5 ms sleep makes sure some time has passed first.
        cache.put("KEY_LIST_CACHEAA", "old", 0);
        Thread.sleep(5);
        assertNull(cache.getAsString("KEY_LIST_CACHEAA"));
    }
}
