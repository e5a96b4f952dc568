/*
 * One shared instance passes each read and write straight to the database handle it is given.
 * Callers open and close that handle themselves, and must close the Cursor that rawQuery returns.
 */
package com.raldelio.geobookar.download;

import android.content.ContentValues;
import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Reads and writes of the download records.
 */
public class SQLiteUtils {
    private static final SQLiteUtils sInstance = new SQLiteUtils();

    public static SQLiteUtils getInstance() {
        return sInstance;
    }

    public Cursor rawQuery(SQLiteDatabase db, String sql, String[] args) {
        return db.rawQuery(sql, args);
    }

    public long insert(SQLiteDatabase db, String table, ContentValues values) {
        return db.insert(table, null, values);
    }

    public int update(SQLiteDatabase db, String table, ContentValues values, String where, String[] args) {
        // update returns the number of rows changed; insert returns the new row ID, or -1 on
        // failure.
        return db.update(table, values, where, args);
    }

    public int delete(SQLiteDatabase db, String table, String where, String[] args) {
        return db.delete(table, where, args);
    }
}
