/*
 * Starts the application class Robolectric builds from the manifest. It checks that the greenDAO
 * session and the LiteOrm dial database both accept writes and answer queries, through
 * Utils.getEcgList and LiteOrmDBUtil.
 */
package com.pelrinor.weloopbtsmartdevice.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.pelrinor.weloopbtsmartdevice.data.greendao.Ecg;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.pelrinor.weloopbtsmartdevice.util.Utils;
import com.valbelia.fundo.btnotification.newui2.dialpush.DialLocalInfoEntity;
import com.valbelia.utils.LiteOrmDBUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BTNotificationApplicationTest {

    /** The app the manifest names starts with the database and the dial screens' database open. */
    @Test
    public void startsWithItsDatabasesOpen() {
        BTNotificationApplication app = (BTNotificationApplication) RuntimeEnvironment.getApplication();
        assertSame(app, BTNotificationApplication.getInstance());

        // The bound MAC is saved first. Of the four rows, only the two with that MAC on the
        // queried day are expected back, not the other day's row or the other MAC's.
        SharedPreUtil.savePre(app, "USER", "MAC", "C0:FF:EE:00:00:03");
        BTNotificationApplication.getDaoSession(app).getEcgDao().insertInTx(
                new Ecg(null, "C0:FF:EE:00:00:03", "2024-05-06", "1714975200000", "70;72", ""),
                new Ecg(null, "C0:FF:EE:00:00:03", "2024-05-06", "1714989600000", "80", ""),
                new Ecg(null, "C0:FF:EE:00:00:03", "2024-05-07", "1715061600000", "75", ""),
                new Ecg(null, "C0:FF:EE:00:00:04", "2024-05-06", "1714975200000", "90", ""));
        List<Ecg> day = Utils.getEcgList("2024-05-06");
        assertEquals(2, day.size());
        // The expected first row is the later of the two by timestamp, so the list comes newest
        // first.
        assertEquals("80", day.get(0).getHearts());

        DialLocalInfoEntity dial = new DialLocalInfoEntity();
        dial.setDialPanelId("1001");
        LiteOrmDBUtil.insert(dial);
        assertEquals("1001", LiteOrmDBUtil.getQueryAll(DialLocalInfoEntity.class).get(0).getDialPanelId());
    }
}
