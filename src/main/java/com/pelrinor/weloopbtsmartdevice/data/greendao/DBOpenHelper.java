/*
 * Upgrades the app's local SQLite database from an older schema version by running a chain of
 * numbered migration steps after greenDAO's own upgrade hook. onUpgrade builds the list of steps,
 * sorts it by version number, and runs in ascending order each step whose version is above the old
 * schema version, all against the same Database handle. A step takes one of three forms. It drops
 * and recreates a table, losing its rows. It renames a table aside, recreates it and copies the
 * rows back with INSERT ... SELECT. Or it reads the renamed copy row by row through a Cursor,
 * converts values in Java and inserts them through a compiled statement before dropping the copy.
 * Each step's SQL assumes the table shapes the earlier steps leave behind, so the ascending order
 * is required.
 */
package com.pelrinor.weloopbtsmartdevice.data.greendao;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.valbelia.bluetooth.utils.Log;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.DaoMaster;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

/**
 * Adds the versioned migration chain on top of the generated greenDAO open helper. This class sets
 * no schema version itself, so the newVersion seen in onUpgrade comes from the superclass.
 */
public class DBOpenHelper extends DaoMaster.OpenHelper {

	/**
	 * Log tag for the upgrade message; it is the simple class name, DBOpenHelper.
	 */
	private static final String TAG = DBOpenHelper.class.getSimpleName();

	/**
	 * Opens or creates the database file with the given name; the helper itself keeps no state
	 * beyond what the superclass holds.
	 */
	public DBOpenHelper(Context context, String name) {
		// The application context is passed up instead of the caller's context, so the helper does
		// not keep a reference to a possibly short-lived context such as an Activity.
		super(context.getApplicationContext(), name);
	}

	/**
	 * Runs greenDAO's upgrade first, then every migration whose version is greater than
	 * oldVersion, in ascending version order. Only oldVersion selects the steps; newVersion is
	 * logged but never compared, so every step above oldVersion runs. For example, oldVersion 50
	 * runs 51, 52, 53, 54, 55, 56, 57, 58 and 59, which is nine steps, while oldVersion 21 runs
	 * all 31. An exception from any step propagates out of this method, and no later step runs.
	 */
	@Override
	public void onUpgrade(Database db, int oldVersion, int newVersion) {
		Log.i(TAG, "Upgrading schema from version " + oldVersion
				+ " to " + newVersion);
		// The superclass hook runs before any migration, so whatever it does is already in place
		// when the first step's SQL executes.
		super.onUpgrade(db, oldVersion, newVersion);

		// getMigrations builds and sorts a fresh list on every call, so the steps always run from
		// the lowest version upward, as the later steps require.
		for (Migration migration : getMigrations()) {
			// The test is strictly less-than: a step numbered exactly oldVersion counts as already
			// applied and is skipped. For example, oldVersion 35 skips MigrationV35 and starts at
			// MigrationV36.
			if (oldVersion < migration.getVersion()) {
				migration.runMigration(db);
			}
		}
	}

	/**
	 * Creates one instance of each of the 31 step classes and sorts them by getVersion, so the run
	 * order does not depend on the order of the add calls below. A new step needs both its class
	 * and an add line here; a class with no add line never runs.
	 */
	private List<Migration> getMigrations() {
		// Uses double-brace initialisation: an anonymous ArrayList subclass whose instance
		// initializer adds every step.
		ArrayList<Migration> migrations = new ArrayList<Migration>() {
			{
				add(new MigrationV22());
				add(new MigrationV24());// 增加字段到GpsPointDetail
				add(new MigrationV25());
				add(new MigrationV26());
				add(new MigrationV28()); // 增加表 GPSINTERCONN
				add(new MigrationV29());
				add(new MigrationV30()); // 增加表 Stress，增加 WATCHINFO stress
				add(new MigrationV31());
				add(new MigrationV34());
				add(new MigrationV35()); // 增加字段到GpsPointDetail
				add(new MigrationV36()); // 增加字段到Temperature
				add(new MigrationV37());
				add(new MigrationV38());
				add(new MigrationV39());
				add(new MigrationV42());
				add(new MigrationV43());
				add(new MigrationV45());
				add(new MigrationV46());
				add(new MigrationV47());
				add(new MigrationV48());
				add(new MigrationV49());
				add(new MigrationV50());
				add(new MigrationV51());
				add(new MigrationV52());
				add(new MigrationV53());
				add(new MigrationV54());
				add(new MigrationV55());
				add(new MigrationV56());
				add(new MigrationV57());
				add(new MigrationV58());
				add(new MigrationV59());
			}
		};

		// Sorts ascending on the boxed versions with Integer.compareTo. Collections.sort is
		// stable, so two steps that reported the same version would keep their add order.
		Collections.sort(migrations, new Comparator<Migration>() {
			@Override
			public int compare(Migration migration, Migration migration1) {
				return migration.getVersion().compareTo(migration1.getVersion());
			}
		});

		return migrations;
	}

	/**
	 * Describes one schema step. getVersion is the schema version the step brings the database to,
	 * and runMigration applies the step to the open database. Each step needs its own distinct
	 * version, or the ordering and the oldVersion test stop telling steps apart.
	 */
	private static interface Migration {
		/**
		 * Returns a boxed Integer so the comparator can call compareTo directly; every
		 * implementation returns a constant.
		 */
		Integer getVersion();
		void runMigration(Database db);
	}

	/**
	 * Replaces GpsPointDetail outright: the table is dropped together with any rows it held and
	 * then recreated empty.
	 */
	private static class MigrationV22 implements Migration {

		@Override
		public Integer getVersion() {
			return 22;
		}

		@Override
		public void runMigration(Database db) {
			db.execSQL("DROP TABLE IF EXISTS GpsPointDetail;");
			// STEP has no declared type, so SQLite stores its values as given. The other non-key
			// columns except MILE are NOT NULL without defaults, so every insert must supply all
			// of them.
			db.execSQL("CREATE TABLE 'GpsPointDetail' ('_id' INTEGER PRIMARY KEY ,'MAC' TEXT NOT NULL ,'MID' TEXT NOT NULL ,'MILE' DOUBLE ,'ELE' TEXT NOT NULL ,'DATE' TEXT NOT NULL ,'SPEED' TEXT NOT NULL ,'SPORT_TIME' TEXT NOT NULL ,'CALORIE' TEXT NOT NULL ,'S_TIME' TEXT NOT NULL ,'ARRLAT' TEXT NOT NULL ,'ARRLNG' TEXT NOT NULL ,'MCURRENTSPEED' TEXT NOT NULL ,'ARRTOTALSPEED' TEXT NOT NULL ,'TIMEMILLIS' TEXT NOT NULL ,'SPORTTYPE' TEXT NOT NULL ,'DEVICETYPE' TEXT NOT NULL ,'HEARTRATE' TEXT NOT NULL ,'PAUSENUMBER' TEXT NOT NULL ,'PAUSETIME' TEXT NOT NULL ,'ARRSPEED' TEXT NOT NULL ,'ARRCADENCE' TEXT NOT NULL ,'ARRALTITUDE' TEXT NOT NULL ,'ARRHEARTRATE' TEXT NOT NULL ,'MIN_STEP_WIDTH' TEXT NOT NULL ,'MAX_STEP_WIDTH' TEXT NOT NULL ,'AVE_STEP_WIDTH' TEXT NOT NULL ,'STEP' ,'MIN_HEART' TEXT NOT NULL ,'AVG_HEART' TEXT NOT NULL ,'MAX_HEART' TEXT NOT NULL );");
		}
	}

	/**
	 * Recreates GpsPointDetail empty again, with the V22 columns plus ARRHEARTTIMESTAMP and
	 * ARRHEARTDIFFTIME. Both new columns default to an empty string, so inserts may leave them
	 * out.
	 */
	private static class MigrationV24 implements Migration {

		@Override
		public Integer getVersion() {
			return 24;
		}

		@Override
		public void runMigration(Database db) {
			// DROP TABLE IF EXISTS lets this step run whether or not V22 created the table earlier
			// in the same upgrade.
			db.execSQL("DROP TABLE IF EXISTS GpsPointDetail;");
			db.execSQL("CREATE TABLE 'GpsPointDetail' ('_id' INTEGER PRIMARY KEY ,'MAC' TEXT NOT NULL ,'MID' TEXT NOT NULL ,'MILE' DOUBLE ,'ELE' TEXT NOT NULL ,'DATE' TEXT NOT NULL ,'SPEED' TEXT NOT NULL ,'SPORT_TIME' TEXT NOT NULL ,'CALORIE' TEXT NOT NULL ,'S_TIME' TEXT NOT NULL ,'ARRLAT' TEXT NOT NULL ,'ARRLNG' TEXT NOT NULL ,'MCURRENTSPEED' TEXT NOT NULL ,'ARRTOTALSPEED' TEXT NOT NULL ,'TIMEMILLIS' TEXT NOT NULL ,'SPORTTYPE' TEXT NOT NULL ,'DEVICETYPE' TEXT NOT NULL ,'HEARTRATE' TEXT NOT NULL ,'PAUSENUMBER' TEXT NOT NULL ,'PAUSETIME' TEXT NOT NULL ,'ARRSPEED' TEXT NOT NULL ,'ARRCADENCE' TEXT NOT NULL ,'ARRALTITUDE' TEXT NOT NULL ,'ARRHEARTRATE' TEXT NOT NULL ,'MIN_STEP_WIDTH' TEXT NOT NULL ,'MAX_STEP_WIDTH' TEXT NOT NULL ,'AVE_STEP_WIDTH' TEXT NOT NULL ,'STEP' ,'MIN_HEART' TEXT NOT NULL ,'AVG_HEART' TEXT NOT NULL ,'MAX_HEART' TEXT NOT NULL ,'ARRHEARTTIMESTAMP' TEXT default '','ARRHEARTDIFFTIME' TEXT default '');");
		}
	}

	/**
	 * Recreates WATCHINFO empty; any stored rows are discarded rather than copied.
	 */
	private static class MigrationV25 implements Migration {

		@Override
		public Integer getVersion() {
			return 25;
		}

		@Override
		public void runMigration(Database db) {
			db.execSQL("DROP TABLE IF EXISTS WATCHINFO;");
			// The columns from qrcodenotice through unitSetup are NOT NULL without defaults, so an
			// insert must supply each of them. Columns from pointerCalibration through
			// bodyTemperature carry no type, and only bpCorrection onward are declared TEXT.
			db.execSQL("CREATE TABLE 'WATCHINFO' ('_id' INTEGER PRIMARY KEY ,'qrcodenotice' TEXT NOT NULL ,'wechatSport' TEXT NOT NULL ,'autoheart' TEXT NOT NULL ,'appnotice' TEXT NOT NULL ,'callnotice' TEXT NOT NULL ,'platform' TEXT NOT NULL ,'smartphoto' TEXT NOT NULL ,'number' TEXT NOT NULL ,'weathernotice' TEXT NOT NULL ,'remindMode' TEXT NOT NULL ,'model' TEXT NOT NULL ,'oxygen' TEXT NOT NULL ,'smartalarm' TEXT NOT NULL ,'smsnotice' TEXT NOT NULL ,'sports' TEXT NOT NULL ,'meteorology' TEXT NOT NULL ,'firware' TEXT NOT NULL ,'longsit' TEXT NOT NULL ,'blood' TEXT NOT NULL ,'heart' TEXT NOT NULL ,'watchnotice' TEXT NOT NULL ,'drinknotice' TEXT NOT NULL ,'nodisturb' TEXT NOT NULL ,'raisingbright' TEXT NOT NULL ,'btcall' TEXT NOT NULL ,'board' TEXT NOT NULL ,'update_time' TEXT NOT NULL ,'times' TEXT NOT NULL ,'unitSetup' TEXT NOT NULL  ,'pointerCalibration','sleeps','sos','assistInput','faPiao','shouKuanewm','bluetoothMusic','ecg','bodyTemperature','bpCorrection' TEXT,'bluetoothHID' TEXT,'dialPush' TEXT,'eSIM' TEXT,'gpsInterconnection' TEXT,'appAdaptation' TEXT,'bindingAuthorization' TEXT);");

		}
	}

	private static class MigrationV26 implements Migration {

		@Override
		public Integer getVersion() {
			return 26;
		}

		@Override
		public void runMigration(Database db) {

		}
	}

	/**
	 * Creates GPSINTERCONN with an AUTOINCREMENT key, so SQLite never hands out a rowid that was
	 * used before, even after deletes. LATITUDE and LONGITUDE are REAL columns that may be NULL.
	 */
	private static class MigrationV28 implements Migration {

		@Override
		public Integer getVersion() {
			return 28;
		}

		@Override
		public void runMigration(Database db) {
			// TRANSACTION_ID, SPORT_START_TIME and LOCATION_TIME are NOT NULL integers, and MAC is
			// NOT NULL text, so each row needs all four.
			db.execSQL("CREATE TABLE \"GPSINTERCONN\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"TRANSACTION_ID\" INTEGER NOT NULL ,\"SPORT_START_TIME\" INTEGER NOT NULL ,\"LOCATION_TIME\" INTEGER NOT NULL ,\"LATITUDE\" REAL,\"LONGITUDE\" REAL,\"MAC\" TEXT NOT NULL);");
		}
	}

	private static class MigrationV29 implements Migration {

		@Override
		public Integer getVersion() {
			return 29;
		}

		@Override
		public void runMigration(Database db) {
		}
	}

	/**
	 * Replaces three tables, each dropped with its rows and recreated empty: Stress (new at this
	 * step), WATCHINFO with a trailing stress column, and GPSINTERCONN. When an upgrade starts
	 * below 28, V28 creates GPSINTERCONN first, and this step then drops and recreates it in the
	 * same run.
	 */
	private static class MigrationV30 implements Migration {

		@Override
		public Integer getVersion() {
			return 30;
		}

		@Override
		public void runMigration(Database db) {
			db.execSQL("DROP TABLE IF EXISTS Stress;");
			// Each Stress row needs a mac, the separate Year, Month and Day integers, a TimeMillis
			// integer, the StressRaw blob, and the Stress and StressDate text, because all of them
			// are NOT NULL.
			db.execSQL("CREATE TABLE 'Stress' ('_id' INTEGER PRIMARY KEY ,'Mac' TEXT NOT NULL ,'Year' INTEGER NOT NULL ,'Month' INTEGER NOT NULL ,'Day' INTEGER NOT NULL ,'TimeMillis' INTEGER NOT NULL ,'StressRaw' BLOB NOT NULL ,'Stress' TEXT NOT NULL, 'StressDate' TEXT NOT NULL);");
			db.execSQL("DROP TABLE IF EXISTS WATCHINFO;");
			db.execSQL("CREATE TABLE 'WATCHINFO' ('_id' INTEGER PRIMARY KEY ,'qrcodenotice' TEXT NOT NULL ,'wechatSport' TEXT NOT NULL ,'autoheart' TEXT NOT NULL ,'appnotice' TEXT NOT NULL ,'callnotice' TEXT NOT NULL ,'platform' TEXT NOT NULL ,'smartphoto' TEXT NOT NULL ,'number' TEXT NOT NULL ,'weathernotice' TEXT NOT NULL ,'remindMode' TEXT NOT NULL ,'model' TEXT NOT NULL ,'oxygen' TEXT NOT NULL ,'smartalarm' TEXT NOT NULL ,'smsnotice' TEXT NOT NULL ,'sports' TEXT NOT NULL ,'meteorology' TEXT NOT NULL ,'firware' TEXT NOT NULL ,'longsit' TEXT NOT NULL ,'blood' TEXT NOT NULL ,'heart' TEXT NOT NULL ,'watchnotice' TEXT NOT NULL ,'drinknotice' TEXT NOT NULL ,'nodisturb' TEXT NOT NULL ,'raisingbright' TEXT NOT NULL ,'btcall' TEXT NOT NULL ,'board' TEXT NOT NULL ,'update_time' TEXT NOT NULL ,'times' TEXT NOT NULL ,'unitSetup' TEXT NOT NULL  ,'pointerCalibration','sleeps','sos','assistInput','faPiao','shouKuanewm','bluetoothMusic','ecg','bodyTemperature','bpCorrection' TEXT,'bluetoothHID' TEXT,'dialPush' TEXT,'eSIM' TEXT,'gpsInterconnection' TEXT,'appAdaptation' TEXT,'bindingAuthorization' TEXT,'stress' TEXT);");
			// The IF EXISTS drop lets this step work whether or not V28 already created the table.
			db.execSQL("DROP TABLE IF EXISTS GPSINTERCONN;");
			db.execSQL("CREATE TABLE \"GPSINTERCONN\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"TRANSACTION_ID\" INTEGER NOT NULL ,\"SPORT_START_TIME\" INTEGER NOT NULL ,\"LOCATION_TIME\" INTEGER NOT NULL ,\"LATITUDE\" REAL,\"LONGITUDE\" REAL,\"MAC\" TEXT NOT NULL);");
		}
	}

	/**
	 * Recreates GpsPointDetail empty, with MIN_PACE, AVG_PACE and MAX_PACE placed before the heart
	 * timestamp columns. The three pace columns default to NULL, so inserts may omit them.
	 */
	private static class MigrationV31 implements Migration {
		@Override
		public Integer getVersion() {
			return 31;
		}

		@Override
		public void runMigration(final Database db) {
			db.execSQL("DROP TABLE IF EXISTS GpsPointDetail;");
			db.execSQL("CREATE TABLE 'GpsPointDetail' ('_id' INTEGER PRIMARY KEY ,'MAC' TEXT NOT NULL ,'MID' TEXT NOT NULL ,'MILE' DOUBLE ,'ELE' TEXT NOT NULL ,'DATE' TEXT NOT NULL ,'SPEED' TEXT NOT NULL ,'SPORT_TIME' TEXT NOT NULL ,'CALORIE' TEXT NOT NULL ,'S_TIME' TEXT NOT NULL ,'ARRLAT' TEXT NOT NULL ,'ARRLNG' TEXT NOT NULL ,'MCURRENTSPEED' TEXT NOT NULL ,'ARRTOTALSPEED' TEXT NOT NULL ,'TIMEMILLIS' TEXT NOT NULL ,'SPORTTYPE' TEXT NOT NULL ,'DEVICETYPE' TEXT NOT NULL ,'HEARTRATE' TEXT NOT NULL ,'PAUSENUMBER' TEXT NOT NULL ,'PAUSETIME' TEXT NOT NULL ,'ARRSPEED' TEXT NOT NULL ,'ARRCADENCE' TEXT NOT NULL ,'ARRALTITUDE' TEXT NOT NULL ,'ARRHEARTRATE' TEXT NOT NULL ,'MIN_STEP_WIDTH' TEXT NOT NULL ,'MAX_STEP_WIDTH' TEXT NOT NULL ,'AVE_STEP_WIDTH' TEXT NOT NULL ,'STEP' ,'MIN_HEART' TEXT NOT NULL ,'AVG_HEART' TEXT NOT NULL ,'MAX_HEART' TEXT NOT NULL ,'MIN_PACE' TEXT default NULL ,'AVG_PACE' TEXT default NULL ,'MAX_PACE' TEXT default NULL ,'ARRHEARTTIMESTAMP' TEXT default '','ARRHEARTDIFFTIME' TEXT default '');");
		}

	}

	/**
	 * Recreates WATCHINFO empty with syncFrequentlyUsedContacts added, creates CommonContacts and
	 * ConnectHistory, and rebuilds GpsPointDetail empty once more. This is the last step that
	 * discards GpsPointDetail rows; every later step that touches that table copies its rows
	 * across.
	 */
	private static class MigrationV34 implements Migration {

		@Override
		public Integer getVersion() {
			return 34;
		}

		@Override
		public void runMigration(final Database db) {
			db.execSQL("DROP TABLE IF EXISTS WATCHINFO;");
			db.execSQL("CREATE TABLE 'WATCHINFO' ('_id' INTEGER PRIMARY KEY ,'qrcodenotice' TEXT NOT NULL ,'wechatSport' TEXT NOT NULL ,'autoheart' TEXT NOT NULL ,'appnotice' TEXT NOT NULL ,'callnotice' TEXT NOT NULL ,'platform' TEXT NOT NULL ,'smartphoto' TEXT NOT NULL ,'number' TEXT NOT NULL ,'weathernotice' TEXT NOT NULL ,'remindMode' TEXT NOT NULL ,'model' TEXT NOT NULL ,'oxygen' TEXT NOT NULL ,'smartalarm' TEXT NOT NULL ,'smsnotice' TEXT NOT NULL ,'sports' TEXT NOT NULL ,'meteorology' TEXT NOT NULL ,'firware' TEXT NOT NULL ,'longsit' TEXT NOT NULL ,'blood' TEXT NOT NULL ,'heart' TEXT NOT NULL ,'watchnotice' TEXT NOT NULL ,'drinknotice' TEXT NOT NULL ,'nodisturb' TEXT NOT NULL ,'raisingbright' TEXT NOT NULL ,'btcall' TEXT NOT NULL ,'board' TEXT NOT NULL ,'update_time' TEXT NOT NULL ,'times' TEXT NOT NULL ,'unitSetup' TEXT NOT NULL  ,'pointerCalibration','sleeps','sos','assistInput','faPiao','shouKuanewm','bluetoothMusic','ecg','bodyTemperature','bpCorrection' TEXT,'bluetoothHID' TEXT,'dialPush' TEXT,'eSIM' TEXT,'gpsInterconnection' TEXT,'appAdaptation' TEXT,'bindingAuthorization' TEXT,'stress' TEXT,'syncFrequentlyUsedContacts' TEXT);");
			// The two new tables use plain CREATE TABLE, so this step expects neither of them to
			// exist yet. V55 later rebuilds both with AUTOINCREMENT keys.
			db.execSQL("CREATE TABLE 'CommonContacts' ('_id' INTEGER PRIMARY KEY ,'Mac' TEXT,'Name' TEXT,'Phone' TEXT);");
			db.execSQL("CREATE TABLE 'ConnectHistory' ('_id' INTEGER PRIMARY KEY ,'Mac' TEXT,'Name' TEXT,'PlatformCode' TEXT,'Version' TEXT);");
			db.execSQL("DROP TABLE IF EXISTS GpsPointDetail;");
			// Uses the same GpsPointDetail layout that V31 creates, so when both steps run in one
			// upgrade this statement only empties the table again.
			db.execSQL("CREATE TABLE 'GpsPointDetail' ('_id' INTEGER PRIMARY KEY ,'MAC' TEXT NOT NULL ,'MID' TEXT NOT NULL ,'MILE' DOUBLE ,'ELE' TEXT NOT NULL ,'DATE' TEXT NOT NULL ,'SPEED' TEXT NOT NULL ,'SPORT_TIME' TEXT NOT NULL ,'CALORIE' TEXT NOT NULL ,'S_TIME' TEXT NOT NULL ,'ARRLAT' TEXT NOT NULL ,'ARRLNG' TEXT NOT NULL ,'MCURRENTSPEED' TEXT NOT NULL ,'ARRTOTALSPEED' TEXT NOT NULL ,'TIMEMILLIS' TEXT NOT NULL ,'SPORTTYPE' TEXT NOT NULL ,'DEVICETYPE' TEXT NOT NULL ,'HEARTRATE' TEXT NOT NULL ,'PAUSENUMBER' TEXT NOT NULL ,'PAUSETIME' TEXT NOT NULL ,'ARRSPEED' TEXT NOT NULL ,'ARRCADENCE' TEXT NOT NULL ,'ARRALTITUDE' TEXT NOT NULL ,'ARRHEARTRATE' TEXT NOT NULL ,'MIN_STEP_WIDTH' TEXT NOT NULL ,'MAX_STEP_WIDTH' TEXT NOT NULL ,'AVE_STEP_WIDTH' TEXT NOT NULL ,'STEP' ,'MIN_HEART' TEXT NOT NULL ,'AVG_HEART' TEXT NOT NULL ,'MAX_HEART' TEXT NOT NULL ,'MIN_PACE' TEXT default NULL ,'AVG_PACE' TEXT default NULL ,'MAX_PACE' TEXT default NULL ,'ARRHEARTTIMESTAMP' TEXT default '','ARRHEARTDIFFTIME' TEXT default '');");

		}
	}

	/**
	 * Adds minHeartTimeSec and maxHeartTimeSec to GpsPointDetail while keeping its rows. It
	 * renames the table aside, creates the new layout, copies the rows and drops the copy.
	 */
	private static class MigrationV35 implements Migration {

		@Override
		public Integer getVersion() {
			return 35;
		}

		@Override
		public void runMigration(final Database db) {
			// Renaming first frees the table name for the new layout and keeps the old rows
			// readable under _GpsPointDetail until the copy is done.
			db.execSQL("ALTER TABLE GpsPointDetail RENAME TO _GpsPointDetail");
			db.execSQL("CREATE TABLE 'GpsPointDetail' ('_id' INTEGER PRIMARY KEY ,'MAC' TEXT NOT NULL ,'MID' TEXT NOT NULL ,'MILE' DOUBLE ,'ELE' TEXT NOT NULL ,'DATE' TEXT NOT NULL ,'SPEED' TEXT NOT NULL ,'SPORT_TIME' TEXT NOT NULL ,'CALORIE' TEXT NOT NULL ,'S_TIME' TEXT NOT NULL ,'ARRLAT' TEXT NOT NULL ,'ARRLNG' TEXT NOT NULL ,'MCURRENTSPEED' TEXT NOT NULL ,'ARRTOTALSPEED' TEXT NOT NULL ,'TIMEMILLIS' TEXT NOT NULL ,'SPORTTYPE' TEXT NOT NULL ,'DEVICETYPE' TEXT NOT NULL ,'HEARTRATE' TEXT NOT NULL ,'PAUSENUMBER' TEXT NOT NULL ,'PAUSETIME' TEXT NOT NULL ,'ARRSPEED' TEXT NOT NULL ,'ARRCADENCE' TEXT NOT NULL ,'ARRALTITUDE' TEXT NOT NULL ,'ARRHEARTRATE' TEXT NOT NULL ,'MIN_STEP_WIDTH' TEXT NOT NULL ,'MAX_STEP_WIDTH' TEXT NOT NULL ,'AVE_STEP_WIDTH' TEXT NOT NULL ,'STEP' ,'MIN_HEART' TEXT NOT NULL ,'AVG_HEART' TEXT NOT NULL ,'MAX_HEART' TEXT NOT NULL ,'MIN_PACE' TEXT default NULL ,'AVG_PACE' TEXT default NULL ,'MAX_PACE' TEXT default NULL ,'ARRHEARTTIMESTAMP' TEXT default '','ARRHEARTDIFFTIME' TEXT default '','minHeartTimeSec' TEXT default '','maxHeartTimeSec' TEXT default '');");
			// SELECT * plus two literals fills the new table by position. Every old column must
			// line up with the new column in the same place, with the two new columns last, and
			// each copied row gets '' in both.
			db.execSQL("INSERT INTO GpsPointDetail SELECT *,'','' FROM _GpsPointDetail;");
			// The copy is dropped only after the insert has finished; this also frees the
			// _GpsPointDetail name for the later steps that rename the table aside again.
			db.execSQL("DROP TABLE _GpsPointDetail;");
		}
	}

	/**
	 * Adds surfaceTemperature, ambientTemperature and measureMode to Temperature_test, using the
	 * same rename, create, copy and drop sequence while keeping the rows.
	 */
	private static class MigrationV36 implements Migration {

		@Override
		public Integer getVersion() {
			return 36;
		}

		@Override
		public void runMigration(final Database db) {
			db.execSQL("ALTER TABLE Temperature_test RENAME TO _Temperature_test");
			db.execSQL("CREATE TABLE 'Temperature_test' ('_id' INTEGER PRIMARY KEY ,'Mac' TEXT,'Date' TEXT,'BinTime' TEXT,'TemperatureValue' TEXT,'surfaceTemperature' REAL,'ambientTemperature' REAL,'measureMode' INTEGER NOT NULL DEFAULT 0);");
			// The copy is positional, so the old table must have exactly the five columns _id,
			// Mac, Date, BinTime and TemperatureValue in that order. Each copied row gets NULL,
			// NULL and 0 for the three new columns.
			db.execSQL("INSERT INTO Temperature_test SELECT *,NULL,NULL,0 FROM _Temperature_test;");
			db.execSQL("DROP TABLE _Temperature_test;");
		}
	}

	/**
	 * Gives every GpsPointDetail column a new name (MILE becomes distance, S_TIME becomes
	 * duration, and so on, by position) and tightens distance and step to NOT NULL, while keeping
	 * the rows.
	 */
	private static class MigrationV37 implements Migration {

		@Override
		public Integer getVersion() {
			return 37;
		}

		@Override
		public void runMigration(final Database db) {
			db.execSQL("ALTER TABLE GpsPointDetail RENAME TO _GpsPointDetail");
			// Only the names change; the column count and order match the V35 layout, which is
			// what lets the plain SELECT * below work.
			db.execSQL("CREATE TABLE 'GpsPointDetail' ('_id' INTEGER PRIMARY KEY ,'mac' TEXT NOT NULL ,'mid' TEXT NOT NULL ,'distance' DOUBLE NOT NULL ,'altitude' TEXT NOT NULL ,'date' TEXT NOT NULL ,'speed' TEXT NOT NULL ,'sportTime' TEXT NOT NULL ,'calorie' TEXT NOT NULL ,'duration' TEXT NOT NULL ,'arrLat' TEXT NOT NULL ,'arrLng' TEXT NOT NULL ,'currentSpeed' TEXT NOT NULL ,'ArrTotalSpeed' TEXT NOT NULL ,'timeMillis' TEXT NOT NULL ,'sportType' TEXT NOT NULL ,'deviceType' TEXT NOT NULL ,'heartRate' TEXT NOT NULL ,'pauseNumber' TEXT NOT NULL ,'pauseTime' TEXT NOT NULL ,'arrSpeed' TEXT NOT NULL ,'arrCadence' TEXT NOT NULL ,'arrAltitude' TEXT NOT NULL ,'arrHeartRate' TEXT NOT NULL ,'minStepWidth' TEXT NOT NULL ,'maxStepWidth' TEXT NOT NULL ,'avgStepWidth' TEXT NOT NULL ,'step' TEXT NOT NULL ,'minHeart' TEXT NOT NULL ,'avgHeart' TEXT NOT NULL ,'maxHeart' TEXT NOT NULL ,'minPace' TEXT default NULL ,'avgPace' TEXT default NULL ,'maxPace' TEXT default NULL ,'arrHeartTimestamp' TEXT default '','arrHeartDiffTime' TEXT default '','minHeartTimeSec' TEXT default '','maxHeartTimeSec' TEXT default '');");
			// SELECT * copies by position, not by name, and that is what moves each old column
			// into its renamed counterpart. Copied rows must therefore already have non-NULL MILE
			// and STEP values to satisfy the new NOT NULL constraints.
			db.execSQL("INSERT INTO GpsPointDetail SELECT * FROM _GpsPointDetail;");
			db.execSQL("DROP TABLE _GpsPointDetail;");
		}
	}

	/**
	 * Reshapes Temperature_test. Text BinTime becomes an integer time, text TemperatureValue
	 * becomes a REAL bodyTemperature, a new originBodyTemperature keeps a copy of that reading,
	 * and mac and date become NOT NULL. Rows are read from the renamed copy and inserted one at a
	 * time, so each value can be parsed and rows with a bad time can be skipped.
	 */
	private static class MigrationV38 implements Migration {

		@Override
		public Integer getVersion() {
			return 38;
		}

		@Override
		public void runMigration(final Database db) {
			// Removes any leftover _GpsPointDetail, so that name is free for the later steps that
			// rename GpsPointDetail aside.
			db.execSQL("DROP TABLE IF EXISTS _GpsPointDetail");
			db.execSQL("ALTER TABLE Temperature_test RENAME TO _Temperature_test");
			db.execSQL("CREATE TABLE 'Temperature_test' ('_id' INTEGER PRIMARY KEY ,'mac' TEXT NOT NULL,'date' TEXT NOT NULL,'time' INTEGER NOT NULL,'bodyTemperature' REAL,'surfaceTemperature' REAL,'ambientTemperature' REAL,'measureMode' INTEGER NOT NULL DEFAULT 0,'originBodyTemperature' REAL);");

			// The columns are listed explicitly, so the cursor indexes 0 to 7 used below do not
			// depend on the old table's declared order.
			String sTemperatureSql = "SELECT _id,Mac,Date,BinTime,TemperatureValue,surfaceTemperature,ambientTemperature,measureMode FROM _Temperature_test";
			Cursor cursor = db.rawQuery(sTemperatureSql, null);

			try {
				// getCount and moveToFirst together guard the empty table. With no rows, the
				// statement is never compiled and only the final drop runs.
				if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
					// One compiled INSERT is reused for every row. Its nine placeholders follow
					// the column list in order, so bind index n is the n-th listed column.
					DatabaseStatement stmt = db.compileStatement("INSERT INTO Temperature_test(_id,mac,date,time,bodyTemperature,surfaceTemperature,ambientTemperature,measureMode,originBodyTemperature) VALUES (?,?,?,?,?,?,?,?,?)");

					do {
						// clearBindings resets every parameter to NULL, so a value bound for an
						// earlier row never carries into this one when a binding below is skipped.
						// An unbound _id is NULL, and SQLite then assigns a new rowid for the
						// INTEGER PRIMARY KEY.
						stmt.clearBindings();
						Long _id = cursor.isNull(0) ? null : cursor.getLong(0);
						if (_id != null) stmt.bindLong(1, _id);
						// mac and date are NOT NULL in the new table, so the old Mac and Date must
						// hold non-null strings.
						stmt.bindString(2, cursor.getString(1));
						stmt.bindString(3, cursor.getString(2));

						String sBinTime = cursor.getString(3);
						try {
							// BinTime is taken as a millisecond count and stored unchanged, with
							// no seconds-to-milliseconds scaling: "1600000000000" binds
							// 1600000000000. Wrapping it in a Date and calling getTime returns the
							// same number.
							stmt.bindLong(4, new Date(Long.parseLong(sBinTime)).getTime());
						} catch (Throwable throwable) {
							// rows without a parsable time are skipped
							continue;
						}

						String sTemperature = cursor.getString(4);
						Double bodyTemperature = null;
						// A non-empty TemperatureValue is parsed as a double and bound to both
						// bodyTemperature (index 5) and, further down, originBodyTemperature
						// (index 9). An empty or null value leaves both NULL.
						if (!TextUtils.isEmpty(sTemperature)) {
							bodyTemperature = Double.parseDouble(sTemperature);
							stmt.bindDouble(5, bodyTemperature);
						}

						// Surface and ambient readings stay NULL when the old column is NULL,
						// because a parameter that is not bound remains NULL after clearBindings.
						Double surfaceTemperature = cursor.isNull(5) ? null : cursor.getDouble(5);
						if (surfaceTemperature != null) stmt.bindDouble(6, surfaceTemperature);

						Double ambientTemperature = cursor.isNull(6) ? null : cursor.getDouble(6);
						if (ambientTemperature != null) stmt.bindDouble(7, ambientTemperature);

						// measureMode is NOT NULL in the new table, so it is bound for every row,
						// unlike the nullable readings.
						stmt.bindLong(8, cursor.getInt(7));
						if (bodyTemperature != null) stmt.bindDouble(9, bodyTemperature);

						// Only rows that reach this point are inserted; a row skipped above has no
						// counterpart in the new table.
						stmt.executeInsert();
					} while (cursor.moveToNext());
				}
			} finally {
				// The cursor is closed in finally, so it is released even when a parse or an
				// insert throws.
				if (cursor != null) {
					cursor.close();
				}
			}

			// The copy is dropped only after the loop, so it stays readable while the cursor walks
			// it. Rows skipped above are lost along with it.
			db.execSQL("DROP TABLE _Temperature_test;");
		}
	}

	/**
	 * Cleans Temperature_test readings. Rows whose measureMode is outside 0 to 3 are deleted.
	 * Then, for each mac, bodyTemperature is rewritten from originBodyTemperature, with
	 * out-of-range readings replaced by the last in-range reading for that mac.
	 */
	private static class MigrationV39 implements Migration {

		@Override
		public Integer getVersion() {
			return 39;
		}

		@Override
		public void runMigration(final Database db) {
			// The NOT IN list keeps only the modes 0, 1, 2 and 3; every other mode is deleted
			// before the per-mac pass reads the table.
			db.execSQL("DELETE FROM Temperature_test WHERE measureMode NOT IN (0,1,2,3)");


			// GROUP BY mac yields each distinct mac once. The names are collected into a list and
			// the cursor is closed before the per-mac pass opens new cursors.
			String sTemperatureSql = "SELECT mac FROM Temperature_test GROUP BY mac";
			Cursor cursor = db.rawQuery(sTemperatureSql, null);

			List<String> macList = new ArrayList<>();
			try {
				if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
					do {
						macList.add(cursor.getString(0));
					} while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			// Each mac starts from 36.5, because _default is declared inside this loop; a reading
			// never borrows a value from another mac's history.
			for (String mac : macList) {
				double _default = 36.5;

				// Ordering by time makes "the last in-range reading" mean the latest earlier
				// reading for the same mac.
				sTemperatureSql = "SELECT _id,measureMode,originBodyTemperature FROM Temperature_test WHERE mac=? ORDER BY time";
				cursor = db.rawQuery(sTemperatureSql, new String[]{mac});

				try {
					if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
						// The UPDATE is compiled again for each mac. Parameter 1 is the new
						// bodyTemperature and parameter 2 is the row's _id.
						DatabaseStatement stmt = db.compileStatement("UPDATE Temperature_test SET bodyTemperature=? WHERE _id=?");

						do {
							stmt.clearBindings();
							int measureMode = cursor.getInt(1);
							// In a do-while loop, continue jumps to cursor.moveToNext(), so the
							// row is left untouched and the loop goes on with the next row.
							if (measureMode < 0 || measureMode > 3) continue;

							// out-of-range values take the last valid one (or the default)
							Double origin = cursor.isNull(2) ? null : cursor.getDouble(2);
							if (origin != null) {
								// For one mac in time order with origin values 36.8, 50, 37.1 and
								// 20, bodyTemperature becomes 36.8, 36.8, 37.1 and 37.1. A first
								// reading of 30 would become 36.5. The bounds are inclusive, so 34
								// and 42 count as in range and become the new fallback.
								if (origin < 34 || origin > 42) {
									origin = _default;
								} else {
									_default = origin;
								}
							}

							// A NULL origin leaves parameter 1 unbound after clearBindings, so the
							// UPDATE sets that row's bodyTemperature to NULL.
							// originBodyTemperature itself is never changed by this step.
							Double bodyTemperature = null;
							if (origin != null) {
								bodyTemperature = origin;
								stmt.bindDouble(1, bodyTemperature);
							}

							Long _id = cursor.isNull(0) ? null : cursor.getLong(0);
							// _id comes from the row just read. If it were NULL, parameter 2 would
							// stay NULL and the WHERE _id=? clause would match no row.
							if (_id != null) stmt.bindLong(2, _id);

							// Uses execute rather than executeInsert because the statement is an
							// UPDATE; each call changes at most the one row with that _id.
							stmt.execute();
						} while (cursor.moveToNext());
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		}
	}

	/**
	 * Rebuilds HEART from the old columns Mac, MID, TIMES, BIN_TIME and HEARTBEAT into mac, mid, a
	 * yyyy-MM-dd date, a millisecond time and an integer heartRate. Every copied row gets a NULL
	 * measureTime and a measureMode of -1, both fixed in the INSERT text.
	 */
	private static class MigrationV42 implements Migration {

		@Override
		public Integer getVersion() {
			return 42;
		}

		@Override
		public void runMigration(final Database db) {
			db.execSQL("ALTER TABLE HEART RENAME TO _HEART");
			db.execSQL("CREATE TABLE 'HEART' ('_id' INTEGER PRIMARY KEY,'mac' TEXT NOT NULL,'mid' TEXT NOT NULL,'date' TEXT NOT NULL,'time' INTEGER NOT NULL,'measureTime' INTEGER,'measureMode' INTEGER NOT NULL,'heartRate' INTEGER NOT NULL);");

			String sHeartSql = "SELECT _id,Mac,MID,TIMES,BIN_TIME,HEARTBEAT FROM _HEART";
			Cursor cursor = db.rawQuery(sHeartSql, null);

			try {
				// The date string is the calendar day of the time in the device's default time
				// zone, so the same instant can fall on a different date on devices set to other
				// zones.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
				if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
					// Only six placeholders are used, because measureTime and measureMode are
					// literals; bind index 6 is therefore heartRate.
					DatabaseStatement stmt = db.compileStatement("INSERT INTO HEART(_id,mac,mid,date,time,measureTime,measureMode,heartRate) VALUES (?,?,?,?,?,NULL,-1,?)");

					do {
						// Several checks below use continue after some values are already bound.
						// Clearing at the top keeps a skipped row's values out of the next insert,
						// notably an _id that the next row does not rebind when its own _id is
						// NULL.
						stmt.clearBindings();

						// 主键
						Long _id = cursor.isNull(0) ? null : cursor.getLong(0);
						if (_id != null) stmt.bindLong(1, _id);

						// mac&mid
						stmt.bindString(2, cursor.getString(1));
						stmt.bindString(3, cursor.getString(2));

						// date&time
						String sTimes = cursor.isNull(3) ? null : cursor.getString(3);
						String sBinTime = cursor.isNull(4) ? null : cursor.getString(4);
						// A row with neither TIMES nor BIN_TIME is left out of the new table.
						if (TextUtils.isEmpty(sTimes) && TextUtils.isEmpty(sBinTime)) continue;
						long times = 0;
						try {
							// TIMES wins when it parses. Otherwise BIN_TIME is tried, and a row
							// where neither parses is skipped. Long.parseLong throws on null, so a
							// NULL TIMES also falls through to BIN_TIME.
							times = Long.parseLong(sTimes);
						} catch (Throwable throwable) {
							// fall back to BIN_TIME
							try {
								times = Long.parseLong(sBinTime);
							} catch (Throwable thr) {
								continue;
							}
						}

						// A zero time counts as missing, and the row is skipped.
						if (times == 0) continue;
						// The value is first treated as seconds and scaled to milliseconds. If the
						// product exceeds 316224000000000, the input is treated as already in
						// milliseconds and divided back. For example, 1600000000 becomes
						// 1600000000000, while 1600000000000 first becomes 1600000000000000,
						// exceeds the limit, and returns to 1600000000000.
						times *= 1000;
						if (times > 316224000000000l) {
							times /= 1000;
						}

						// The date and time are bound before the heart check, so a row skipped for
						// its heart value leaves them bound until the next clearBindings.
						stmt.bindString(4, sdf.format(new Date(times)));
						stmt.bindLong(5, times);

						// heartRate
						String sHeartrate = cursor.isNull(5) ? null : cursor.getString(5);
						if (TextUtils.isEmpty(sHeartrate)) continue;

						// Rows whose HEARTBEAT is empty, not an integer, zero or negative are
						// skipped. heartRate stays -1 when parsing fails, and the check below then
						// rejects it.
						int heartRate = -1;
						try {
							heartRate = Integer.parseInt(sHeartrate);
						} catch (Throwable throwable) {
							// ignore
						}
						if (heartRate <= 0) continue;

						stmt.bindLong(6, heartRate);
						// Only rows that pass every check are inserted; the others vanish when the
						// copy is dropped below.
						stmt.executeInsert();
					} while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			// _HEART is dropped only after the cursor is closed in finally, so the table is no
			// longer being read when it is removed.
			db.execSQL("DROP TABLE _HEART;");
		}
	}

	/**
	 * Recreates WATCHINFO empty with limitConnection added at the end.
	 */
	private static class MigrationV43 implements Migration {

		@Override
		public Integer getVersion() {
			return 43;
		}

		@Override
		public void runMigration(Database db) {
			db.execSQL("DROP TABLE IF EXISTS 'WATCHINFO';");
			db.execSQL("CREATE TABLE 'WATCHINFO' ('_id' INTEGER PRIMARY KEY ,'qrcodenotice' TEXT NOT NULL ,'wechatSport' TEXT NOT NULL ,'autoheart' TEXT NOT NULL ,'appnotice' TEXT NOT NULL ,'callnotice' TEXT NOT NULL ,'platform' TEXT NOT NULL ,'smartphoto' TEXT NOT NULL ,'number' TEXT NOT NULL ,'weathernotice' TEXT NOT NULL ,'remindMode' TEXT NOT NULL ,'model' TEXT NOT NULL ,'oxygen' TEXT NOT NULL ,'smartalarm' TEXT NOT NULL ,'smsnotice' TEXT NOT NULL ,'sports' TEXT NOT NULL ,'meteorology' TEXT NOT NULL ,'firware' TEXT NOT NULL ,'longsit' TEXT NOT NULL ,'blood' TEXT NOT NULL ,'heart' TEXT NOT NULL ,'watchnotice' TEXT NOT NULL ,'drinknotice' TEXT NOT NULL ,'nodisturb' TEXT NOT NULL ,'raisingbright' TEXT NOT NULL ,'btcall' TEXT NOT NULL ,'board' TEXT NOT NULL ,'update_time' TEXT NOT NULL ,'times' TEXT NOT NULL ,'unitSetup' TEXT NOT NULL  ,'pointerCalibration','sleeps','sos','assistInput','faPiao','shouKuanewm','bluetoothMusic','ecg','bodyTemperature','bpCorrection' TEXT,'bluetoothHID' TEXT,'dialPush' TEXT,'eSIM' TEXT,'gpsInterconnection' TEXT,'appAdaptation' TEXT,'bindingAuthorization' TEXT,'stress' TEXT,'syncFrequentlyUsedContacts' TEXT,'limitConnection' TEXT);");
		}
	}

	/**
	 * Makes two changes. WATCHINFO is recreated empty with menstrualCycle added, and
	 * GpsPointDetail is rebuilt with a trailing deleted column while keeping its rows.
	 */
	private static class MigrationV45 implements Migration {

		@Override
		public Integer getVersion() {
			return 45;
		}

		@Override
		public void runMigration(final Database db) {
			db.execSQL("DROP TABLE IF EXISTS 'WATCHINFO';");
			db.execSQL("CREATE TABLE 'WATCHINFO' ('_id' INTEGER PRIMARY KEY ,'qrcodenotice' TEXT NOT NULL ,'wechatSport' TEXT NOT NULL ,'autoheart' TEXT NOT NULL ,'appnotice' TEXT NOT NULL ,'callnotice' TEXT NOT NULL ,'platform' TEXT NOT NULL ,'smartphoto' TEXT NOT NULL ,'number' TEXT NOT NULL ,'weathernotice' TEXT NOT NULL ,'remindMode' TEXT NOT NULL ,'model' TEXT NOT NULL ,'oxygen' TEXT NOT NULL ,'smartalarm' TEXT NOT NULL ,'smsnotice' TEXT NOT NULL ,'sports' TEXT NOT NULL ,'meteorology' TEXT NOT NULL ,'firware' TEXT NOT NULL ,'longsit' TEXT NOT NULL ,'blood' TEXT NOT NULL ,'heart' TEXT NOT NULL ,'watchnotice' TEXT NOT NULL ,'drinknotice' TEXT NOT NULL ,'nodisturb' TEXT NOT NULL ,'raisingbright' TEXT NOT NULL ,'btcall' TEXT NOT NULL ,'board' TEXT NOT NULL ,'update_time' TEXT NOT NULL ,'times' TEXT NOT NULL ,'unitSetup' TEXT NOT NULL  ,'pointerCalibration','sleeps','sos','assistInput','faPiao','shouKuanewm','bluetoothMusic','ecg','bodyTemperature','bpCorrection' TEXT,'bluetoothHID' TEXT,'dialPush' TEXT,'eSIM' TEXT,'gpsInterconnection' TEXT,'appAdaptation' TEXT,'bindingAuthorization' TEXT,'stress' TEXT,'syncFrequentlyUsedContacts' TEXT,'limitConnection' TEXT,'menstrualCycle' TEXT);");

			db.execSQL("ALTER TABLE GpsPointDetail RENAME TO _GpsPointDetail");
			db.execSQL("CREATE TABLE 'GpsPointDetail' ('_id' INTEGER PRIMARY KEY ,'mac' TEXT NOT NULL ,'mid' TEXT NOT NULL ,'distance' DOUBLE NOT NULL ,'altitude' TEXT NOT NULL ,'date' TEXT NOT NULL ,'speed' TEXT NOT NULL ,'sportTime' TEXT NOT NULL ,'calorie' TEXT NOT NULL ,'duration' TEXT NOT NULL ,'arrLat' TEXT NOT NULL ,'arrLng' TEXT NOT NULL ,'currentSpeed' TEXT NOT NULL ,'ArrTotalSpeed' TEXT NOT NULL ,'timeMillis' TEXT NOT NULL ,'sportType' TEXT NOT NULL ,'deviceType' TEXT NOT NULL ,'heartRate' TEXT NOT NULL ,'pauseNumber' TEXT NOT NULL ,'pauseTime' TEXT NOT NULL ,'arrSpeed' TEXT NOT NULL ,'arrCadence' TEXT NOT NULL ,'arrAltitude' TEXT NOT NULL ,'arrHeartRate' TEXT NOT NULL ,'minStepWidth' TEXT NOT NULL ,'maxStepWidth' TEXT NOT NULL ,'avgStepWidth' TEXT NOT NULL ,'step' TEXT NOT NULL ,'minHeart' TEXT NOT NULL ,'avgHeart' TEXT NOT NULL ,'maxHeart' TEXT NOT NULL ,'minPace' TEXT default NULL ,'avgPace' TEXT default NULL ,'maxPace' TEXT default NULL ,'arrHeartTimestamp' TEXT default '','arrHeartDiffTime' TEXT default '','minHeartTimeSec' TEXT default '','maxHeartTimeSec' TEXT default '','deleted' INTEGER NOT NULL);");
			// Every copied row gets deleted from the text literal '0'. The column's INTEGER
			// affinity stores it as the integer 0, which satisfies the column's NOT NULL
			// constraint.
			db.execSQL("INSERT INTO GpsPointDetail SELECT *,'0' FROM _GpsPointDetail;");
			db.execSQL("DROP TABLE _GpsPointDetail;");
		}
	}

	/**
	 * Recreates WATCHINFO empty with bloodPressureHistory and bloodOxygenHistory added.
	 */
	private static class MigrationV46 implements Migration {

		@Override
		public Integer getVersion() {
			return 46;
		}

		@Override
		public void runMigration(final Database db) {
			db.execSQL("DROP TABLE IF EXISTS 'WATCHINFO';");
			db.execSQL("CREATE TABLE 'WATCHINFO' ('_id' INTEGER PRIMARY KEY ,'qrcodenotice' TEXT NOT NULL ,'wechatSport' TEXT NOT NULL ,'autoheart' TEXT NOT NULL ,'appnotice' TEXT NOT NULL ,'callnotice' TEXT NOT NULL ,'platform' TEXT NOT NULL ,'smartphoto' TEXT NOT NULL ,'number' TEXT NOT NULL ,'weathernotice' TEXT NOT NULL ,'remindMode' TEXT NOT NULL ,'model' TEXT NOT NULL ,'oxygen' TEXT NOT NULL ,'smartalarm' TEXT NOT NULL ,'smsnotice' TEXT NOT NULL ,'sports' TEXT NOT NULL ,'meteorology' TEXT NOT NULL ,'firware' TEXT NOT NULL ,'longsit' TEXT NOT NULL ,'blood' TEXT NOT NULL ,'heart' TEXT NOT NULL ,'watchnotice' TEXT NOT NULL ,'drinknotice' TEXT NOT NULL ,'nodisturb' TEXT NOT NULL ,'raisingbright' TEXT NOT NULL ,'btcall' TEXT NOT NULL ,'board' TEXT NOT NULL ,'update_time' TEXT NOT NULL ,'times' TEXT NOT NULL ,'unitSetup' TEXT NOT NULL  ,'pointerCalibration','sleeps','sos','assistInput','faPiao','shouKuanewm','bluetoothMusic','ecg','bodyTemperature','bpCorrection' TEXT,'bluetoothHID' TEXT,'dialPush' TEXT,'eSIM' TEXT,'gpsInterconnection' TEXT,'appAdaptation' TEXT,'bindingAuthorization' TEXT,'stress' TEXT,'syncFrequentlyUsedContacts' TEXT,'limitConnection' TEXT,'menstrualCycle' TEXT,'bloodPressureHistory' TEXT,'bloodOxygenHistory' TEXT);");
		}
	}

	/**
	 * Adds minCadence, avgCadence and maxCadence to GpsPointDetail and fills them for each copied
	 * row from the '&'-separated arrHeartRate text. It then recreates WATCHINFO empty with
	 * menstrualRemind added.
	 */
	private static class MigrationV47 implements Migration {

		@Override
		public Integer getVersion() {
			return 47;
		}

		@Override
		public void runMigration(final Database db) {
			db.execSQL("ALTER TABLE GpsPointDetail RENAME TO _GpsPointDetail");
			db.execSQL("CREATE TABLE 'GpsPointDetail' ('_id' INTEGER PRIMARY KEY ,'mac' TEXT NOT NULL ,'mid' TEXT NOT NULL ,'distance' DOUBLE NOT NULL ,'altitude' TEXT NOT NULL ,'date' TEXT NOT NULL ,'speed' TEXT NOT NULL ,'sportTime' TEXT NOT NULL ,'calorie' TEXT NOT NULL ,'duration' TEXT NOT NULL ,'arrLat' TEXT NOT NULL ,'arrLng' TEXT NOT NULL ,'currentSpeed' TEXT NOT NULL ,'ArrTotalSpeed' TEXT NOT NULL ,'timeMillis' TEXT NOT NULL ,'sportType' TEXT NOT NULL ,'deviceType' TEXT NOT NULL ,'heartRate' TEXT NOT NULL ,'pauseNumber' TEXT NOT NULL ,'pauseTime' TEXT NOT NULL ,'arrSpeed' TEXT NOT NULL ,'arrCadence' TEXT NOT NULL ,'arrAltitude' TEXT NOT NULL ,'arrHeartRate' TEXT NOT NULL ,'minStepWidth' TEXT NOT NULL ,'maxStepWidth' TEXT NOT NULL ,'avgStepWidth' TEXT NOT NULL ,'step' TEXT NOT NULL ,'minHeart' TEXT NOT NULL ,'avgHeart' TEXT NOT NULL ,'maxHeart' TEXT NOT NULL ,'minPace' TEXT default NULL ,'avgPace' TEXT default NULL ,'maxPace' TEXT default NULL ,'arrHeartTimestamp' TEXT default '','arrHeartDiffTime' TEXT default '','minHeartTimeSec' TEXT default '','maxHeartTimeSec' TEXT default '','deleted' INTEGER NOT NULL,'minCadence' INTEGER,'avgCadence' INTEGER,'maxCadence' INTEGER);");
			// SELECT * relies on the old table's column order: cursor indexes 0 to 38 below must
			// match the V45 layout exactly.
			String sGpsPointDetailSql = "SELECT * FROM _GpsPointDetail";
			Cursor cursor = db.rawQuery(sGpsPointDetailSql, null);
			try {
				if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
					// The column list is explicit with 42 placeholders. Bind index n is the n-th
					// listed column, which is one more than the cursor index for the first 39
					// columns.
					DatabaseStatement stmt = db.compileStatement("INSERT INTO GpsPointDetail(" +
							"'_id','mac','mid','distance','altitude','date','speed','sportTime','calorie','duration'," +
							"'arrLat','arrLng','currentSpeed','ArrTotalSpeed','timeMillis','sportType','deviceType','heartRate','pauseNumber','pauseTime'," +
							"'arrSpeed','arrCadence','arrAltitude','arrHeartRate','minStepWidth','maxStepWidth','avgStepWidth','step','minHeart','avgHeart'," +
							"'maxHeart','minPace','avgPace','maxPace','arrHeartTimestamp','arrHeartDiffTime','minHeartTimeSec','maxHeartTimeSec','deleted','minCadence','avgCadence','maxCadence'" +
							") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

					do {
						// Clearing leaves the three new columns NULL unless the heart list below
						// yields values, and leaves _id unbound, so a NULL old key gets a fresh
						// rowid.
						stmt.clearBindings();
						Long _id = cursor.isNull(0) ? null : cursor.getLong(0);
						if (_id != null) stmt.bindLong(1, _id);
						stmt.bindString(2, cursor.getString(1));
						stmt.bindString(3, cursor.getString(2));
						stmt.bindDouble(4, cursor.getDouble(3));
						stmt.bindString(5, cursor.getString(4));
						stmt.bindString(6, cursor.getString(5));
						stmt.bindString(7, cursor.getString(6));
						stmt.bindString(8, cursor.getString(7));
						stmt.bindString(9, cursor.getString(8));
						stmt.bindString(10, cursor.getString(9));
						stmt.bindString(11, cursor.getString(10));
						stmt.bindString(12, cursor.getString(11));
						stmt.bindString(13, cursor.getString(12));
						stmt.bindString(14, cursor.getString(13));
						stmt.bindString(15, cursor.getString(14));
						stmt.bindString(16, cursor.getString(15));
						stmt.bindString(17, cursor.getString(16));
						stmt.bindString(18, cursor.getString(17));
						stmt.bindString(19, cursor.getString(18));
						stmt.bindString(20, cursor.getString(19));
						stmt.bindString(21, cursor.getString(20));

						// arrHeartRate is kept in a local variable because it is both copied
						// verbatim and parsed below.
						String sArrHeartRate = cursor.getString(21);
						stmt.bindString(22, sArrHeartRate);

						stmt.bindString(23, cursor.getString(22));
						stmt.bindString(24, cursor.getString(23));
						stmt.bindString(25, cursor.getString(24));
						stmt.bindString(26, cursor.getString(25));
						stmt.bindString(27, cursor.getString(26));
						stmt.bindString(28, cursor.getString(27));
						stmt.bindString(29, cursor.getString(28));
						stmt.bindString(30, cursor.getString(29));
						stmt.bindString(31, cursor.getString(30));
						stmt.bindString(32, cursor.getString(31));
						stmt.bindString(33, cursor.getString(32));
						stmt.bindString(34, cursor.getString(33));
						stmt.bindString(35, cursor.getString(34));
						stmt.bindString(36, cursor.getString(35));
						stmt.bindString(37, cursor.getString(36));
						stmt.bindString(38, cursor.getString(37));
						// deleted is read as a long; it holds the integer that V45 stored for
						// every copied row.
						stmt.bindLong(39, cursor.getLong(38));

						// Only a non-empty list is parsed. Each '&'-separated piece that parses as
						// a long and is not negative is kept; pieces that fail to parse are
						// dropped silently.
						if (!TextUtils.isEmpty(sArrHeartRate)) {
							String[] arrHeartRate = sArrHeartRate.split("&");
							List<Long> arrHeartRateLong = new ArrayList<>();
							boolean isNonZero = false;
							for (String heartRate : arrHeartRate) {
								try {
									long _heartRate = Long.parseLong(heartRate);
									// isNonZero is set by any positive value, and the check
									// happens before the negative filter.
									if (_heartRate > 0) isNonZero = true;
									if (_heartRate < 0) continue;
									arrHeartRateLong.add(_heartRate);
								} catch (Throwable throwable) {
									// ignore
								}
							}

							// Nothing is bound when no piece parsed or every kept value is zero,
							// so all three columns stay NULL. For example, "0&80&100&-1&x" keeps
							// 0, 80 and 100, giving min 0, max 100, sum 180 and avg 180 / 3 = 60.
							// Integer division truncates, so "80&81" averages to 80.
							if (!arrHeartRateLong.isEmpty() && isNonZero) {
								long sum = 0;
								for (Long aLong : arrHeartRateLong) {
									sum += aLong;
								}
								long min = Collections.min(arrHeartRateLong);
								long max = Collections.max(arrHeartRateLong);
								long avg = sum / arrHeartRateLong.size();

								stmt.bindLong(40, min);
								stmt.bindLong(41, avg);
								stmt.bindLong(42, max);
							}
						}

						// No row is skipped in this step; every old row produces one insert, with
						// or without the three derived values.
						stmt.executeInsert();
					} while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			// The old copy is dropped once every row has been inserted and the cursor is closed.
			db.execSQL("DROP TABLE _GpsPointDetail;");

			// WATCHINFO has no link to the copy above. It is recreated empty with menstrualRemind
			// added.
			db.execSQL("DROP TABLE IF EXISTS 'WATCHINFO';");
			db.execSQL("CREATE TABLE 'WATCHINFO' ('_id' INTEGER PRIMARY KEY ,'qrcodenotice' TEXT NOT NULL ,'wechatSport' TEXT NOT NULL ,'autoheart' TEXT NOT NULL ,'appnotice' TEXT NOT NULL ,'callnotice' TEXT NOT NULL ,'platform' TEXT NOT NULL ,'smartphoto' TEXT NOT NULL ,'number' TEXT NOT NULL ,'weathernotice' TEXT NOT NULL ,'remindMode' TEXT NOT NULL ,'model' TEXT NOT NULL ,'oxygen' TEXT NOT NULL ,'smartalarm' TEXT NOT NULL ,'smsnotice' TEXT NOT NULL ,'sports' TEXT NOT NULL ,'meteorology' TEXT NOT NULL ,'firware' TEXT NOT NULL ,'longsit' TEXT NOT NULL ,'blood' TEXT NOT NULL ,'heart' TEXT NOT NULL ,'watchnotice' TEXT NOT NULL ,'drinknotice' TEXT NOT NULL ,'nodisturb' TEXT NOT NULL ,'raisingbright' TEXT NOT NULL ,'btcall' TEXT NOT NULL ,'board' TEXT NOT NULL ,'update_time' TEXT NOT NULL ,'times' TEXT NOT NULL ,'unitSetup' TEXT NOT NULL  ,'pointerCalibration','sleeps','sos','assistInput','faPiao','shouKuanewm','bluetoothMusic','ecg','bodyTemperature','bpCorrection' TEXT,'bluetoothHID' TEXT,'dialPush' TEXT,'eSIM' TEXT,'gpsInterconnection' TEXT,'appAdaptation' TEXT,'bindingAuthorization' TEXT,'stress' TEXT,'syncFrequentlyUsedContacts' TEXT,'limitConnection' TEXT,'menstrualCycle' TEXT,'bloodPressureHistory' TEXT,'bloodOxygenHistory' TEXT,'menstrualRemind' TEXT);");
		}
	}

	/**
	 * Recreates WATCHINFO empty with a revised column set. By position, update_time and times give
	 * way to updateTimes and createTimes, and faPiao and shouKuanewm give way to invoiceTitle and
	 * receiptCode. Every trailing column is now typed TEXT, and showSmartPhoto is added. No rows
	 * are copied, so no values carry between the old and new names.
	 */
	private static class MigrationV48 implements Migration {
		@Override
		public Integer getVersion() {
			return 48;
		}
		@Override
		public void runMigration(Database db) {
			db.execSQL("DROP TABLE IF EXISTS 'WATCHINFO';");
			db.execSQL("CREATE TABLE 'WATCHINFO' ('_id' INTEGER PRIMARY KEY ,'qrcodenotice' TEXT NOT NULL ,'wechatSport' TEXT NOT NULL ,'autoheart' TEXT NOT NULL ,'appnotice' TEXT NOT NULL ,'callnotice' TEXT NOT NULL ,'platform' TEXT NOT NULL ,'smartphoto' TEXT NOT NULL ,'number' TEXT NOT NULL ,'weathernotice' TEXT NOT NULL ,'remindMode' TEXT NOT NULL ,'model' TEXT NOT NULL ,'oxygen' TEXT NOT NULL ,'smartalarm' TEXT NOT NULL ,'smsnotice' TEXT NOT NULL ,'sports' TEXT NOT NULL ,'meteorology' TEXT NOT NULL ,'firware' TEXT NOT NULL ,'longsit' TEXT NOT NULL ,'blood' TEXT NOT NULL ,'heart' TEXT NOT NULL ,'watchnotice' TEXT NOT NULL ,'drinknotice' TEXT NOT NULL ,'nodisturb' TEXT NOT NULL ,'raisingbright' TEXT NOT NULL ,'btcall' TEXT NOT NULL ,'board' TEXT NOT NULL ,'updateTimes' TEXT NOT NULL ,'createTimes' TEXT NOT NULL ,'unitSetup' TEXT NOT NULL,'pointerCalibration' TEXT,'sleeps' TEXT,'sos' TEXT,'assistInput' TEXT,'invoiceTitle' TEXT,'receiptCode' TEXT,'bluetoothMusic' TEXT,'ecg' TEXT,'bodyTemperature' TEXT,'bpCorrection' TEXT,'bluetoothHID' TEXT,'dialPush' TEXT,'eSIM' TEXT,'gpsInterconnection' TEXT,'appAdaptation' TEXT,'bindingAuthorization' TEXT,'stress' TEXT,'syncFrequentlyUsedContacts' TEXT,'limitConnection' TEXT,'menstrualCycle' TEXT,'bloodPressureHistory' TEXT,'bloodOxygenHistory' TEXT,'menstrualRemind' TEXT,'showSmartPhoto' TEXT);");
		}
	}

	/**
	 * Uses the same WATCHINFO layout as V48, except that number is now UNIQUE as well as NOT NULL,
	 * so the table holds at most one row per number value.
	 */
	private static class MigrationV49 implements Migration {
		@Override
		public Integer getVersion() {
			return 49;
		}
		@Override
		public void runMigration(Database db) {
			db.execSQL("DROP TABLE IF EXISTS 'WATCHINFO';");
			db.execSQL("CREATE TABLE 'WATCHINFO' ('_id' INTEGER PRIMARY KEY ,'qrcodenotice' TEXT NOT NULL ,'wechatSport' TEXT NOT NULL ,'autoheart' TEXT NOT NULL ,'appnotice' TEXT NOT NULL ,'callnotice' TEXT NOT NULL ,'platform' TEXT NOT NULL ,'smartphoto' TEXT NOT NULL ,'number' TEXT NOT NULL UNIQUE,'weathernotice' TEXT NOT NULL ,'remindMode' TEXT NOT NULL ,'model' TEXT NOT NULL ,'oxygen' TEXT NOT NULL ,'smartalarm' TEXT NOT NULL ,'smsnotice' TEXT NOT NULL ,'sports' TEXT NOT NULL ,'meteorology' TEXT NOT NULL ,'firware' TEXT NOT NULL ,'longsit' TEXT NOT NULL ,'blood' TEXT NOT NULL ,'heart' TEXT NOT NULL ,'watchnotice' TEXT NOT NULL ,'drinknotice' TEXT NOT NULL ,'nodisturb' TEXT NOT NULL ,'raisingbright' TEXT NOT NULL ,'btcall' TEXT NOT NULL ,'board' TEXT NOT NULL ,'updateTimes' TEXT NOT NULL ,'createTimes' TEXT NOT NULL ,'unitSetup' TEXT NOT NULL,'pointerCalibration' TEXT,'sleeps' TEXT,'sos' TEXT,'assistInput' TEXT,'invoiceTitle' TEXT,'receiptCode' TEXT,'bluetoothMusic' TEXT,'ecg' TEXT,'bodyTemperature' TEXT,'bpCorrection' TEXT,'bluetoothHID' TEXT,'dialPush' TEXT,'eSIM' TEXT,'gpsInterconnection' TEXT,'appAdaptation' TEXT,'bindingAuthorization' TEXT,'stress' TEXT,'syncFrequentlyUsedContacts' TEXT,'limitConnection' TEXT,'menstrualCycle' TEXT,'bloodPressureHistory' TEXT,'bloodOxygenHistory' TEXT,'menstrualRemind' TEXT,'showSmartPhoto' TEXT);");
		}
	}

	/**
	 * Creates DataSyncStatus. Its UNIQUE (mac, dataCategory) table constraint allows at most one
	 * row for each pair of mac and data category, and lastSyncedTime is a NOT NULL integer.
	 */
	private static class MigrationV50 implements Migration {
		@Override
		public Integer getVersion() {
			return 50;
		}

		@Override
		public void runMigration(Database db) {
			// Uses plain CREATE TABLE, so the step expects DataSyncStatus not to exist yet; V55
			// later moves the uniqueness rule into a separate index.
			db.execSQL("CREATE TABLE \"DataSyncStatus\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT,\"mac\" TEXT NOT NULL,\"dataCategory\" INTEGER NOT NULL,\"lastSyncedTime\" INTEGER NOT NULL,UNIQUE (\"mac\",\"dataCategory\"));");
		}
	}

	/**
	 * Replaces GpsPointDetail's text timeMillis column with an integer startTime in milliseconds,
	 * converting each copied row. Rows for which no start time can be worked out are logged and
	 * left out of the new table.
	 */
	private static class MigrationV51 implements Migration {
		@Override
		public Integer getVersion() {
			return 51;
		}
		@Override
		public void runMigration(Database db) {
			db.execSQL("ALTER TABLE GpsPointDetail RENAME TO _GpsPointDetail");
			db.execSQL("CREATE TABLE 'GpsPointDetail' ('_id' INTEGER PRIMARY KEY ,'mac' TEXT NOT NULL ,'mid' TEXT NOT NULL ,'distance' DOUBLE NOT NULL ,'altitude' TEXT NOT NULL ,'date' TEXT NOT NULL ,'speed' TEXT NOT NULL ,'sportTime' TEXT NOT NULL ,'calorie' TEXT NOT NULL ,'duration' TEXT NOT NULL ,'arrLat' TEXT NOT NULL ,'arrLng' TEXT NOT NULL ,'currentSpeed' TEXT NOT NULL ,'ArrTotalSpeed' TEXT NOT NULL ,'startTime' INTEGER NOT NULL,'sportType' TEXT NOT NULL ,'deviceType' TEXT NOT NULL ,'heartRate' TEXT NOT NULL ,'pauseNumber' TEXT NOT NULL ,'pauseTime' TEXT NOT NULL ,'arrSpeed' TEXT NOT NULL ,'arrCadence' TEXT NOT NULL ,'arrAltitude' TEXT NOT NULL ,'arrHeartRate' TEXT NOT NULL ,'minStepWidth' TEXT NOT NULL ,'maxStepWidth' TEXT NOT NULL ,'avgStepWidth' TEXT NOT NULL ,'step' TEXT NOT NULL ,'minHeart' TEXT NOT NULL ,'avgHeart' TEXT NOT NULL ,'maxHeart' TEXT NOT NULL ,'minPace' TEXT default NULL ,'avgPace' TEXT default NULL ,'maxPace' TEXT default NULL ,'arrHeartTimestamp' TEXT default '','arrHeartDiffTime' TEXT default '','minHeartTimeSec' TEXT default '','maxHeartTimeSec' TEXT default '','deleted' INTEGER NOT NULL,'minCadence' INTEGER,'avgCadence' INTEGER,'maxCadence' INTEGER);");
			String sSql = "SELECT * FROM _GpsPointDetail";
			Cursor cursor = db.rawQuery(sSql, null);
			try {
				if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
					// This is the same 42-column insert as in V47, with startTime in position 15
					// where timeMillis used to be.
					DatabaseStatement stmt = db.compileStatement("INSERT INTO GpsPointDetail(" +
							"'_id','mac','mid','distance','altitude','date','speed','sportTime','calorie','duration'," +
							"'arrLat','arrLng','currentSpeed','ArrTotalSpeed','startTime','sportType','deviceType','heartRate','pauseNumber','pauseTime'," +
							"'arrSpeed','arrCadence','arrAltitude','arrHeartRate','minStepWidth','maxStepWidth','avgStepWidth','step','minHeart','avgHeart'," +
							"'maxHeart','minPace','avgPace','maxPace','arrHeartTimestamp','arrHeartDiffTime','minHeartTimeSec','maxHeartTimeSec','deleted','minCadence','avgCadence','maxCadence'" +
							") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
					// This is the fallback parser for date plus sportTime. It uses the default
					// time zone, so the parsed instant is the local wall-clock time on this
					// device.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
					do {
						stmt.clearBindings();

						Long _id = cursor.isNull(0) ? null : cursor.getLong(0);
						if (_id != null) stmt.bindLong(1, _id);

						stmt.bindString(2, cursor.getString(1));
						stmt.bindString(3, cursor.getString(2));
						stmt.bindDouble(4, cursor.getDouble(3));
						stmt.bindString(5, cursor.getString(4));

						String date = cursor.getString(5);
						stmt.bindString(6, date);

						stmt.bindString(7, cursor.getString(6));

						String sportTime = cursor.getString(7);
						stmt.bindString(8, sportTime);

						stmt.bindString(9, cursor.getString(8));
						stmt.bindString(10, cursor.getString(9));
						stmt.bindString(11, cursor.getString(10));
						stmt.bindString(12, cursor.getString(11));
						stmt.bindString(13, cursor.getString(12));
						stmt.bindString(14, cursor.getString(13));

						String timeMillis = cursor.getString(14);
						Long zoneOffsetMillis = null;
						try {
							// timeMillis is tried first, using the same seconds-or-milliseconds
							// rule as V42: multiply by 1000, and divide back if the product
							// exceeds 316224000000000. Both "1600000000" and "1600000000000" give
							// 1600000000000.
							long t = Long.parseLong(timeMillis) * 1000;
							zoneOffsetMillis = t > 316224000000000l ? (t / 1000) : t;
						} catch (Throwable thr) {
							// ignore
						}
						if (zoneOffsetMillis == null) {
							// When timeMillis does not parse, date and sportTime are joined with
							// one space and parsed as yyyy-MM-dd HH:mm, so a day and a 07:30
							// become 07:30 local time on that day.
							String date_sportTime = date + " " + sportTime;
							try {
								zoneOffsetMillis = sdf.parse(date_sportTime).getTime();
							} catch (Throwable thr) {
								// ignore
							}
						}
						// With neither source usable, the row is skipped after a warning, because
						// startTime is NOT NULL. The warning carries the three raw values.
						if (zoneOffsetMillis == null) {
							Log.w("greenDAO", "Upgrading schema for tab: GpsPointDetail col: timeMillis => startTime failure: timeMillis=" + timeMillis + " date=" + date + " sportTime" + sportTime);
							continue;
						}
						stmt.bindLong(15, zoneOffsetMillis);

						stmt.bindString(16, cursor.getString(15));
						stmt.bindString(17, cursor.getString(16));
						stmt.bindString(18, cursor.getString(17));
						stmt.bindString(19, cursor.getString(18));
						stmt.bindString(20, cursor.getString(19));
						stmt.bindString(21, cursor.getString(20));
						stmt.bindString(22, cursor.getString(21));
						stmt.bindString(23, cursor.getString(22));
						stmt.bindString(24, cursor.getString(23));
						stmt.bindString(25, cursor.getString(24));
						stmt.bindString(26, cursor.getString(25));
						stmt.bindString(27, cursor.getString(26));
						stmt.bindString(28, cursor.getString(27));
						stmt.bindString(29, cursor.getString(28));
						stmt.bindString(30, cursor.getString(29));
						stmt.bindString(31, cursor.getString(30));
						stmt.bindString(32, cursor.getString(31));
						stmt.bindString(33, cursor.getString(32));
						stmt.bindString(34, cursor.getString(33));
						stmt.bindString(35, cursor.getString(34));
						stmt.bindString(36, cursor.getString(35));
						stmt.bindString(37, cursor.getString(36));
						stmt.bindString(38, cursor.getString(37));
						stmt.bindLong(39, cursor.getLong(38));

						// The cadence columns may be NULL, since V47 fills them only from non-zero
						// heart lists. Each is bound only when present and otherwise stays NULL
						// after clearBindings.
						if (!cursor.isNull(39)) {
							stmt.bindLong(40, cursor.getLong(39));
						}

						if (!cursor.isNull(40)) {
							stmt.bindLong(41, cursor.getLong(40));
						}

						if (!cursor.isNull(41)) {
							stmt.bindLong(42, cursor.getLong(41));
						}

						stmt.executeInsert();
					} while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			// The old copy is dropped after the loop, and any rows skipped for lack of a start
			// time go with it.
			db.execSQL("DROP TABLE _GpsPointDetail;");
		}
	}

	/**
	 * Creates AppAnalysis only if it is absent, so the step does nothing when the table already
	 * exists. DeviceMAC is UNIQUE, which allows at most one row per device MAC, and every other
	 * column is nullable.
	 */
	private static class MigrationV52 implements Migration {
		@Override
		public Integer getVersion() {
			return 52;
		}
		@Override
		public void runMigration(Database db) {
			// The key is AUTOINCREMENT, so rowids removed by deletes are not handed out again.
			db.execSQL("CREATE TABLE  IF NOT EXISTS 'AppAnalysis' (" +
					"'_id' INTEGER PRIMARY KEY AUTOINCREMENT," +
					"'ApplicationUniqueNumber' TEXT," +
					"'DeviceAdaptiveNumber' TEXT," +
					"'StepByStepActionHistories' TEXT," +
					"'HeartBeatActionHistories' TEXT," +
					"'SleepActionHistories' TEXT," +
					"'BloodPressureActionHistories' TEXT," +
					"'BloodOxygenActionHistories' TEXT," +
					"'BodyTemperatureActionHistories' TEXT," +
					"'EcgActionHistories' TEXT," +
					"'MenstrualCycleActionHistories' TEXT," +
					"'SportActionHistories' TEXT," +
					"'SportDetailActionHistories' TEXT," +
					"'DialPushActionHistories' TEXT," +
					"'DeviceMAC' TEXT UNIQUE," +
					"'DeviceModel' TEXT," +
					"'PhoneModel' TEXT," +
					"'PhoneSystemVersion' TEXT," +
					"'DeviceFirmwareVersion' TEXT," +
					"'SystemLanguage' TEXT," +
					"'SystemRegion' TEXT," +
					"'AndroidVersionRelease' TEXT," +
					"'AndroidSdkInt' TEXT," +
					"'Manufacturer' TEXT," +
					"'Longitude' TEXT," +
					"'Latitude' TEXT," +
					"'Attachment' TEXT," +
					"'DeviceName' TEXT," +
					"'DeviceSoftwareVersion' TEXT," +
					"'VersionCode' TEXT," +
					"'VersionName' TEXT," +
					"'VersionNameInternal' TEXT," +
					"'Time' INTEGER," +
					"'PackageName' TEXT" +
					");");
		}
	}

	/**
	 * Recreates WATCHINFO empty with initHrMonDisabled and supportContRtHrMon added to the V49
	 * layout.
	 */
	private static class MigrationV53 implements Migration {
		@Override
		public Integer getVersion() {
			return 53;
		}

		@Override
		public void runMigration(Database db) {
			db.execSQL("DROP TABLE IF EXISTS 'WATCHINFO';");
			db.execSQL("CREATE TABLE 'WATCHINFO' ('_id' INTEGER PRIMARY KEY ,'qrcodenotice' TEXT NOT NULL ,'wechatSport' TEXT NOT NULL ,'autoheart' TEXT NOT NULL ,'appnotice' TEXT NOT NULL ,'callnotice' TEXT NOT NULL ,'platform' TEXT NOT NULL ,'smartphoto' TEXT NOT NULL ,'number' TEXT NOT NULL UNIQUE,'weathernotice' TEXT NOT NULL ,'remindMode' TEXT NOT NULL ,'model' TEXT NOT NULL ,'oxygen' TEXT NOT NULL ,'smartalarm' TEXT NOT NULL ,'smsnotice' TEXT NOT NULL ,'sports' TEXT NOT NULL ,'meteorology' TEXT NOT NULL ,'firware' TEXT NOT NULL ,'longsit' TEXT NOT NULL ,'blood' TEXT NOT NULL ,'heart' TEXT NOT NULL ,'watchnotice' TEXT NOT NULL ,'drinknotice' TEXT NOT NULL ,'nodisturb' TEXT NOT NULL ,'raisingbright' TEXT NOT NULL ,'btcall' TEXT NOT NULL ,'board' TEXT NOT NULL ,'updateTimes' TEXT NOT NULL ,'createTimes' TEXT NOT NULL ,'unitSetup' TEXT NOT NULL,'pointerCalibration' TEXT,'sleeps' TEXT,'sos' TEXT,'assistInput' TEXT,'invoiceTitle' TEXT,'receiptCode' TEXT,'bluetoothMusic' TEXT,'ecg' TEXT,'bodyTemperature' TEXT,'bpCorrection' TEXT,'bluetoothHID' TEXT,'dialPush' TEXT,'eSIM' TEXT,'gpsInterconnection' TEXT,'appAdaptation' TEXT,'bindingAuthorization' TEXT,'stress' TEXT,'syncFrequentlyUsedContacts' TEXT,'limitConnection' TEXT,'menstrualCycle' TEXT,'bloodPressureHistory' TEXT,'bloodOxygenHistory' TEXT,'menstrualRemind' TEXT,'showSmartPhoto' TEXT,'initHrMonDisabled' TEXT,'supportContRtHrMon' TEXT);");
		}
	}

	/**
	 * Recreates WATCHINFO empty with assistedPositioning added; the SQL is split one column per
	 * line, but the statement is built the same way as in earlier steps.
	 */
	private static class MigrationV54 implements Migration {
		@Override
		public Integer getVersion() {
			return 54;
		}

		@Override
		public void runMigration(Database db) {
			db.execSQL("DROP TABLE IF EXISTS 'WATCHINFO';");
			// number keeps its NOT NULL UNIQUE constraint from V49, so the one-row-per-number rule
			// still holds.
			db.execSQL("CREATE TABLE 'WATCHINFO'" +
					" ('_id' INTEGER PRIMARY KEY " +
					",'qrcodenotice' TEXT NOT NULL " +
					",'wechatSport' TEXT NOT NULL " +
					",'autoheart' TEXT NOT NULL " +
					",'appnotice' TEXT NOT NULL " +
					",'callnotice' TEXT NOT NULL " +
					",'platform' TEXT NOT NULL " +
					",'smartphoto' TEXT NOT NULL " +
					",'number' TEXT NOT NULL UNIQUE" +
					",'weathernotice' TEXT NOT NULL " +
					",'remindMode' TEXT NOT NULL " +
					",'model' TEXT NOT NULL " +
					",'oxygen' TEXT NOT NULL " +
					",'smartalarm' TEXT NOT NULL " +
					",'smsnotice' TEXT NOT NULL " +
					",'sports' TEXT NOT NULL " +
					",'meteorology' TEXT NOT NULL " +
					",'firware' TEXT NOT NULL " +
					",'longsit' TEXT NOT NULL " +
					",'blood' TEXT NOT NULL " +
					",'heart' TEXT NOT NULL " +
					",'watchnotice' TEXT NOT NULL " +
					",'drinknotice' TEXT NOT NULL " +
					",'nodisturb' TEXT NOT NULL " +
					",'raisingbright' TEXT NOT NULL " +
					",'btcall' TEXT NOT NULL " +
					",'board' TEXT NOT NULL " +
					",'updateTimes' TEXT NOT NULL " +
					",'createTimes' TEXT NOT NULL " +
					",'unitSetup' TEXT NOT NULL" +
					",'pointerCalibration' TEXT" +
					",'sleeps' TEXT" +
					",'sos' TEXT" +
					",'assistInput' TEXT" +
					",'invoiceTitle' TEXT" +
					",'receiptCode' TEXT" +
					",'bluetoothMusic' TEXT" +
					",'ecg' TEXT" +
					",'bodyTemperature' TEXT" +
					",'bpCorrection' TEXT" +
					",'bluetoothHID' TEXT" +
					",'dialPush' TEXT" +
					",'eSIM' TEXT" +
					",'gpsInterconnection' TEXT" +
					",'appAdaptation' TEXT" +
					",'bindingAuthorization' TEXT" +
					",'stress' TEXT" +
					",'syncFrequentlyUsedContacts' TEXT" +
					",'limitConnection' TEXT" +
					",'menstrualCycle' TEXT" +
					",'bloodPressureHistory' TEXT" +
					",'bloodOxygenHistory' TEXT" +
					",'menstrualRemind' TEXT" +
					",'showSmartPhoto' TEXT" +
					",'initHrMonDisabled' TEXT" +
					",'supportContRtHrMon' TEXT" +
					",'assistedPositioning' TEXT" +
					");");
		}
	}

	/**
	 * Rebuilds sixteen tables so that each primary key becomes INTEGER PRIMARY KEY AUTOINCREMENT,
	 * keeping their rows with a rename, create, copy and drop sequence per table. WATCHINFO is
	 * instead dropped and recreated empty in the same form.
	 */
	private static class MigrationV55 implements Migration {
		@Override
		public Integer getVersion() {
			return 55;
		}

		@Override
		public void runMigration(Database db) {
			// Each copy here is positional: INSERT ... SELECT * needs the old and new tables to
			// have the same number of columns in the same order. These CREATE statements must
			// therefore mirror the layouts the earlier steps left behind.
			db.execSQL("ALTER TABLE ALARMCLOCK RENAME TO _ALARMCLOCK");
			db.execSQL("CREATE TABLE \"ALARMCLOCK\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"MAC\" TEXT NOT NULL ,\"MID\" TEXT NOT NULL ,\"UPLOAD\" TEXT NOT NULL ,\"TIME\" TEXT NOT NULL ,\"TYPE\" TEXT NOT NULL ,\"CYCLE\" TEXT NOT NULL ,\"ALARM_TIME\" TEXT NOT NULL ,\"REMIND\" TEXT NOT NULL );");
			// With AUTOINCREMENT, the copied _id values are kept, and later inserts get keys above
			// the largest one ever used.
			db.execSQL("INSERT INTO ALARMCLOCK SELECT * FROM _ALARMCLOCK;");
			db.execSQL("DROP TABLE _ALARMCLOCK;");


			db.execSQL("ALTER TABLE Bloodpressure RENAME TO _Bloodpressure");
			db.execSQL("CREATE TABLE \"Bloodpressure\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"HeightBlood\" TEXT NOT NULL ,\"MinBlood\" TEXT NOT NULL ,\"Hour\" TEXT NOT NULL ,\"Date\" TEXT NOT NULL ,\"Mac\" TEXT NOT NULL ,\"Conunt\" TEXT NOT NULL );");
			db.execSQL("INSERT INTO Bloodpressure SELECT * FROM _Bloodpressure;");
			db.execSQL("DROP TABLE _Bloodpressure;");
			
			db.execSQL("ALTER TABLE ConnectHistory RENAME TO _ConnectHistory");
			db.execSQL("CREATE TABLE \"ConnectHistory\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"Mac\" TEXT,\"Name\" TEXT,\"PlatformCode\" TEXT,\"Version\" TEXT);");
			db.execSQL("INSERT INTO ConnectHistory SELECT * FROM _ConnectHistory;");
			db.execSQL("DROP TABLE _ConnectHistory;");
			
			db.execSQL("ALTER TABLE CommonContacts RENAME TO _CommonContacts");
			db.execSQL("CREATE TABLE \"CommonContacts\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"Mac\" TEXT,\"Name\" TEXT,\"Phone\" TEXT);");
			db.execSQL("INSERT INTO CommonContacts SELECT * FROM _CommonContacts;");
			db.execSQL("DROP TABLE _CommonContacts;");
			
			db.execSQL("ALTER TABLE CUSTOMER RENAME TO _CUSTOMER");
			db.execSQL("CREATE TABLE \"CUSTOMER\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"NAME\" TEXT NOT NULL );");
			db.execSQL("INSERT INTO CUSTOMER SELECT * FROM _CUSTOMER;");
			db.execSQL("DROP TABLE _CUSTOMER;");
			
			db.execSQL("ALTER TABLE DataSyncStatus RENAME TO _DataSyncStatus");
			db.execSQL("CREATE TABLE \"DataSyncStatus\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"mac\" TEXT NOT NULL ,\"dataCategory\" INTEGER NOT NULL ,\"lastSyncedTime\" INTEGER NOT NULL );");
			// The V50 table constraint becomes a separate unique index on (mac, dataCategory). The
			// index exists before the copy, so the copied rows are checked against it; the old
			// table's own UNIQUE constraint already kept those pairs distinct.
			db.execSQL("CREATE UNIQUE INDEX IDX_DataSyncStatus_mac_dataCategory ON \"DataSyncStatus\" (\"mac\" ASC,\"dataCategory\" ASC);");
			db.execSQL("INSERT INTO DataSyncStatus SELECT * FROM _DataSyncStatus;");
			db.execSQL("DROP TABLE _DataSyncStatus;");
			
			db.execSQL("ALTER TABLE Ecg_test RENAME TO _Ecg_test");
			db.execSQL("CREATE TABLE \"Ecg_test\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"Mac\" TEXT,\"Date\" TEXT,\"BinTime\" TEXT,\"Hearts\" TEXT,\"Ecgs\" TEXT);");
			db.execSQL("INSERT INTO Ecg_test SELECT * FROM _Ecg_test;");
			db.execSQL("DROP TABLE _Ecg_test;");
			
			db.execSQL("ALTER TABLE GpsPoint RENAME TO _GpsPoint");
			db.execSQL("CREATE TABLE \"GpsPoint\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"MAC\" TEXT NOT NULL ,\"MID\" TEXT NOT NULL ,\"ARRLAT\" TEXT NOT NULL ,\"ARRLNG\" TEXT NOT NULL ,\"ARRSPEED\" TEXT NOT NULL ,\"ARRBUPING\" TEXT NOT NULL ,\"ARRALTITUDE\" TEXT NOT NULL ,\"TIMEMILLIS\" TEXT NOT NULL ,\"BUFULIST\" TEXT NOT NULL );");
			db.execSQL("INSERT INTO GpsPoint SELECT * FROM _GpsPoint;");
			db.execSQL("DROP TABLE _GpsPoint;");
			
			db.execSQL("ALTER TABLE GpsPointDetail RENAME TO _GpsPointDetail");
			// Keeps the V51 column order, including startTime. The old column defaults ('' and
			// NULL) are dropped and distance is declared REAL, so the positional copy below still
			// lines up.
			db.execSQL("CREATE TABLE \"GpsPointDetail\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"mac\" TEXT NOT NULL ,\"mid\" TEXT NOT NULL ,\"distance\" REAL NOT NULL ,\"altitude\" TEXT NOT NULL ,\"date\" TEXT NOT NULL ,\"speed\" TEXT NOT NULL ,\"sportTime\" TEXT NOT NULL ,\"calorie\" TEXT NOT NULL ,\"duration\" TEXT NOT NULL ,\"arrLat\" TEXT NOT NULL ,\"arrLng\" TEXT NOT NULL ,\"currentSpeed\" TEXT NOT NULL ,\"ArrTotalSpeed\" TEXT NOT NULL ,\"startTime\" INTEGER NOT NULL ,\"sportType\" TEXT NOT NULL ,\"deviceType\" TEXT NOT NULL ,\"heartRate\" TEXT NOT NULL ,\"pauseNumber\" TEXT NOT NULL ,\"pauseTime\" TEXT NOT NULL ,\"arrSpeed\" TEXT NOT NULL ,\"arrCadence\" TEXT NOT NULL ,\"arrAltitude\" TEXT NOT NULL ,\"arrHeartRate\" TEXT NOT NULL ,\"minStepWidth\" TEXT NOT NULL ,\"maxStepWidth\" TEXT NOT NULL ,\"avgStepWidth\" TEXT NOT NULL ,\"step\" TEXT NOT NULL ,\"minHeart\" TEXT NOT NULL ,\"avgHeart\" TEXT NOT NULL ,\"maxHeart\" TEXT NOT NULL ,\"minPace\" TEXT,\"avgPace\" TEXT,\"maxPace\" TEXT,\"arrHeartTimestamp\" TEXT,\"arrHeartDiffTime\" TEXT,\"minHeartTimeSec\" TEXT,\"maxHeartTimeSec\" TEXT,\"deleted\" INTEGER NOT NULL ,\"minCadence\" INTEGER,\"avgCadence\" INTEGER,\"maxCadence\" INTEGER);");
			db.execSQL("INSERT INTO GpsPointDetail SELECT * FROM _GpsPointDetail;");
			db.execSQL("DROP TABLE _GpsPointDetail;");
			
			db.execSQL("ALTER TABLE HEART RENAME TO _HEART");
			// Matches the layout V42 built, so the rows converted there copy straight across.
			db.execSQL("CREATE TABLE \"HEART\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"mac\" TEXT NOT NULL ,\"mid\" TEXT NOT NULL ,\"date\" TEXT NOT NULL ,\"time\" INTEGER NOT NULL ,\"measureTime\" INTEGER,\"measureMode\" INTEGER NOT NULL ,\"heartRate\" INTEGER NOT NULL );");
			db.execSQL("INSERT INTO HEART SELECT * FROM _HEART;");
			db.execSQL("DROP TABLE _HEART;");
			
			db.execSQL("ALTER TABLE ORDERS RENAME TO _ORDERS");
			db.execSQL("CREATE TABLE \"ORDERS\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"DATE\" INTEGER,\"CUSTOMER_ID\" INTEGER NOT NULL );");
			db.execSQL("INSERT INTO ORDERS SELECT * FROM _ORDERS;");
			db.execSQL("DROP TABLE _ORDERS;");
			
			db.execSQL("ALTER TABLE Oxygen_test RENAME TO _Oxygen_test");
			db.execSQL("CREATE TABLE \"Oxygen_test\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"Mac\" TEXT NOT NULL ,\"Data\" TEXT NOT NULL ,\"Hour\" TEXT NOT NULL ,\"MinOxygen\" TEXT NOT NULL ,\"HeightOxygen\" TEXT NOT NULL ,\"Oxygen\" TEXT NOT NULL );");
			db.execSQL("INSERT INTO Oxygen_test SELECT * FROM _Oxygen_test;");
			db.execSQL("DROP TABLE _Oxygen_test;");
			
			db.execSQL("ALTER TABLE RUN RENAME TO _RUN");
			db.execSQL("CREATE TABLE \"RUN\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"MAC\" TEXT NOT NULL ,\"MID\" TEXT NOT NULL ,\"UPLOAD\" TEXT NOT NULL ,\"TIMES\" TEXT NOT NULL ,\"BIN_TIME\" TEXT NOT NULL ,\"DATE\" TEXT NOT NULL ,\"HOUR\" TEXT NOT NULL ,\"STEP\" TEXT NOT NULL ,\"DAY_STEP\" TEXT NOT NULL ,\"CALORIE\" TEXT NOT NULL ,\"DISTANCE\" TEXT NOT NULL ,\"DAY_CALORIE\" TEXT NOT NULL ,\"DAY_DISTANCE\" TEXT NOT NULL ,\"DATA\" TEXT NOT NULL );");
			db.execSQL("INSERT INTO RUN SELECT * FROM _RUN;");
			db.execSQL("DROP TABLE _RUN;");
			
			db.execSQL("ALTER TABLE SLEEP RENAME TO _SLEEP");
			db.execSQL("CREATE TABLE \"SLEEP\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"MAC\" TEXT NOT NULL ,\"MID\" TEXT NOT NULL ,\"STARTTIMES\" TEXT NOT NULL ,\"ENDTIME\" TEXT NOT NULL ,\"SLEEPMILLISECOND\" TEXT NOT NULL ,\"DATE\" TEXT NOT NULL ,\"DEEPSLEEP\" TEXT NOT NULL ,\"LIGHTSLEEP\" TEXT NOT NULL ,\"AUTOSLEEP\" TEXT NOT NULL ,\"SLEEPTYPE\" TEXT NOT NULL );");
			db.execSQL("INSERT INTO SLEEP SELECT * FROM _SLEEP;");
			db.execSQL("DROP TABLE _SLEEP;");
			
			db.execSQL("ALTER TABLE Stress RENAME TO _Stress");
			db.execSQL("CREATE TABLE \"Stress\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"Mac\" TEXT NOT NULL ,\"Year\" INTEGER NOT NULL ,\"Month\" INTEGER NOT NULL ,\"Day\" INTEGER NOT NULL ,\"TimeMillis\" INTEGER NOT NULL ,\"StressRaw\" BLOB NOT NULL ,\"Stress\" TEXT NOT NULL ,\"StressDate\" TEXT NOT NULL );");
			db.execSQL("INSERT INTO Stress SELECT * FROM _Stress;");
			db.execSQL("DROP TABLE _Stress;");
			
			db.execSQL("ALTER TABLE Temperature_test RENAME TO _Temperature_test");
			// Keeps the V38 column order. measureMode loses its DEFAULT 0, so every later insert
			// has to supply it.
			db.execSQL("CREATE TABLE \"Temperature_test\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"mac\" TEXT NOT NULL ,\"date\" TEXT NOT NULL ,\"time\" INTEGER NOT NULL ,\"bodyTemperature\" REAL,\"surfaceTemperature\" REAL,\"ambientTemperature\" REAL,\"measureMode\" INTEGER NOT NULL ,\"originBodyTemperature\" REAL);");
			db.execSQL("INSERT INTO Temperature_test SELECT * FROM _Temperature_test;");
			db.execSQL("DROP TABLE _Temperature_test;");
			
			// WATCHINFO is not copied; it is recreated empty with the V54 columns and an
			// AUTOINCREMENT key.
			db.execSQL("DROP TABLE IF EXISTS 'WATCHINFO';");
			db.execSQL("CREATE TABLE \"WATCHINFO\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"qrcodenotice\" TEXT NOT NULL ,\"wechatSport\" TEXT NOT NULL ,\"autoheart\" TEXT NOT NULL ,\"appnotice\" TEXT NOT NULL ,\"callnotice\" TEXT NOT NULL ,\"platform\" TEXT NOT NULL ,\"smartphoto\" TEXT NOT NULL ,\"number\" TEXT NOT NULL UNIQUE ,\"weathernotice\" TEXT NOT NULL ,\"remindMode\" TEXT NOT NULL ,\"model\" TEXT NOT NULL ,\"oxygen\" TEXT NOT NULL ,\"smartalarm\" TEXT NOT NULL ,\"smsnotice\" TEXT NOT NULL ,\"sports\" TEXT NOT NULL ,\"meteorology\" TEXT NOT NULL ,\"firware\" TEXT NOT NULL ,\"longsit\" TEXT NOT NULL ,\"blood\" TEXT NOT NULL ,\"heart\" TEXT NOT NULL ,\"watchnotice\" TEXT NOT NULL ,\"drinknotice\" TEXT NOT NULL ,\"nodisturb\" TEXT NOT NULL ,\"raisingbright\" TEXT NOT NULL ,\"btcall\" TEXT NOT NULL ,\"board\" TEXT NOT NULL ,\"updateTimes\" TEXT NOT NULL ,\"createTimes\" TEXT NOT NULL ,\"unitSetup\" TEXT NOT NULL ,\"pointerCalibration\" TEXT,\"sleeps\" TEXT,\"sos\" TEXT,\"assistInput\" TEXT,\"invoiceTitle\" TEXT,\"receiptCode\" TEXT,\"bluetoothMusic\" TEXT,\"ecg\" TEXT,\"bodyTemperature\" TEXT,\"bpCorrection\" TEXT,\"bluetoothHID\" TEXT,\"dialPush\" TEXT,\"eSIM\" TEXT,\"gpsInterconnection\" TEXT,\"appAdaptation\" TEXT,\"bindingAuthorization\" TEXT,\"stress\" TEXT,\"syncFrequentlyUsedContacts\" TEXT,\"limitConnection\" TEXT,\"menstrualCycle\" TEXT,\"bloodPressureHistory\" TEXT,\"bloodOxygenHistory\" TEXT,\"menstrualRemind\" TEXT,\"showSmartPhoto\" TEXT,\"initHrMonDisabled\" TEXT,\"supportContRtHrMon\" TEXT,\"assistedPositioning\" TEXT);");
		}
	}

	/**
	 * Converts ALARMCLOCK from text fields to integers: a packed hourMinute, a timePoint in
	 * milliseconds, a repeat bit mask, an enable flag and a numeric type, plus a new nullable
	 * label. Old rows are read by position from the V55 layout. Rows without a usable time, or
	 * whose type comes out as 0, are left out.
	 */
	private static class MigrationV56 implements Migration{

		@Override
		public Integer getVersion() {
			return 56;
		}

		@Override
		public void runMigration(Database db) {
			// hour is stored above the low 8 bits, minute in them
			final Integer hmSpanInBit = 8;

			db.execSQL("ALTER TABLE ALARMCLOCK RENAME TO _ALARMCLOCK");
			db.execSQL("CREATE TABLE \"ALARMCLOCK\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"MAC\" TEXT NOT NULL ,\"MID\" TEXT NOT NULL ,\"UPLOAD\" TEXT NOT NULL ,\"hourMinute\" INTEGER NOT NULL ,\"timePoint\" INTEGER NOT NULL ,\"repeat\" INTEGER NOT NULL ,\"enable\" INTEGER NOT NULL ,\"type\" INTEGER NOT NULL ,\"label\" TEXT);");

			String sql = "SELECT * FROM _ALARMCLOCK";
			Cursor cursor = db.rawQuery(sql, null);
			try {
				if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
					// Only nine columns are listed, so label is never bound and every copied alarm
					// gets a NULL label. The list puts enable at parameter 7 and repeat at
					// parameter 8, the reverse of their order in the CREATE statement.
					DatabaseStatement stmt = db.compileStatement("INSERT INTO ALARMCLOCK('_id','MAC','MID','UPLOAD','hourMinute','timePoint','enable','repeat','type') VALUES (?,?,?,?,?,?,?,?,?)");
					// Two parsers are needed: a full date-time for old index 7 and a bare HH:mm
					// for old index 4, both in the default time zone.
					SimpleDateFormat sdfHourMinute = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
					SimpleDateFormat sdfTimePoint = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
					do {
						stmt.clearBindings();

						Long _id = cursor.isNull(0) ? null : cursor.getLong(0);
						if (_id != null) stmt.bindLong(1, _id);

						stmt.bindString(2, cursor.getString(1));
						stmt.bindString(3, cursor.getString(2));
						stmt.bindString(4, cursor.getString(3));

						// Index 7 is ALARM_TIME in the V55 layout. A full yyyy-MM-dd HH:mm value
						// there is preferred over the bare time.
						String sTimePoint = cursor.getString(7);
						Date timePoint = null;
						if (!TextUtils.isEmpty(sTimePoint)) {
							try {
								timePoint = sdfTimePoint.parse(sTimePoint);
							} catch (Throwable ignore) {}
						}

						if (timePoint == null) {
							// Index 4 is TIME in the V55 layout. Parsing HH:mm alone gives that
							// time of day on the parser's epoch day in local time, so timePoint is
							// then a small millisecond value.
							String sHourMinute = cursor.getString(4);
							try {
								timePoint = sdfHourMinute.parse(sHourMinute);
							} catch (Throwable ignore) {}
						}
						// A row that neither parser accepts is skipped.
						if (timePoint == null) continue;

						Calendar calendar = Calendar.getInstance();
						calendar.setTime(timePoint);
						// The Calendar uses the same default time zone as the parsers, so the hour
						// and minute match the parsed text. For example, 07:30 packs to (7 << 8) |
						// 30 = 1792 + 30 = 1822, and 23:59 packs to 5888 + 59 = 5947. The hour
						// reads back as value >> 8 and the minute as value & 0xFF.
						int hourMinute = (calendar.get(Calendar.HOUR_OF_DAY) << hmSpanInBit) | calendar.get(Calendar.MINUTE);
						stmt.bindLong(5, hourMinute);
						stmt.bindLong(6, timePoint.getTime());

						int enable = 0;
						// Index 5 (TYPE in the V55 layout) supplies enable. Empty, null or "0"
						// gives 0, and any other text gives 1.
						String sEnable = cursor.getString(5);
						if (!TextUtils.isEmpty(sEnable)) {
							if (!"0".equals(sEnable)) {
								enable = 1;
							}
						}
						stmt.bindLong(7, enable);

						int repeatMode = 0;
						// Index 6 (CYCLE in the V55 layout) is read as up to seven characters, and
						// a '1' at position i sets bit i. For example, "1010001" gives 1 + 4 + 64
						// = 69. Characters after the seventh are ignored, and any character other
						// than '1' leaves its bit clear.
						String sRepeatMode = cursor.getString(6);
						if (!TextUtils.isEmpty(sRepeatMode)) {
							for (int i = 0; i < 7 && i < sRepeatMode.length(); i++) {
								if (sRepeatMode.charAt(i) == '1') {
									repeatMode |= (1 << i);
								}
							}
						}
						stmt.bindLong(8, repeatMode);

						int type = 0;
						// Index 8 (REMIND in the V55 layout) must parse to a non-zero integer.
						// Rows where it is empty, non-numeric or 0 are skipped, since type stays 0
						// when parsing fails.
						String sType = cursor.getString(8);
						try {
							type = Integer.parseInt(sType);
						} catch (Throwable ignore) {}
						if (type == 0) continue;

						stmt.bindLong(9, type);

						stmt.executeInsert();
					} while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			// The old copy is dropped after the loop, so rows skipped above are not carried into
			// the new table.
			db.execSQL("DROP TABLE _ALARMCLOCK;");
		}
	}

	/**
	 * Adds a nullable arrLatLngTime column at the end of GpsPointDetail; existing rows are copied
	 * across with NULL in it.
	 */
	private static class MigrationV57 implements Migration {
		@Override
		public Integer getVersion() {
			return 57;
		}

		@Override
		public void runMigration(Database db) {
			db.execSQL("ALTER TABLE GpsPointDetail RENAME TO _GpsPointDetail");
			db.execSQL("CREATE TABLE \"GpsPointDetail\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"mac\" TEXT NOT NULL ,\"mid\" TEXT NOT NULL ,\"distance\" REAL NOT NULL ,\"altitude\" TEXT NOT NULL ,\"date\" TEXT NOT NULL ,\"speed\" TEXT NOT NULL ,\"sportTime\" TEXT NOT NULL ,\"calorie\" TEXT NOT NULL ,\"duration\" TEXT NOT NULL ,\"arrLat\" TEXT NOT NULL ,\"arrLng\" TEXT NOT NULL ,\"currentSpeed\" TEXT NOT NULL ,\"ArrTotalSpeed\" TEXT NOT NULL ,\"startTime\" INTEGER NOT NULL ,\"sportType\" TEXT NOT NULL ,\"deviceType\" TEXT NOT NULL ,\"heartRate\" TEXT NOT NULL ,\"pauseNumber\" TEXT NOT NULL ,\"pauseTime\" TEXT NOT NULL ,\"arrSpeed\" TEXT NOT NULL ,\"arrCadence\" TEXT NOT NULL ,\"arrAltitude\" TEXT NOT NULL ,\"arrHeartRate\" TEXT NOT NULL ,\"minStepWidth\" TEXT NOT NULL ,\"maxStepWidth\" TEXT NOT NULL ,\"avgStepWidth\" TEXT NOT NULL ,\"step\" TEXT NOT NULL ,\"minHeart\" TEXT NOT NULL ,\"avgHeart\" TEXT NOT NULL ,\"maxHeart\" TEXT NOT NULL ,\"minPace\" TEXT,\"avgPace\" TEXT,\"maxPace\" TEXT,\"arrHeartTimestamp\" TEXT,\"arrHeartDiffTime\" TEXT,\"minHeartTimeSec\" TEXT,\"maxHeartTimeSec\" TEXT,\"deleted\" INTEGER NOT NULL ,\"minCadence\" INTEGER,\"avgCadence\" INTEGER,\"maxCadence\" INTEGER,\"arrLatLngTime\" TEXT);");
			// The literal NULL fills the one new trailing column, so the old columns must keep the
			// V55 order for the positional copy to line up.
			db.execSQL("INSERT INTO GpsPointDetail SELECT *,NULL FROM _GpsPointDetail;");
			db.execSQL("DROP TABLE _GpsPointDetail;");
		}
	}

	/**
	 * Recreates WATCHINFO empty with bpCalibration, supportWechatQRcode and autoPairPhoneBT added.
	 */
	private static class MigrationV58 implements Migration {
		@Override
		public Integer getVersion() {
			return 58;
		}

		@Override
		public void runMigration(Database db) {
			db.execSQL("DROP TABLE IF EXISTS 'WATCHINFO';");
			db.execSQL("CREATE TABLE \"WATCHINFO\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"qrcodenotice\" TEXT NOT NULL ,\"wechatSport\" TEXT NOT NULL ,\"autoheart\" TEXT NOT NULL ,\"appnotice\" TEXT NOT NULL ,\"callnotice\" TEXT NOT NULL ,\"platform\" TEXT NOT NULL ,\"smartphoto\" TEXT NOT NULL ,\"number\" TEXT NOT NULL UNIQUE ,\"weathernotice\" TEXT NOT NULL ,\"remindMode\" TEXT NOT NULL ,\"model\" TEXT NOT NULL ,\"oxygen\" TEXT NOT NULL ,\"smartalarm\" TEXT NOT NULL ,\"smsnotice\" TEXT NOT NULL ,\"sports\" TEXT NOT NULL ,\"meteorology\" TEXT NOT NULL ,\"firware\" TEXT NOT NULL ,\"longsit\" TEXT NOT NULL ,\"blood\" TEXT NOT NULL ,\"heart\" TEXT NOT NULL ,\"watchnotice\" TEXT NOT NULL ,\"drinknotice\" TEXT NOT NULL ,\"nodisturb\" TEXT NOT NULL ,\"raisingbright\" TEXT NOT NULL ,\"btcall\" TEXT NOT NULL ,\"board\" TEXT NOT NULL ,\"updateTimes\" TEXT NOT NULL ,\"createTimes\" TEXT NOT NULL ,\"unitSetup\" TEXT NOT NULL ,\"pointerCalibration\" TEXT,\"sleeps\" TEXT,\"sos\" TEXT,\"assistInput\" TEXT,\"invoiceTitle\" TEXT,\"receiptCode\" TEXT,\"bluetoothMusic\" TEXT,\"ecg\" TEXT,\"bodyTemperature\" TEXT,\"bpCorrection\" TEXT,\"bluetoothHID\" TEXT,\"dialPush\" TEXT,\"eSIM\" TEXT,\"gpsInterconnection\" TEXT,\"appAdaptation\" TEXT,\"bindingAuthorization\" TEXT,\"stress\" TEXT,\"syncFrequentlyUsedContacts\" TEXT,\"limitConnection\" TEXT,\"menstrualCycle\" TEXT,\"bloodPressureHistory\" TEXT,\"bloodOxygenHistory\" TEXT,\"menstrualRemind\" TEXT,\"showSmartPhoto\" TEXT,\"initHrMonDisabled\" TEXT,\"supportContRtHrMon\" TEXT,\"assistedPositioning\" TEXT,\"bpCalibration\" TEXT,\"supportWechatQRcode\" TEXT,\"autoPairPhoneBT\" TEXT);");
		}
	}

	/**
	 * Creates MOTION_DATA_ENTITY if it is absent, and recreates WATCHINFO empty with
	 * supportAlarmLabel and sportsAssistance added.
	 */
	private static class MigrationV59 implements Migration {
		@Override
		public Integer getVersion() {
			return 59;
		}

		@Override
		public void runMigration(Database db) {
			// STEP, DISTANCE, CALORIE and duration are NOT NULL, while the array columns and
			// SPORT_START_TIME may be NULL.
			db.execSQL("CREATE TABLE " + "IF NOT EXISTS "
					+ "\"MOTION_DATA_ENTITY\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ,\"mac\" TEXT,\"mid\" TEXT,\"arrLat\" TEXT,\"arrLng\" TEXT,\"arrAltitude\" TEXT,\"arrPace\" TEXT,\"arrHeart\" TEXT,\"arrStride\" TEXT,\"SPORT_START_TIME\" INTEGER,\"STEP\" INTEGER NOT NULL ,\"DISTANCE\" REAL NOT NULL ,\"CALORIE\" REAL NOT NULL ,\"duration\" INTEGER NOT NULL ,\"sportType\" TEXT,\"deviceType\" TEXT);");
			db.execSQL("DROP TABLE IF EXISTS 'WATCHINFO';");
			// Because of the drop just above, IF NOT EXISTS never finds an existing WATCHINFO
			// here, so this new layout is always the one created.
			db.execSQL("CREATE TABLE " + "IF NOT EXISTS "
					+ "\"WATCHINFO\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"qrcodenotice\" TEXT NOT NULL ,\"wechatSport\" TEXT NOT NULL ,\"autoheart\" TEXT NOT NULL ,\"appnotice\" TEXT NOT NULL ,\"callnotice\" TEXT NOT NULL ,\"platform\" TEXT NOT NULL ,\"smartphoto\" TEXT NOT NULL ,\"number\" TEXT NOT NULL UNIQUE ,\"weathernotice\" TEXT NOT NULL ,\"remindMode\" TEXT NOT NULL ,\"model\" TEXT NOT NULL ,\"oxygen\" TEXT NOT NULL ,\"smartalarm\" TEXT NOT NULL ,\"smsnotice\" TEXT NOT NULL ,\"sports\" TEXT NOT NULL ,\"meteorology\" TEXT NOT NULL ,\"firware\" TEXT NOT NULL ,\"longsit\" TEXT NOT NULL ,\"blood\" TEXT NOT NULL ,\"heart\" TEXT NOT NULL ,\"watchnotice\" TEXT NOT NULL ,\"drinknotice\" TEXT NOT NULL ,\"nodisturb\" TEXT NOT NULL ,\"raisingbright\" TEXT NOT NULL ,\"btcall\" TEXT NOT NULL ,\"board\" TEXT NOT NULL ,\"updateTimes\" TEXT NOT NULL ,\"createTimes\" TEXT NOT NULL ,\"unitSetup\" TEXT NOT NULL ,\"pointerCalibration\" TEXT,\"sleeps\" TEXT,\"sos\" TEXT,\"assistInput\" TEXT,\"invoiceTitle\" TEXT,\"receiptCode\" TEXT,\"bluetoothMusic\" TEXT,\"ecg\" TEXT,\"bodyTemperature\" TEXT,\"bpCorrection\" TEXT,\"bluetoothHID\" TEXT,\"dialPush\" TEXT,\"eSIM\" TEXT,\"gpsInterconnection\" TEXT,\"appAdaptation\" TEXT,\"bindingAuthorization\" TEXT,\"stress\" TEXT,\"syncFrequentlyUsedContacts\" TEXT,\"limitConnection\" TEXT,\"menstrualCycle\" TEXT,\"bloodPressureHistory\" TEXT,\"bloodOxygenHistory\" TEXT,\"menstrualRemind\" TEXT,\"showSmartPhoto\" TEXT,\"initHrMonDisabled\" TEXT,\"supportContRtHrMon\" TEXT,\"assistedPositioning\" TEXT,\"bpCalibration\" TEXT,\"supportWechatQRcode\" TEXT,\"autoPairPhoneBT\" TEXT,\"supportAlarmLabel\" TEXT,\"sportsAssistance\" TEXT);");
		}
	}
}
