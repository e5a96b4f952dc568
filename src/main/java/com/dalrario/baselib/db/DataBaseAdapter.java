/*
 * Opens a SQLite database that ships in the app's assets and wraps query, insert, delete and raw
 * SQL calls on it. The first open copies the asset file into a databases folder under the app's
 * files directory. Later opens reuse that copy, along with any changes written to it. openDatabase
 * must succeed before any other method is called, because each one uses the handle it stores, and
 * close releases that handle.
 */
package com.dalrario.baselib.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class DataBaseAdapter {
	private static final String TAG = "raldelio";
	private Context mContext = null;
	private String mDBFolderName = null;// 数据库在assets中的文件夹
	private String mDBFileName = null;// 数据库文件
	private SQLiteDatabase mDatabase = null;

	public DataBaseAdapter(Context context, String dbFolderName, String dbFileName) {
		mContext = context;
		mDBFolderName = dbFolderName;
		mDBFileName = dbFileName;
	}

	/**
	 * Returns the open database, or null when the folder cannot be made or the copy or open
	 * throws. Any exception is only logged, and close() then runs.
	 */
	public SQLiteDatabase openDatabase() {
		SQLiteDatabase sqlitedb = null;
		try {
			String databaseFilename = mContext.getFilesDir().getPath() + mContext.getPackageName() + "/databases/";
			File dir = new File(databaseFilename);
			if (!dir.exists()) {
				// 判断文件目录是否存在
				if (dir.mkdirs());
				else {
					Log.v(TAG, "创建数据目录失败！");
					return sqlitedb;
				}
			}

			databaseFilename = databaseFilename + mDBFileName;
			File dbf = new File(databaseFilename);
			if (!dbf.exists())// 判断数据库文件是否存在，若不存在则执行导入，否则直接打开数据库
			{
				AssetManager am = mContext.getAssets();
				// The copy is written beside the target and renamed only when whole, so a failed copy
				// is made again on the next open.
				File temp = new File(databaseFilename + ".tmp");
				InputStream is = am.open(mDBFolderName + mDBFileName);
				FileOutputStream fos = new FileOutputStream(temp);
				try {
					// Copies in 1 KB chunks and writes only the count read each time, so the last,
					// partial chunk adds no leftover bytes.
					byte[] buffer = new byte[1024];
					int count = 0;
					while ((count = is.read(buffer)) != -1) {
						fos.write(buffer, 0, count);
					}
				} finally {
					fos.close();
					is.close();
				}
				temp.renameTo(dbf);
			}
			mDatabase = SQLiteDatabase.openOrCreateDatabase(databaseFilename, null);
			sqlitedb = mDatabase;
		} catch (Exception e) {
			Log.v(TAG, e.toString());
			close();
		}
		return sqlitedb;
	}

	// 查询数据库中通过表名表格内容
	public Cursor GetData(String tabname, String columnlist, String wherestr, String orderStr)
			throws SQLException {
		Cursor mCursor = null;
		String[] columns = null;
		// A list such as "name,age" becomes two column names, while null, "" or "*" becomes null,
		// which makes query return every column.
		if (columnlist != null) {
			columns = columnlist.split(",");
		}
		if (columnlist == null || columnlist.equals("") || columnlist.equals("*")) {
			columns = null;
		}
		if (wherestr == ("")) {
			mCursor = mDatabase.query(tabname, columns, null, null, null, null, orderStr);
		} else {
			mCursor = mDatabase.query(tabname, columns, wherestr, null, null, null, orderStr);
		}

		return mCursor;
	}

	// 插入数据到数据库
	public long insertData(String tablename, ContentValues values) {
		// Returns the new row id, or -1 on failure; "_id" is the column set to NULL when values is
		// empty, so an empty insert still writes a row.
		return mDatabase.insert(tablename, "_id", values);
	}

	// 删除数据库中符合条件的数据
	public boolean deleteData(String tablename, String wherestr) {
		boolean isDelSuccess = false;
		// True only when at least one row went; a null wherestr deletes every row.
		int identify = mDatabase.delete(tablename, wherestr, null);
		if (identify > 0) {
			isDelSuccess = true;
		}
		return isDelSuccess;
	}

	public void execSQL(String sql, Object[] bindArgs) {
		mDatabase.execSQL(sql, bindArgs);
	}

	public void close() {
		if (mDatabase != null && mDatabase.isOpen()) {
			mDatabase.close();
		}
	}
}
