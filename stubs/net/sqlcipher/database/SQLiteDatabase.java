/*
 * Stand-in for net.sqlcipher.database.SQLiteDatabase of SQLCipher for Android. The served AAR
 * needs Android's native library, which cannot load on the JVM that hosts the app here. This one
 * hands every call on to android.database.sqlite and does NOT encrypt. Only the members the app
 * calls are here.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class SQLiteDatabase {

    /** Type of the factory argument of SQLiteOpenHelper; the app passes null. */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase mDatabase;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        mDatabase = database;
    }

    /** SQLCipher loads its native libraries here; android.database.sqlite needs none. */
    public static void loadLibs(Context context) {
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return mDatabase.rawQuery(sql, selectionArgs);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return mDatabase.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return mDatabase.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return mDatabase.delete(table, whereClause, whereArgs);
    }

    public void execSQL(String sql) {
        mDatabase.execSQL(sql);
    }

    /**
     * Gives back this handle. The helper shares one connection between the screen and the
     * download worker, so the connection itself is closed only when no handle holds it.
     */
    public void close() {
        mDatabase.releaseReference();
    }
}
