package com.raldelio.geobookar.download;

import android.database.Cursor;

import java.io.Serializable;

/**
 * An offline data package: a row of the list with its download progress in bytes, also a row of t_file.
 */
public class FileInfo implements Serializable {
    public int id;
    public String name;
    public String url;
    /** Latest version (yyyyMMdd); in t_file the version downloaded. */
    public String version;
    /** Size given by download.json. */
    public long size;
    /** Bytes of the whole file, 0 while not known. */
    public long length;
    /** Bytes downloaded. */
    public long progress;
    public int percent;
    /** 0 not downloaded, 1 starting, 2 downloading, 3 done, 4/5 paused, 6 unzipping, -1 error. */
    public int state;
    /** Version on this device, null when none. */
    public String offlineVersion;

    public FileInfo() {
    }

    /** A row of t_file. */
    public FileInfo(Cursor c) {
        id = c.getInt(c.getColumnIndex("id"));
        name = c.getString(c.getColumnIndex("name"));
        url = c.getString(c.getColumnIndex("url"));
        version = c.getString(c.getColumnIndex("version"));
        size = c.getLong(c.getColumnIndex("size"));
        length = c.getLong(c.getColumnIndex("length"));
        progress = c.getLong(c.getColumnIndex("progress"));
    }
}
