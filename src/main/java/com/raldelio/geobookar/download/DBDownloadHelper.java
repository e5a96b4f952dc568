package com.raldelio.geobookar.download;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Download records: t_file has a row per package, t_thread a row per download thread (bytes start
 * to end, of which finished are done).
 */
public class DBDownloadHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "download.db";
    private static final int VERSION = 1;

    private static DBDownloadHelper sInstance;

    private DBDownloadHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    /** Called once by the Application with its context. */
    public static void init(Context context) {
        sInstance = new DBDownloadHelper(context);
    }

    public static DBDownloadHelper getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table t_file(id integer primary key, name text, url text, version text, "
                + "size integer, length integer, progress integer)");
        db.execSQL("create table t_thread(id integer primary key autoincrement, fileId integer, url text, "
                + "start integer, end integer, finished integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
