package com.raldelio.geobookar;

import android.app.Application;

import com.raldelio.geobookar.download.DBDownloadHelper;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Loads SQLCipher's libraries and gives the download records their context.
 */
public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        SQLiteDatabase.loadLibs(this);
        DBDownloadHelper.init(this);
    }
}
