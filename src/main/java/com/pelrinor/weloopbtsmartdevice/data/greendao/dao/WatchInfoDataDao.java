/*
 * Maps WatchInfoData objects to rows of the SQLite table WATCHINFO and back, through greenDAO's
 * AbstractDao, which calls the overrides here during insert, update, load and refresh. Each of the
 * 62 fields has a fixed position: Properties gives it an index from 0 to 61, and createTable
 * declares the column at that position. Both bindValues overloads bind it at index plus one,
 * because statement parameters count from 1, and both readEntity overloads read it at cursor
 * offset plus the index. Columns 0 to 29 are required and the rest may be NULL, so the binders and
 * readers treat the two ranges differently; these positional lists share no state but must change
 * together, or every later value shifts into the wrong field.
 */
package com.pelrinor.weloopbtsmartdevice.data.greendao.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.pelrinor.weloopbtsmartdevice.data.WatchInfoData;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "WATCHINFO".
 */
public class WatchInfoDataDao extends AbstractDao<WatchInfoData, Long> {

    /**
     * Name of the table this DAO serves; the SQL strings in createTable and dropTable spell the
     * quoted name out literally rather than using this constant, so a rename has to touch all
     * three places.
     */
    public static final String TABLENAME = "WATCHINFO";

    /**
     * Properties of entity WatchInfoData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property records its ordinal, Java type, entity field name, whether it is the
         * primary key, and the column name. Id is the only key and maps to the "_id" column, so
         * queries built from it refer to "_id", not "id". The ordinal equals the column's position
         * in createTable and the cursor offset used by readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Qrcodenotice = new Property(1, String.class, "qrcodenotice", false, "qrcodenotice");
        public final static Property WechatSport = new Property(2, String.class, "wechatSport", false, "wechatSport");
        public final static Property Autoheart = new Property(3, String.class, "autoheart", false, "autoheart");
        public final static Property Appnotice = new Property(4, String.class, "appnotice", false, "appnotice");
        public final static Property Callnotice = new Property(5, String.class, "callnotice", false, "callnotice");
        public final static Property Platform = new Property(6, String.class, "platform", false, "platform");
        public final static Property Smartphoto = new Property(7, String.class, "smartphoto", false, "smartphoto");
        /**
         * Number is the only column besides _id with a uniqueness rule: createTable declares it
         * TEXT NOT NULL UNIQUE, so at most one row may hold a given number string, and a plain
         * insert of a duplicate fails with a constraint error.
         */
        public final static Property Number = new Property(8, String.class, "number", false, "number");
        public final static Property Weathernotice = new Property(9, String.class, "weathernotice", false, "weathernotice");
        public final static Property RemindMode = new Property(10, String.class, "remindMode", false, "remindMode");
        public final static Property Model = new Property(11, String.class, "model", false, "model");
        public final static Property Oxygen = new Property(12, String.class, "oxygen", false, "oxygen");
        public final static Property Smartalarm = new Property(13, String.class, "smartalarm", false, "smartalarm");
        public final static Property Smsnotice = new Property(14, String.class, "smsnotice", false, "smsnotice");
        public final static Property Sports = new Property(15, String.class, "sports", false, "sports");
        public final static Property Meteorology = new Property(16, String.class, "meteorology", false, "meteorology");
        public final static Property Firware = new Property(17, String.class, "firware", false, "firware");
        public final static Property Longsit = new Property(18, String.class, "longsit", false, "longsit");
        public final static Property Blood = new Property(19, String.class, "blood", false, "blood");
        public final static Property Heart = new Property(20, String.class, "heart", false, "heart");
        public final static Property Watchnotice = new Property(21, String.class, "watchnotice", false, "watchnotice");
        public final static Property Drinknotice = new Property(22, String.class, "drinknotice", false, "drinknotice");
        public final static Property Nodisturb = new Property(23, String.class, "nodisturb", false, "nodisturb");
        public final static Property Raisingbright = new Property(24, String.class, "raisingbright", false, "raisingbright");
        public final static Property Btcall = new Property(25, String.class, "btcall", false, "btcall");
        public final static Property Board = new Property(26, String.class, "board", false, "board");
        /**
         * UpdateTimes and CreateTimes are stored as TEXT like every other non-key column, so any
         * ordering on them in a query compares strings, not numbers.
         */
        public final static Property UpdateTimes = new Property(27, String.class, "updateTimes", false, "updateTimes");
        public final static Property CreateTimes = new Property(28, String.class, "createTimes", false, "createTimes");
        /**
         * UnitSetup at ordinal 29 is the last required column; from ordinal 30 on, every column is
         * nullable, and every binder and reader checks for null before touching it.
         */
        public final static Property UnitSetup = new Property(29, String.class, "unitSetup", false, "unitSetup");
        /**
         * PointerCalibration is the first nullable column; Property itself carries no nullability,
         * so that distinction lives only in createTable, bindValues and readEntity.
         */
        public final static Property PointerCalibration = new Property(30, String.class, "pointerCalibration", false, "pointerCalibration");
        public final static Property Sleeps = new Property(31, String.class, "sleeps", false, "sleeps");
        public final static Property Sos = new Property(32, String.class, "sos", false, "sos");
        public final static Property AssistInput = new Property(33, String.class, "assistInput", false, "assistInput");
        public final static Property InvoiceTitle = new Property(34, String.class, "invoiceTitle", false, "invoiceTitle");
        public final static Property ReceiptCode = new Property(35, String.class, "receiptCode", false, "receiptCode");
        public final static Property BluetoothMusic = new Property(36, String.class, "bluetoothMusic", false, "bluetoothMusic");
        public final static Property Ecg = new Property(37, String.class, "ecg", false, "ecg");
        public final static Property BodyTemperature = new Property(38, String.class, "bodyTemperature", false, "bodyTemperature");
        public final static Property BpCorrection = new Property(39, String.class, "bpCorrection", false, "bpCorrection");
        public final static Property BluetoothHID = new Property(40, String.class, "bluetoothHID", false, "bluetoothHID");
        public final static Property DialPush = new Property(41, String.class, "dialPush", false, "dialPush");
        /**
         * The Java constant is ESIM while both the entity field name and the column are "eSIM";
         * raw SQL must use the column name exactly as written.
         */
        public final static Property ESIM = new Property(42, String.class, "eSIM", false, "eSIM");
        public final static Property GpsInterconnection = new Property(43, String.class, "gpsInterconnection", false, "gpsInterconnection");
        public final static Property AppAdaptation = new Property(44, String.class, "appAdaptation", false, "appAdaptation");
        public final static Property BindingAuthorization = new Property(45, String.class, "bindingAuthorization", false, "bindingAuthorization");
        public final static Property Stress = new Property(46, String.class, "stress", false, "stress");
        public final static Property SyncFrequentlyUsedContacts = new Property(47, String.class, "syncFrequentlyUsedContacts", false, "syncFrequentlyUsedContacts");
        public final static Property LimitConnection = new Property(48, String.class, "limitConnection", false, "limitConnection");
        public final static Property MenstrualCycle = new Property(49, String.class, "menstrualCycle", false, "menstrualCycle");
        public final static Property BloodPressureHistory = new Property(50, String.class, "bloodPressureHistory", false, "bloodPressureHistory");
        public final static Property BloodOxygenHistory = new Property(51, String.class, "bloodOxygenHistory", false, "bloodOxygenHistory");
        public final static Property MenstrualRemind = new Property(52, String.class, "menstrualRemind", false, "menstrualRemind");
        public final static Property ShowSmartPhoto = new Property(53, String.class, "showSmartPhoto", false, "showSmartPhoto");
        public final static Property InitHrMonDisabled = new Property(54, String.class, "initHrMonDisabled", false, "initHrMonDisabled");
        public final static Property SupportContRtHrMon = new Property(55, String.class, "supportContRtHrMon", false, "supportContRtHrMon");
        public final static Property AssistedPositioning = new Property(56, String.class, "assistedPositioning", false, "assistedPositioning");
        public final static Property BpCalibration = new Property(57, String.class, "bpCalibration", false, "bpCalibration");
        public final static Property SupportWechatQRcode = new Property(58, String.class, "supportWechatQRcode", false, "supportWechatQRcode");
        /**
         * Here the field name and the column name differ: the entity field is autoPairHfpBt but
         * the column is "autoPairPhoneBT", matching createTable. Raw SQL must use the column name,
         * while conditions built from this Property resolve it by themselves.
         */
        public final static Property AutoPairHfpBt = new Property(59, String.class, "autoPairHfpBt", false, "autoPairPhoneBT");
        public final static Property SupportAlarmLabel = new Property(60, String.class, "supportAlarmLabel", false, "supportAlarmLabel");

        /**
         * SportsAssistance at ordinal 61 is the highest index. A new column would take ordinal 62,
         * bind index 63 and cursor offset 62, and would need matching edits in createTable, both
         * bindValues, both readEntity methods and the WatchInfoData constructor.
         */
        public final static Property SportsAssistance = new Property(61, String.class, "sportsAssistance", false, "sportsAssistance");
    };


    /**
     * Constructor for use without a session; the config carries the database and the table
     * metadata that AbstractDao works from.
     */
    public WatchInfoDataDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Variant that also ties the DAO to a DaoSession; the session is passed straight to
     * AbstractDao along with the config.
     */
    public WatchInfoDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement becomes CREATE TABLE IF NOT EXISTS "WATCHINFO"
        // (...), so running it on a database that already has the table does nothing. With false,
        // it becomes CREATE TABLE "WATCHINFO" (...), which SQLite rejects with an error if the
        // table exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order in this statement is the order that bindValues and readEntity rely on, and
        // the trailing numbers give each column's ordinal. AUTOINCREMENT on _id keeps SQLite from
        // reusing ids of deleted rows, and inserting with _id NULL lets SQLite choose the id.
        db.execSQL("CREATE TABLE " + constraint + "\"WATCHINFO\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"qrcodenotice\" TEXT NOT NULL ," + // 1: qrcodenotice
                "\"wechatSport\" TEXT NOT NULL ," + // 2: wechatSport
                "\"autoheart\" TEXT NOT NULL ," + // 3: autoheart
                "\"appnotice\" TEXT NOT NULL ," + // 4: appnotice
                "\"callnotice\" TEXT NOT NULL ," + // 5: callnotice
                "\"platform\" TEXT NOT NULL ," + // 6: platform
                "\"smartphoto\" TEXT NOT NULL ," + // 7: smartphoto
                "\"number\" TEXT NOT NULL UNIQUE ," + // 8: number
                "\"weathernotice\" TEXT NOT NULL ," + // 9: weathernotice
                "\"remindMode\" TEXT NOT NULL ," + // 10: remindMode
                "\"model\" TEXT NOT NULL ," + // 11: model
                "\"oxygen\" TEXT NOT NULL ," + // 12: oxygen
                "\"smartalarm\" TEXT NOT NULL ," + // 13: smartalarm
                "\"smsnotice\" TEXT NOT NULL ," + // 14: smsnotice
                "\"sports\" TEXT NOT NULL ," + // 15: sports
                "\"meteorology\" TEXT NOT NULL ," + // 16: meteorology
                "\"firware\" TEXT NOT NULL ," + // 17: firware
                "\"longsit\" TEXT NOT NULL ," + // 18: longsit
                "\"blood\" TEXT NOT NULL ," + // 19: blood
                "\"heart\" TEXT NOT NULL ," + // 20: heart
                "\"watchnotice\" TEXT NOT NULL ," + // 21: watchnotice
                "\"drinknotice\" TEXT NOT NULL ," + // 22: drinknotice
                "\"nodisturb\" TEXT NOT NULL ," + // 23: nodisturb
                "\"raisingbright\" TEXT NOT NULL ," + // 24: raisingbright
                "\"btcall\" TEXT NOT NULL ," + // 25: btcall
                "\"board\" TEXT NOT NULL ," + // 26: board
                "\"updateTimes\" TEXT NOT NULL ," + // 27: updateTimes
                "\"createTimes\" TEXT NOT NULL ," + // 28: createTimes
                "\"unitSetup\" TEXT NOT NULL ," + // 29: unitSetup
                "\"pointerCalibration\" TEXT," + // 30: pointerCalibration
                "\"sleeps\" TEXT," + // 31: sleeps
                "\"sos\" TEXT," + // 32: sos
                "\"assistInput\" TEXT," + // 33: assistInput
                "\"invoiceTitle\" TEXT," + // 34: invoiceTitle
                "\"receiptCode\" TEXT," + // 35: receiptCode
                "\"bluetoothMusic\" TEXT," + // 36: bluetoothMusic
                "\"ecg\" TEXT," + // 37: ecg
                "\"bodyTemperature\" TEXT," + // 38: bodyTemperature
                "\"bpCorrection\" TEXT," + // 39: bpCorrection
                "\"bluetoothHID\" TEXT," + // 40: bluetoothHID
                "\"dialPush\" TEXT," + // 41: dialPush
                "\"eSIM\" TEXT," + // 42: ESIM
                "\"gpsInterconnection\" TEXT," + // 43: gpsInterconnection
                "\"appAdaptation\" TEXT," + // 44: appAdaptation
                "\"bindingAuthorization\" TEXT," + // 45: bindingAuthorization
                "\"stress\" TEXT," + // 46: stress
                "\"syncFrequentlyUsedContacts\" TEXT," + // 47: syncFrequentlyUsedContacts
                "\"limitConnection\" TEXT," + // 48: limitConnection
                "\"menstrualCycle\" TEXT," + // 49: menstrualCycle
                "\"bloodPressureHistory\" TEXT," + // 50: bloodPressureHistory
                "\"bloodOxygenHistory\" TEXT," + // 51: bloodOxygenHistory
                "\"menstrualRemind\" TEXT," + // 52: menstrualRemind
                "\"showSmartPhoto\" TEXT," + // 53: showSmartPhoto
                "\"initHrMonDisabled\" TEXT," + // 54: initHrMonDisabled
                "\"supportContRtHrMon\" TEXT," + // 55: supportContRtHrMon
                "\"assistedPositioning\" TEXT," + // 56: assistedPositioning
                "\"bpCalibration\" TEXT," + // 57: bpCalibration
                "\"supportWechatQRcode\" TEXT," + // 58: supportWechatQRcode
                "\"autoPairPhoneBT\" TEXT," + // 59: autoPairHfpBt
                "\"supportAlarmLabel\" TEXT," + // 60: supportAlarmLabel
                "\"sportsAssistance\" TEXT);"); // 61: sportsAssistance


    }
    
    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there makes SQLite raise an error;
        // with true, a missing table is ignored. A successful drop removes every stored row along
        // with the schema.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"WATCHINFO\"";
        db.execSQL(sql);
    }
    
    /**
     * Fills an insert or update statement through greenDAO's DatabaseStatement wrapper. Parameter
     * n+1 receives the value of property n, so qrcodenotice (ordinal 1) goes to parameter 2 and
     * unitSetup (ordinal 29) to parameter 30.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, WatchInfoData entity) {
        // Old bindings are cleared first because the same statement can be used for one entity
        // after another. Without this, a nullable field that is null now but was set for the
        // previous entity would keep that earlier value instead of being written as NULL.
        stmt.clearBindings();
 
        // An entity not yet stored has a null id. Leaving parameter 1 unbound writes NULL into
        // _id, SQLite then assigns the next rowid, and updateKeyAfterInsert copies that rowid back
        // into the entity.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Columns 1 to 29 are NOT NULL, so these values are bound without a check. Each of these
        // getters must return a non-null string; an entity with any of them null cannot be saved.
        stmt.bindString(2, entity.getQrcodenotice());
        stmt.bindString(3, entity.getWechatSport());
        stmt.bindString(4, entity.getAutoheart());
        stmt.bindString(5, entity.getAppnotice());
        stmt.bindString(6, entity.getCallnotice());
        stmt.bindString(7, entity.getPlatform());
        stmt.bindString(8, entity.getSmartphoto());
        // number is bound at parameter 9 and must also differ from every other row's number, as
        // the UNIQUE constraint in createTable requires.
        stmt.bindString(9, entity.getNumber());
        stmt.bindString(10, entity.getWeathernotice());
        stmt.bindString(11, entity.getRemindMode());
        stmt.bindString(12, entity.getModel());
        stmt.bindString(13, entity.getOxygen());
        stmt.bindString(14, entity.getSmartalarm());
        stmt.bindString(15, entity.getSmsnotice());
        stmt.bindString(16, entity.getSports());
        stmt.bindString(17, entity.getMeteorology());
        stmt.bindString(18, entity.getFirware());
        stmt.bindString(19, entity.getLongsit());
        stmt.bindString(20, entity.getBlood());
        stmt.bindString(21, entity.getHeart());
        stmt.bindString(22, entity.getWatchnotice());
        stmt.bindString(23, entity.getDrinknotice());
        stmt.bindString(24, entity.getNodisturb());
        stmt.bindString(25, entity.getRaisingbright());
        stmt.bindString(26, entity.getBtcall());
        stmt.bindString(27, entity.getBoard());
        stmt.bindString(28, entity.getUpdateTimes());
        stmt.bindString(29, entity.getCreateTimes());
        stmt.bindString(30, entity.getUnitSetup());
 
        // From pointerCalibration on, each optional value is bound only when non-null; a null
        // leaves the parameter unbound, which after clearBindings stores NULL. For example,
        // getSleeps() returning null skips parameter 32, so the sleeps column is NULL in the row.
        String pointerCalibration = entity.getPointerCalibration();
        if (pointerCalibration != null) {
            stmt.bindString(31, pointerCalibration);
        }
 
        String sleeps = entity.getSleeps();
        if (sleeps != null) {
            stmt.bindString(32, sleeps);
        }
 
        String sos = entity.getSos();
        if (sos != null) {
            stmt.bindString(33, sos);
        }
 
        String assistInput = entity.getAssistInput();
        if (assistInput != null) {
            stmt.bindString(34, assistInput);
        }
 
        String invoiceTitle = entity.getInvoiceTitle();
        if (invoiceTitle != null) {
            stmt.bindString(35, invoiceTitle);
        }
 
        String receiptCode = entity.getReceiptCode();
        if (receiptCode != null) {
            stmt.bindString(36, receiptCode);
        }
 
        String bluetoothMusic = entity.getBluetoothMusic();
        if (bluetoothMusic != null) {
            stmt.bindString(37, bluetoothMusic);
        }

        String ecg = entity.getEcg();
        if (ecg != null) {
            stmt.bindString(38, ecg);
        }

        String bodyTemperature = entity.getBodyTemperature();
        if (bodyTemperature != null) {
            stmt.bindString(39, bodyTemperature);
        }

        String bpCorrection = entity.getBpCorrection();
        if (bpCorrection != null) {
            stmt.bindString(40, bpCorrection);
        }

        String bluetoothHID = entity.getBluetoothHID();
        if (bluetoothHID != null) {
            stmt.bindString(41, bluetoothHID);
        }

        String dialPush = entity.getDialPush();
        if (dialPush != null) {
            stmt.bindString(42, dialPush);
        }

        // The local variable is named ESIM to match the getter; its value is bound at parameter
        // 43, one past its ordinal 42.
        String ESIM = entity.getESIM();
        if (ESIM != null) {
            stmt.bindString(43, ESIM);
        }

        String gpsInterconnection = entity.getGpsInterconnection();
        if (gpsInterconnection != null) {
            stmt.bindString(44, gpsInterconnection);
        }

        String appAdaptation = entity.getAppAdaptation();
        if (appAdaptation != null) {
            stmt.bindString(45, appAdaptation);
        }

        String bindingAuthorization = entity.getBindingAuthorization();
        if (bindingAuthorization != null) {
            stmt.bindString(46, bindingAuthorization);
        }

        String stress = entity.getStress();
        if (stress != null) {
            stmt.bindString(47, stress);
        }

        String syncFrequentlyUsedContacts = entity.getSyncFrequentlyUsedContacts();
        if (syncFrequentlyUsedContacts != null) {
            stmt.bindString(48, syncFrequentlyUsedContacts);
        }

        String limitConnection = entity.getLimitConnection();
        if (limitConnection != null) {
            stmt.bindString(49, limitConnection);
        }

        String menstrualCycle = entity.getMenstrualCycle();
        if (menstrualCycle != null) {
            stmt.bindString(50, menstrualCycle);
        }

        String bloodPressureHistory = entity.getBloodPressureHistory();
        if (bloodPressureHistory != null) {
            stmt.bindString(51, bloodPressureHistory);
        }

        String bloodOxygenHistory = entity.getBloodOxygenHistory();
        if (bloodOxygenHistory != null) {
            stmt.bindString(52, bloodOxygenHistory);
        }

        String menstrualRemind = entity.getMenstrualRemind();
        if (menstrualRemind != null) {
            stmt.bindString(53, menstrualRemind);
        }

        String showSmartPhoto = entity.getShowSmartPhoto();
        if (showSmartPhoto != null) {
            stmt.bindString(54, showSmartPhoto);
        }
        String initHrMonDisabled = entity.getInitHrMonDisabled();
        if (initHrMonDisabled != null) {
            stmt.bindString(55, initHrMonDisabled);
        }
        String supportContRtHrMon = entity.getSupportContRtHrMon();
        if (supportContRtHrMon != null) {
            stmt.bindString(56, supportContRtHrMon);
        }
        String assistedPositioning = entity.getAssistedPositioning();
        if (assistedPositioning != null) {
            stmt.bindString(57, assistedPositioning);
        }
        String bpCalibration = entity.getBpCalibration();
        if (bpCalibration != null) {
            stmt.bindString(58, bpCalibration);
        }
        String supportWechatQRcode = entity.getSupportWechatQRcode();
        if (supportWechatQRcode != null) {
            stmt.bindString(59, supportWechatQRcode);
        }
        // autoPairHfpBt binds at parameter 60, the position createTable gives to the column
        // "autoPairPhoneBT"; the position, not the name, links the two.
        String autoPairHfpBt = entity.getAutoPairHfpBt();
        if (autoPairHfpBt != null) {
            stmt.bindString(60, autoPairHfpBt);
        }
        String supportAlarmLabel = entity.getSupportAlarmLabel();
        if (supportAlarmLabel != null) {
            stmt.bindString(61, supportAlarmLabel);
        }

        // sportsAssistance takes parameter 62, the last one, so the highest parameter index equals
        // the 62 columns (ordinals 0 to 61) declared in createTable.
        String sportsAssistance = entity.getSportsAssistance();
        if (sportsAssistance != null) {
            stmt.bindString(62, sportsAssistance);
        }
    }

    /**
     * Same binding as the DatabaseStatement overload above, but on Android's SQLiteStatement
     * directly. Both overloads must bind identical indices for identical fields, since either one
     * may be used depending on the statement type the caller holds.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, WatchInfoData entity) {
        // Leftover parameters are cleared for the same reason as in the other overload, so that
        // skipped optional values become NULL.
        stmt.clearBindings();
 
        // A null id is left unbound so that the insert lets SQLite pick the key.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // SQLiteStatement.bindString throws IllegalArgumentException when given null. A null in
        // any of these 29 required fields therefore fails here, before SQLite's NOT NULL check is
        // reached.
        stmt.bindString(2, entity.getQrcodenotice());
        stmt.bindString(3, entity.getWechatSport());
        stmt.bindString(4, entity.getAutoheart());
        stmt.bindString(5, entity.getAppnotice());
        stmt.bindString(6, entity.getCallnotice());
        stmt.bindString(7, entity.getPlatform());
        stmt.bindString(8, entity.getSmartphoto());
        // Parameter 9 again carries the unique number column.
        stmt.bindString(9, entity.getNumber());
        stmt.bindString(10, entity.getWeathernotice());
        stmt.bindString(11, entity.getRemindMode());
        stmt.bindString(12, entity.getModel());
        stmt.bindString(13, entity.getOxygen());
        stmt.bindString(14, entity.getSmartalarm());
        stmt.bindString(15, entity.getSmsnotice());
        stmt.bindString(16, entity.getSports());
        stmt.bindString(17, entity.getMeteorology());
        stmt.bindString(18, entity.getFirware());
        stmt.bindString(19, entity.getLongsit());
        stmt.bindString(20, entity.getBlood());
        stmt.bindString(21, entity.getHeart());
        stmt.bindString(22, entity.getWatchnotice());
        stmt.bindString(23, entity.getDrinknotice());
        stmt.bindString(24, entity.getNodisturb());
        stmt.bindString(25, entity.getRaisingbright());
        stmt.bindString(26, entity.getBtcall());
        stmt.bindString(27, entity.getBoard());
        stmt.bindString(28, entity.getUpdateTimes());
        stmt.bindString(29, entity.getCreateTimes());
        stmt.bindString(30, entity.getUnitSetup());
 
        // Optional columns follow the same rule of skipping nulls. For example, a non-null
        // bpCorrection is bound at 40, while a null one leaves parameter 40 as NULL.
        String pointerCalibration = entity.getPointerCalibration();
        if (pointerCalibration != null) {
            stmt.bindString(31, pointerCalibration);
        }
 
        String sleeps = entity.getSleeps();
        if (sleeps != null) {
            stmt.bindString(32, sleeps);
        }
 
        String sos = entity.getSos();
        if (sos != null) {
            stmt.bindString(33, sos);
        }
 
        String assistInput = entity.getAssistInput();
        if (assistInput != null) {
            stmt.bindString(34, assistInput);
        }
 
        String invoiceTitle = entity.getInvoiceTitle();
        if (invoiceTitle != null) {
            stmt.bindString(35, invoiceTitle);
        }
 
        String receiptCode = entity.getReceiptCode();
        if (receiptCode != null) {
            stmt.bindString(36, receiptCode);
        }
 
        String bluetoothMusic = entity.getBluetoothMusic();
        if (bluetoothMusic != null) {
            stmt.bindString(37, bluetoothMusic);
        }

        String ecg = entity.getEcg();
        if (ecg != null) {
            stmt.bindString(38, ecg);
        }

        String bodyTemperature = entity.getBodyTemperature();
        if (bodyTemperature != null) {
            stmt.bindString(39, bodyTemperature);
        }

        String bpCorrection = entity.getBpCorrection();
        if (bpCorrection != null) {
            stmt.bindString(40, bpCorrection);
        }

        String bluetoothHID = entity.getBluetoothHID();
        if (bluetoothHID != null) {
            stmt.bindString(41, bluetoothHID);
        }

        String dialPush = entity.getDialPush();
        if (dialPush != null) {
            stmt.bindString(42, dialPush);
        }

        String ESIM = entity.getESIM();
        if (ESIM != null) {
            stmt.bindString(43, ESIM);
        }

        String gpsInterconnection = entity.getGpsInterconnection();
        if (gpsInterconnection != null) {
            stmt.bindString(44, gpsInterconnection);
        }

        String appAdaptation = entity.getAppAdaptation();
        if (appAdaptation != null) {
            stmt.bindString(45, appAdaptation);
        }

        String bindingAuthorization = entity.getBindingAuthorization();
        if (bindingAuthorization != null) {
            stmt.bindString(46, bindingAuthorization);
        }

        String stress = entity.getStress();
        if (stress != null) {
            stmt.bindString(47, stress);
        }

        String syncFrequentlyUsedContacts = entity.getSyncFrequentlyUsedContacts();
        if (syncFrequentlyUsedContacts != null) {
            stmt.bindString(48, syncFrequentlyUsedContacts);
        }

        String limitConnection = entity.getLimitConnection();
        if (limitConnection != null) {
            stmt.bindString(49, limitConnection);
        }

        String menstrualCycle = entity.getMenstrualCycle();
        if (menstrualCycle != null) {
            stmt.bindString(50, menstrualCycle);
        }

        String bloodPressureHistory = entity.getBloodPressureHistory();
        if (bloodPressureHistory != null) {
            stmt.bindString(51, bloodPressureHistory);
        }

        String bloodOxygenHistory = entity.getBloodOxygenHistory();
        if (bloodOxygenHistory != null) {
            stmt.bindString(52, bloodOxygenHistory);
        }
        String menstrualRemind = entity.getMenstrualRemind();
        if (menstrualRemind != null) {
            stmt.bindString(53, menstrualRemind);
        }

        String showSmartPhoto = entity.getShowSmartPhoto();
        if (showSmartPhoto != null) {
            stmt.bindString(54, showSmartPhoto);
        }

        String initHrMonDisabled = entity.getInitHrMonDisabled();
        if (initHrMonDisabled != null) {
            stmt.bindString(55, initHrMonDisabled);
        }

        String supportContRtHrMon = entity.getSupportContRtHrMon();
        if (supportContRtHrMon != null) {
            stmt.bindString(56, supportContRtHrMon);
        }

        String assistedPositioning = entity.getAssistedPositioning();
        if (assistedPositioning != null) {
            stmt.bindString(57, assistedPositioning);
        }

        String bpCalibration = entity.getBpCalibration();
        if (bpCalibration != null) {
            stmt.bindString(58, bpCalibration);
        }

        String supportWechatQRcode = entity.getSupportWechatQRcode();
        if (supportWechatQRcode != null) {
            stmt.bindString(59, supportWechatQRcode);
        }

        // The column filled by this parameter is "autoPairPhoneBT", even though the field is named
        // autoPairHfpBt.
        String autoPairHfpBt = entity.getAutoPairHfpBt();
        if (autoPairHfpBt != null) {
            stmt.bindString(60, autoPairHfpBt);
        }

        String supportAlarmLabel = entity.getSupportAlarmLabel();
        if (supportAlarmLabel != null) {
            stmt.bindString(61, supportAlarmLabel);
        }

        // Parameter 62, the last, closes the column list; a column appended later must be bound at
        // 63 here and in the other overload.
        String sportsAssistance = entity.getSportsAssistance();
        if (sportsAssistance != null) {
            stmt.bindString(62, sportsAssistance);
        }
    }

    /**
     * Reads the primary key from the cursor column at offset, the first column of this entity's
     * block. The isNull check makes a NULL _id come back as null instead of being read as a
     * number.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    
 
    /**
     * Builds a new WatchInfoData from one cursor row. offset is the index of this entity's first
     * column: with offset 0 the number column is read at 8, and with offset 5 (five other columns
     * first) at 13.
     */
    @Override
    public WatchInfoData readEntity(Cursor cursor, int offset) {
        // Arguments are passed in ordinal order and must line up with the parameter order of the
        // WatchInfoData constructor. Required columns 1 to 29 are read directly, while columns 30
        // to 61 go through an isNull check so that a NULL column yields a null field.
        WatchInfoData entity = new WatchInfoData( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // qrcodenotice
            cursor.getString(offset + 2), // wechatSport
            cursor.getString(offset + 3), // autoheart
            cursor.getString(offset + 4), // appnotice
            cursor.getString(offset + 5), // callnotice
            cursor.getString(offset + 6), // platform
            cursor.getString(offset + 7), // smartphoto
            cursor.getString(offset + 8), // number
            cursor.getString(offset + 9), // weathernotice
            cursor.getString(offset + 10), // remindMode
            cursor.getString(offset + 11), // model
            cursor.getString(offset + 12), // oxygen
            cursor.getString(offset + 13), // smartalarm
            cursor.getString(offset + 14), // smsnotice
            cursor.getString(offset + 15), // sports
            cursor.getString(offset + 16), // meteorology
            cursor.getString(offset + 17), // firware
            cursor.getString(offset + 18), // longsit
            cursor.getString(offset + 19), // blood
            cursor.getString(offset + 20), // heart
            cursor.getString(offset + 21), // watchnotice
            cursor.getString(offset + 22), // drinknotice
            cursor.getString(offset + 23), // nodisturb
            cursor.getString(offset + 24), // raisingbright
            cursor.getString(offset + 25), // btcall
            cursor.getString(offset + 26), // board
            cursor.getString(offset + 27), // updateTimes
            cursor.getString(offset + 28), // createTimes
            cursor.getString(offset + 29), // unitSetup
            cursor.isNull(offset + 30) ? null : cursor.getString(offset + 30), // pointerCalibration
            cursor.isNull(offset + 31) ? null : cursor.getString(offset + 31), // sleeps
            cursor.isNull(offset + 32) ? null : cursor.getString(offset + 32), // sos
            cursor.isNull(offset + 33) ? null : cursor.getString(offset + 33), // assistInput
            cursor.isNull(offset + 34) ? null : cursor.getString(offset + 34), // invoiceTitle
            cursor.isNull(offset + 35) ? null : cursor.getString(offset + 35), // receiptCode
            cursor.isNull(offset + 36) ? null : cursor.getString(offset + 36), // bluetoothMusic
            cursor.isNull(offset + 37) ? null : cursor.getString(offset + 37), // ecg
            cursor.isNull(offset + 38) ? null : cursor.getString(offset + 38), // bodyTemperature
            cursor.isNull(offset + 39) ? null : cursor.getString(offset + 39), // bpCorrection
            cursor.isNull(offset + 40) ? null : cursor.getString(offset + 40), // bluetoothHID
            cursor.isNull(offset + 41) ? null : cursor.getString(offset + 41), // dialPush
            cursor.isNull(offset + 42) ? null : cursor.getString(offset + 42), // ESIM
            cursor.isNull(offset + 43) ? null : cursor.getString(offset + 43), // gpsInterconnection
            cursor.isNull(offset + 44) ? null : cursor.getString(offset + 44), // appAdaptation
            cursor.isNull(offset + 45) ? null : cursor.getString(offset + 45), // bindingAuthorization
            cursor.isNull(offset + 46) ? null : cursor.getString(offset + 46), // stress
            cursor.isNull(offset + 47) ? null : cursor.getString(offset + 47), // syncFrequentlyUsedContacts
            cursor.isNull(offset + 48) ? null : cursor.getString(offset + 48), // limitConnection
            cursor.isNull(offset + 49) ? null : cursor.getString(offset + 49), // menstrualCycle
            cursor.isNull(offset + 50) ? null : cursor.getString(offset + 50), // bloodPressureHistory
            cursor.isNull(offset + 51) ? null : cursor.getString(offset + 51), // bloodOxygenHistory
            cursor.isNull(offset + 52) ? null : cursor.getString(offset + 52), // menstrualRemind
            cursor.isNull(offset + 53) ? null : cursor.getString(offset + 53), // showSmartPhoto
            cursor.isNull(offset + 54) ? null : cursor.getString(offset + 54), // initHrMonDisabled
            cursor.isNull(offset + 55) ? null : cursor.getString(offset + 55), // supportContRtHrMon
            cursor.isNull(offset + 56) ? null : cursor.getString(offset + 56), // assistedPositioning
            cursor.isNull(offset + 57) ? null : cursor.getString(offset + 57), // bpCalibration
            cursor.isNull(offset + 58) ? null : cursor.getString(offset + 58), // supportWechatQRcode
            cursor.isNull(offset + 59) ? null : cursor.getString(offset + 59), // autoPairHfpBt
            cursor.isNull(offset + 60) ? null : cursor.getString(offset + 60), // supportAlarmLabel
            cursor.isNull(offset + 61) ? null : cursor.getString(offset + 61) // sportsAssistance
        );
        // Only the object is built and returned here; any caching or session attachment is left to
        // the caller.
        return entity;
    }
     
    /**
     * Overwrites every field of an existing entity from the cursor row, for refreshing an object
     * that is already loaded. The offsets and null checks match the readEntity that builds a new
     * entity.
     */
    @Override
    public void readEntity(Cursor cursor, WatchInfoData entity, int offset) {
        // The id is overwritten too, so after this call the object carries the row's key even if
        // it held a different one before.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        // Required columns are read without a null check, relying on the NOT NULL schema.
        entity.setQrcodenotice(cursor.getString(offset + 1));
        entity.setWechatSport(cursor.getString(offset + 2));
        entity.setAutoheart(cursor.getString(offset + 3));
        entity.setAppnotice(cursor.getString(offset + 4));
        entity.setCallnotice(cursor.getString(offset + 5));
        entity.setPlatform(cursor.getString(offset + 6));
        entity.setSmartphoto(cursor.getString(offset + 7));
        entity.setNumber(cursor.getString(offset + 8));
        entity.setWeathernotice(cursor.getString(offset + 9));
        entity.setRemindMode(cursor.getString(offset + 10));
        entity.setModel(cursor.getString(offset + 11));
        entity.setOxygen(cursor.getString(offset + 12));
        entity.setSmartalarm(cursor.getString(offset + 13));
        entity.setSmsnotice(cursor.getString(offset + 14));
        entity.setSports(cursor.getString(offset + 15));
        entity.setMeteorology(cursor.getString(offset + 16));
        entity.setFirware(cursor.getString(offset + 17));
        entity.setLongsit(cursor.getString(offset + 18));
        entity.setBlood(cursor.getString(offset + 19));
        entity.setHeart(cursor.getString(offset + 20));
        entity.setWatchnotice(cursor.getString(offset + 21));
        entity.setDrinknotice(cursor.getString(offset + 22));
        entity.setNodisturb(cursor.getString(offset + 23));
        entity.setRaisingbright(cursor.getString(offset + 24));
        entity.setBtcall(cursor.getString(offset + 25));
        entity.setBoard(cursor.getString(offset + 26));
        entity.setUpdateTimes(cursor.getString(offset + 27));
        entity.setCreateTimes(cursor.getString(offset + 28));
        entity.setUnitSetup(cursor.getString(offset + 29));
        // From here on, the optional columns are null-checked; a NULL column clears the field to
        // null instead of leaving the old value in place.
        entity.setPointerCalibration(cursor.isNull(offset + 30) ? null : cursor.getString(offset + 30));
        entity.setSleeps(cursor.isNull(offset + 31) ? null : cursor.getString(offset + 31));
        entity.setSos(cursor.isNull(offset + 32) ? null : cursor.getString(offset + 32));
        entity.setAssistInput(cursor.isNull(offset + 33) ? null : cursor.getString(offset + 33));
        entity.setInvoiceTitle(cursor.isNull(offset + 34) ? null : cursor.getString(offset + 34));
        entity.setReceiptCode(cursor.isNull(offset + 35) ? null : cursor.getString(offset + 35));
        entity.setBluetoothMusic(cursor.isNull(offset + 36) ? null : cursor.getString(offset + 36));
        entity.setEcg(cursor.isNull(offset + 37) ? null : cursor.getString(offset + 37));
        entity.setBodyTemperature(cursor.isNull(offset + 38) ? null : cursor.getString(offset + 38));
        entity.setBpCorrection(cursor.isNull(offset + 39) ? null : cursor.getString(offset + 39));
        entity.setBluetoothHID(cursor.isNull(offset + 40) ? null : cursor.getString(offset + 40));
        entity.setDialPush(cursor.isNull(offset + 41) ? null : cursor.getString(offset + 41));
        entity.setESIM(cursor.isNull(offset + 42) ? null : cursor.getString(offset + 42));
        entity.setGpsInterconnection(cursor.isNull(offset + 43) ? null : cursor.getString(offset + 43));
        entity.setAppAdaptation(cursor.isNull(offset + 44) ? null : cursor.getString(offset + 44));
        entity.setBindingAuthorization(cursor.isNull(offset + 45) ? null : cursor.getString(offset + 45));
        entity.setStress(cursor.isNull(offset + 46) ? null : cursor.getString(offset + 46));
        entity.setSyncFrequentlyUsedContacts(cursor.isNull(offset + 47) ? null : cursor.getString(offset + 47));
        entity.setLimitConnection(cursor.isNull(offset + 48) ? null : cursor.getString(offset + 48));
        entity.setMenstrualCycle(cursor.isNull(offset + 49) ? null : cursor.getString(offset + 49));
        entity.setBloodPressureHistory(cursor.isNull(offset + 50) ? null : cursor.getString(offset + 50));
        entity.setBloodOxygenHistory(cursor.isNull(offset + 51) ? null : cursor.getString(offset + 51));
        entity.setMenstrualRemind(cursor.isNull(offset + 52) ? null : cursor.getString(offset + 52));
        entity.setShowSmartPhoto(cursor.isNull(offset + 53) ? null : cursor.getString(offset + 53));
        entity.setInitHrMonDisabled(cursor.isNull(offset + 54) ? null : cursor.getString(offset + 54));
        entity.setSupportContRtHrMon(cursor.isNull(offset + 55) ? null : cursor.getString(offset + 55));
        entity.setAssistedPositioning(cursor.isNull(offset + 56) ? null : cursor.getString(offset + 56));
        entity.setBpCalibration(cursor.isNull(offset + 57) ? null : cursor.getString(offset + 57));
        entity.setSupportWechatQRcode(cursor.isNull(offset + 58) ? null : cursor.getString(offset + 58));
        // Offset 59 is the "autoPairPhoneBT" column.
        entity.setAutoPairHfpBt(cursor.isNull(offset + 59) ? null : cursor.getString(offset + 59));
        entity.setSupportAlarmLabel(cursor.isNull(offset + 60) ? null : cursor.getString(offset + 60));
        // Offset 61 is the last column; a new column would be read at offset + 62 here and in the
        // other readEntity.
        entity.setSportsAssistance(cursor.isNull(offset + 61) ? null : cursor.getString(offset + 61));
    }
    
    /**
     * Called after an insert with the rowid SQLite assigned; it stores that value in the entity
     * and returns it as the key. Example: inserting an entity with a null id when the largest id
     * ever used is 7 gives rowId 8, and the entity's id becomes 8.
     */
    @Override
    protected final Long updateKeyAfterInsert(WatchInfoData entity, long rowId) {
        // rowId is a primitive long boxed into the Long id. Because _id is INTEGER PRIMARY KEY,
        // the rowid and _id are the same value.
        entity.setId(rowId);
        return rowId;
    }
    
    /**
     * Returns the entity's id, or null when the entity itself is null, so callers can ask for the
     * key of a missing entity without checking first.
     */
    @Override
    public Long getKey(WatchInfoData entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Reports whether the entity already carries an id, which separates objects that were stored
     * or given an id from new ones. Unlike getKey, it dereferences the entity, so the entity must
     * not be null.
     */
    @Override
    public boolean hasKey(WatchInfoData entity) {
        return entity.getId() != null;
    }

    /**
     * Returning true lets AbstractDao run update operations on this entity type, with bindValues
     * filling the column values and the id selecting the row.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
