/*
 * Writes rows through DBHelper's greenDAO DAOs and reads them back with the same query shapes the
 * app's screens use, checking counts, order, sums and derived values. Every test and helper
 * reaches the helper through db(). The builders run, sleep and heart fill the many constructor
 * columns with fixed values and take the date column from the time they are given, so a row is
 * always filed under the day of its time. The second test covers soft deletion of sport records
 * and the replacement of watch-info rows. Those rows are built through Gson, the way the app
 * parses a server answer.
 */
package com.pelrinor.weloopbtsmartdevice.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.pelrinor.weloopbtsmartdevice.data.BaseEntity;
import com.pelrinor.weloopbtsmartdevice.data.WatchInfoData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.GpsPointDetailData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.HearData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.RunData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.SleepData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.GpsPointDetailDataDao;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.HearDataDao;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.RunDataDao;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.SleepDataDao;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.WatchInfoDataDao;
import com.valbelia.fundo.btnotification.newui2.ProcessState;

import org.greenrobot.greendao.Property;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {
    @Rule
    public final ProcessState state = new ProcessState();

    /**
     * run and heart always write this address; sleep takes the address as a parameter so that one
     * segment can belong to another watch.
     */
    private static final String MAC = "C4:7C:8D:00:11:22";

    private static DBHelper db() {
        return DBHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /** A synced day of steps, sleep and heart rate comes back as the step, sleep and heart screens query it. */
    @Test
    public void syncedDayIsReadBackAsTheScreensQueryIt() throws Exception {
        // The English locale keeps parsing independent of the machine's default locale. Parsed
        // times use the default time zone, and heart() formats its date in the same zone, so a
        // row's date matches its time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        DBHelper db = db();
        // steps: one row per period and one day summary (step "0")
        db.getRunDao().insertInTx(
                run("2024-03-05 12:00", "12:00", "3000", "0"),
                run("2024-03-05 08:00", "08:00", "1200", "0"),
                run("2024-03-05 08:30", "08:30", "800", "0"),
                run("2024-03-05 21:00", "21:00", "0", "5200"),
                run("2024-03-04 09:00", "09:00", "999", "0"));
        // sleep: the night from the 4th to the 5th, and one segment of another watch
        db.getSleepDao().insertInTx(
                sleep(MAC, "2024-03-04 23:00:00", "2024-03-05 01:00:00", "2", "2024-03-04"),
                sleep(MAC, "2024-03-05 01:00:00", "2024-03-05 06:30:00", "1", "2024-03-05"),
                sleep(MAC, "2024-03-05 06:30:00", "2024-03-05 06:40:00", "0", "2024-03-05"),
                sleep("00:00:00:00:00:00", "2024-03-05 01:00:00", "2024-03-05 02:00:00", "2", "2024-03-05"));
        // heart rate: automatic (0) and manual (1) measurements
        db.getHearDao().insertInTx(
                heart(sdf.parse("2024-03-05 08:00:00"), 0, 72),
                heart(sdf.parse("2024-03-05 09:00:00"), 1, 80),
                heart(sdf.parse("2024-03-05 10:00:00"), 0, 90),
                heart(sdf.parse("2024-03-04 10:00:00"), 0, 60));

        // The Step filter drops the day summary and the Date filter drops the 4th's row, leaving
        // the three periods of the 5th. BinTime is text of the form yyyy-MM-dd HH:mm, so sorting
        // the strings sorts by time: 08:00, 08:30, 12:00.
        List<RunData> periods = db.getRunDao().queryBuilder()
                .where(RunDataDao.Properties.Mac.eq(MAC))
                .where(RunDataDao.Properties.Step.notEq("0"))
                .where(RunDataDao.Properties.Date.eq("2024-03-05"))
                .orderAsc(RunDataDao.Properties.BinTime).list();
        assertEquals(3, periods.size());
        assertEquals("08:00", periods.get(0).getHour());
        assertEquals("12:00", periods.get(2).getHour());
        // 1200 + 800 + 3000 = 5000; the summary's 5200 is kept apart in DayStep and is not
        // expected to equal this sum.
        int steps = 0;
        for (RunData runData : periods) {
            steps += Integer.parseInt(runData.getStep());
        }
        assertEquals(5000, steps);
        // Conditions passed together to one where() are joined with AND, just like the chained
        // where() calls above.
        List<RunData> summary = db.getRunDao().queryBuilder()
                .where(RunDataDao.Properties.Mac.eq(MAC), RunDataDao.Properties.Date.eq("2024-03-05"),
                        RunDataDao.Properties.Step.eq("0")).build().list();
        assertEquals(1, summary.size());
        assertEquals("5200", summary.get(0).getDayStep());

        // A night spans two dates, so both are queried. The Mac filter drops the other watch's
        // segment, and ordering by Id returns the rows in insert order because the null ids are
        // assigned on insert.
        List<SleepData> night = db.getSleepDao().queryBuilder()
                .where(SleepDataDao.Properties.Mac.eq(MAC))
                .where(SleepDataDao.Properties.Date.in("2024-03-04", "2024-03-05"))
                .orderAsc(SleepDataDao.Properties.Id)
                .build().list();
        assertEquals(3, night.size());
        assertEquals("2024-03-04 23:00:00", night.get(0).getStarttimes());
        // sleep() stores end minus start in milliseconds as text: 23:00 to 01:00 is 2 h =
        // 7,200,000.
        assertEquals(2 * 3600 * 1000L, Long.parseLong(night.get(0).getSleepmillisecond()));
        assertEquals("0", night.get(2).getSleeptype());

        // Only automatic measurements (mode 0) of the 5th remain, newest first: 90 at 10:00, then
        // 72 at 08:00. The manual 80 and the 4th's 60 are left out. The Mac condition added after
        // orderDesc still joins the WHERE clause, because the query builder keeps conditions and
        // ordering apart.
        List<HearData> day = db.getHearDao().queryBuilder()
                .where(HearDataDao.Properties.Date.eq("2024-03-05"), HearDataDao.Properties.MeasureMode.eq(0))
                .orderDesc(HearDataDao.Properties.Time).where(HearDataDao.Properties.Mac.eq(MAC)).build().list();
        assertEquals(2, day.size());
        assertEquals(90, day.get(0).getHeartRate());
        assertEquals(72, day.get(1).getHeartRate());
        // All four fixture rows lie before now, and limit(6) is above four, so every row comes
        // back, newest first.
        List<HearData> latest = db.getHearDao().queryBuilder()
                .where(HearDataDao.Properties.Mac.eq(MAC))
                .where(HearDataDao.Properties.Time.le(new Date()))
                .orderDesc(HearDataDao.Properties.Time).limit(6).build().list();
        assertEquals(4, latest.size());
        assertEquals(sdf.parse("2024-03-05 10:00:00"), latest.get(0).getTime());
    }

    /** A deleted sport record leaves the history; a newer adaption table replaces a model's row. */
    @Test
    public void deletedSportIsHiddenAndAdaptionRowsAreReplacedByModel() throws Exception {
        DBHelper db = db();
        // insert assigns the row id and sets it on sport; the next lines rely on that id.
        GpsPointDetailData sport = new GpsPointDetailData(MAC, "1", 3.2, "", "2024-03-05", "", "07:00", "200", "1800",
                "", "", "", "", new Date(1709622000000L), "1", "1", "", "", "", "", "", "", "", "", "", "", "4000");
        db.getGpsPointDetailDao().insert(sport);
        // The record is flagged by id instead of removed, which is why load() below still finds
        // it.
        db.markDeleteGpsPointDetailData(sport.getId());
        // Clearing the session's identity scope makes the next load read the table instead of
        // returning the cached sport object, so the flag is checked as stored.
        db.getDaoSession().clear();
        assertEquals(0, db.getGpsPointDetailDao().queryBuilder()
                .where(GpsPointDetailDataDao.Properties.Mac.eq(MAC))
                .where(GpsPointDetailDataDao.Properties.Deleted.eq(false)).count());
        assertTrue(db.getGpsPointDetailDao().load(sport.getId()).getDeleted());

        // Both saves use the same number M7 with different update times. Afterwards one row holds
        // the second save's values, so the newer table replaced the old row instead of adding to
        // it.
        db.saveWatchInfoDataList(adaptionTable("2024-01-01 00:00:00", "A1"));
        db.saveWatchInfoDataList(adaptionTable("2024-02-01 00:00:00", "A2"));
        List<WatchInfoData> rows = db.getWatchInfoDataDao().queryBuilder()
                .orderDesc(WatchInfoDataDao.Properties.UpdateTimes).limit(1).list();
        // count() covers the whole table, so it also proves that no row from the first save
        // survived.
        assertEquals(1, db.getWatchInfoDataDao().count());
        assertEquals("2024-02-01 00:00:00", rows.get(0).getUpdateTimes());
        assertEquals("A2", rows.get(0).getModel());
    }

    /** The adaption table as the app reads it with Gson, one model "M7". */
    private List<WatchInfoData> adaptionTable(String updateTimes, String model) {
        JsonObject item = new JsonObject();
        // Every non-key column gets "1", so the parsed row has no null fields; the three fields
        // under test are then overwritten. Property names are the Java field names, which Gson
        // matches by default.
        for (Property p : db().getWatchInfoDataDao().getProperties()) {
            if (!p.primaryKey) {
                item.addProperty(p.name, "1");
            }
        }
        item.addProperty("number", "M7");
        item.addProperty("model", model);
        item.addProperty("updateTimes", updateTimes);
        JsonArray data = new JsonArray();
        data.add(item);
        JsonObject answer = new JsonObject();
        // The test expects isSuccess() to accept errcode 0, as asserted below.
        answer.addProperty("errcode", 0);
        answer.add("data", data);
        // The anonymous TypeToken subclass keeps the generic type, so Gson builds WatchInfoData
        // elements rather than maps.
        BaseEntity<List<WatchInfoData>> entity = new Gson().fromJson(answer,
                new TypeToken<BaseEntity<List<WatchInfoData>>>() {}.getType());
        assertTrue(entity.isSuccess());
        return entity.getData();
    }

    private static RunData run(String binTime, String hour, String step, String dayStep) {
        // binTime begins with yyyy-MM-dd, so its first 10 characters form the date column:
        // "2024-03-05 08:00" → "2024-03-05".
        String date = binTime.substring(0, 10);
        // The null id lets insert assign one.
        return new RunData(null, MAC, "1", "0", "0", binTime, date, hour, step, dayStep,
                "10", "0.8", "200", "3.6", "");
    }

    private static SleepData sleep(String mac, String start, String end, String type, String date) throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        // The duration in milliseconds between the two parsed times, stored as text.
        long millis = sdf.parse(end).getTime() - sdf.parse(start).getTime();
        return new SleepData(null, mac, "1", start, end, String.valueOf(millis), date, "", "", "", type);
    }

    private static HearData heart(Date time, int measureMode, int heartRate) {
        // The date column is the formatted day of time, so a row's Date always agrees with its
        // Time.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(time);
        // time is passed twice, so both Date columns hold the same instant.
        return new HearData(null, MAC, "1", date, time, time, measureMode, heartRate);
    }
}
