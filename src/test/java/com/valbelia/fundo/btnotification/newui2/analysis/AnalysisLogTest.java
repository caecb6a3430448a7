/*
 * Starts HomeActivity and MainService with a MAC address saved in preferences, opens
 * MenstrualActivity, and waits for an AppAnalysisData row to appear. The row must carry that MAC
 * and a menstrual-cycle history. Its attachment must name a non-empty file directly inside the
 * app's logs/analysis external files directory.
 */
package com.valbelia.fundo.btnotification.newui2.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.pelrinor.weloopbtsmartdevice.data.greendao.AppAnalysisData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.AppAnalysisDataDao;
import com.pelrinor.weloopbtsmartdevice.main.MainService;
import com.pelrinor.weloopbtsmartdevice.util.DBHelper;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.valbelia.bluetooth.KCTBluetoothManager;
import com.valbelia.fundo.btnotification.newui.home.HomeActivity;
import com.valbelia.fundo.btnotification.newui2.LocalServer;
import com.valbelia.fundo.btnotification.newui2.menstrual.MenstrualActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

/** A visit to a page the app counts is stored for the app analysis, with its line in the analysis log file. */
@RunWith(RobolectricTestRunner.class)
public class AnalysisLogTest {
    @Rule public final LocalServer local = new LocalServer();
    /**
     * This is the Application of this test, since Robolectric creates a new one for each test.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private ServiceController<MainService> service;

    @After
    public void tearDown() {
        service.destroy();
        KCTBluetoothManager.getInstance().destroy();
    }

    @Test
    public void aVisitToTheCycleCalendarIsStoredWithItsLogFile() {
        AppAnalysisDataDao dao = DBHelper.getInstance(app).getAppAnalysisDao();
        // With the table empty, the count check further on is met only by a row this visit writes.
        dao.deleteAll(); // the database helper is process-wide
        // The MAC saved under USER/MAC is what the stored row must carry.
        SharedPreUtil.savePre(app, "USER", "MAC", "C0:FF:EE:00:00:21");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The service is created from the intent the home screen passed to startService, since
        // Robolectric does not run services by itself.
        service = Robolectric.buildService(MainService.class, shadowOf(home).getNextStartedService()).create();
        // Opening the cycle calendar is the counted visit that leads to a row.
        Robolectric.buildActivity(MenstrualActivity.class).setup();
        // The row is written off the main thread, so waitFor polls the count.
        LocalServer.waitFor(() -> dao.count() > 0);

        // The table was emptied before the visit, so the first row is the one this visit produced.
        AppAnalysisData visit = dao.loadAll().get(0);
        assertEquals("C0:FF:EE:00:00:21", visit.getDeviceMAC());
        assertNotNull(visit.getMenstrualCycleActionHistories());
        assertNotNull("no analysis log file", visit.getAttachment());
        File log = new File(visit.getAttachment());
        // Files compare by path, so the log must sit directly in logs/analysis and not in a
        // subfolder.
        assertEquals(app.getExternalFilesDir("logs/analysis"), log.getParentFile());
        // File.length gives 0 for a missing file, so this also shows the file exists.
        assertTrue(log.length() > 0);
    }
}
