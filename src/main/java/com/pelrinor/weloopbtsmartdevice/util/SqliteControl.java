/*
 * Gives one shared SQLiteOpenHelper for trajectory.db at schema version 1. getInstence builds it
 * on the first call and returns that same object afterwards. It is built from the application
 * context, so it keeps no reference to the activity or service that first asked.
 */
package com.pelrinor.weloopbtsmartdevice.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the trajectory database that DBTool reads and writes, one helper per process. The tables
 * are the callers' own: DBTool takes each table name from its caller.
 */
public class SqliteControl extends SQLiteOpenHelper {

    private static final String DB_NAME = "trajectory.db";
    private static final int DB_VERSION = 1;

    private static SqliteControl instance;

    private SqliteControl(Context context) {
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    /**
     * Synchronized, so two threads making the first call at once still end up with a single
     * helper.
     */
    public static synchronized SqliteControl getInstence(Context context) {
        if (instance == null) {
            instance = new SqliteControl(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
