/*
 * Stand-in for LiteOrm's ConflictAlgorithm (com.litesuits.orm, not served by any registry): what an
 * insert or update does when it meets a row with the same unique key.
 */
package com.litesuits.orm.db.model;

import android.database.sqlite.SQLiteDatabase;

public enum ConflictAlgorithm {
    /** The statement fails and the row already stored stays. */
    Abort(SQLiteDatabase.CONFLICT_ABORT),
    /** The row already stored is replaced. */
    Replace(SQLiteDatabase.CONFLICT_REPLACE);

    private final int algorithm;

    ConflictAlgorithm(int algorithm) {
        this.algorithm = algorithm;
    }

    /** The matching SQLiteDatabase.CONFLICT_* value. */
    public int getAlgorithm() {
        return algorithm;
    }
}
