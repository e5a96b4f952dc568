/*
 * Stand-in for net.sqlcipher.database.SQLiteOpenHelper of SQLCipher for Android (see
 * SQLiteDatabase here for why). It hands on to android.database.sqlite.SQLiteOpenHelper; the
 * password is not used, nothing is encrypted. Only the members the app calls are here.
 */
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {

    private final android.database.sqlite.SQLiteOpenHelper mHelper;
    private int mHandles;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        mHelper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db, null));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db, null), oldVersion, newVersion);
            }
        };
    }

    /**
     * Each call gives a handle on one shared connection (the screen and the download worker use it
     * at once); the connection closes when the last handle is closed.
     */
    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        android.database.sqlite.SQLiteDatabase db = mHelper.getWritableDatabase();
        if (mHandles++ > 0) {
            db.acquireReference();
        }
        return new SQLiteDatabase(db, this);
    }

    synchronized void release(android.database.sqlite.SQLiteDatabase db) {
        mHandles--;
        db.releaseReference();
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
