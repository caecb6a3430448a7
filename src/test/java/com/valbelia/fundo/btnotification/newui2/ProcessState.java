/*
 * A rule and static helpers that wipe state which outlives Robolectric's fresh Application for
 * each test. That state is ButtonUtils' static last-tap time, the default EventBus's registrations
 * and sticky events, the KCTBluetoothManager singleton, MainService's watch info and every
 * greenDAO table. reset runs before and after each test here, and LocalServer calls it the same
 * way.
 */
package com.valbelia.fundo.btnotification.newui2;

import com.pelrinor.weloopbtsmartdevice.main.MainService;
import com.pelrinor.weloopbtsmartdevice.util.DBHelper;
import com.valbelia.bluetooth.KCTBluetoothManager;
import com.valbelia.utils.ButtonUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.greendao.AbstractDao;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

/**
 * Test support, not a test: what the app keeps for the whole process, while Robolectric gives each
 * test a new Application. A test with this rule (or LocalServer) starts without it and leaves none.
 */
public class ProcessState extends ExternalResource {
    @Override
    protected void before() {
        reset();
    }

    @Override
    protected void after() {
        reset();
    }

    /**
     * Clears the double-tap guard, the event bus's subscribers (screens and services a test left
     * undestroyed would take the next test's events) and sticky events, the watch SDK (bound to the
     * Application that started it), the connected watch's switches, and the one database.
     */
    public static void reset() {
        clearTapGuard();
        EventBus bus = EventBus.getDefault();
        try {
            // EventBus keeps its subscribers in the private map typesBySubscriber, so reflection
            // is the only way to list them all.
            Field subscribers = EventBus.class.getDeclaredField("typesBySubscriber");
            subscribers.setAccessible(true);
            // The keys are copied first because unregister removes entries from that same map
            // while the loop walks it.
            for (Object subscriber : new ArrayList<>(((Map<?, ?>) subscribers.get(bus)).keySet())) {
                bus.unregister(subscriber);
            }
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field fails the test rather than leaving subscribers
            // registered.
            throw new AssertionError(e);
        }
        bus.removeAllStickyEvents();
        // The SDK singleton is destroyed so the next test's Application starts it anew.
        KCTBluetoothManager.getInstance().destroy();
        MainService.clearWatchInfo();
        // Every DAO of the session is emptied, so the tables keep their schema but lose all rows.
        for (AbstractDao<?, ?> dao : DBHelper.getInstance(RuntimeEnvironment.getApplication()).getDaoSession().getAllDaos()) {
            dao.deleteAll();
        }
    }

    /**
     * Forgets the last tap of the guard against double taps (ButtonUtils, on the wall clock), so
     * that the next tap counts however soon it follows another, in this test or an earlier one.
     */
    public static void clearTapGuard() {
        try {
            // The field is static, so it is set with a null target; 0 makes the last tap look long
            // past.
            Field lastTap = ButtonUtils.class.getDeclaredField("lastClickTime");
            lastTap.setAccessible(true);
            lastTap.setLong(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
