/*
 * Runs each download on its own thread: onStartCommand creates a DownloadTask per package and
 * keeps it in mTasks by file ID so that a stop can flag it. The task resumes from the finished
 * bytes stored in t_thread and writes into a preallocated file through RandomAccessFile. It stores
 * progress in t_file and t_thread each time the percent changes, and broadcasts that percent.
 * DOWNLOAD_PATH is public static, is set in onCreate and is read by the tasks.
 */
package com.raldelio.geobookar.download;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;

import net.sqlcipher.database.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads offline data packages into DOWNLOAD_PATH, one worker thread per package.
 * "action_start" with extra "file_info" starts (or, with a stored record, resumes by a Range
 * request), "action_stop" pauses. Progress goes out as "action_update" broadcasts with
 * "notice_file_id" and "notice_progress" (percent); 100 is sent once, when the file is whole.
 */
public class DownloadService extends Service {
    /** Folder of the downloaded zip files, set when the service is created. */
    public static String DOWNLOAD_PATH;

    /**
     * Only onStartCommand uses this map, on the main thread; the tasks never read it.
     */
    private final Map<Integer, DownloadTask> mTasks = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        DOWNLOAD_PATH = getFilesDir().getPath() + "/downloads/";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            FileInfo fileInfo = (FileInfo) intent.getSerializableExtra("file_info");
            if ("action_start".equals(intent.getAction())) {
                DownloadTask task = new DownloadTask(fileInfo);
                mTasks.put(fileInfo.id, task);
                // The thread outlives onStartCommand; START_NOT_STICKY below means the system does
                // not restart the service with a null intent after killing it.
                new Thread(task).start();
            } else if ("action_stop".equals(intent.getAction())) {
                // Because the task is removed before it is flagged, a second stop for the same ID
                // finds nothing and does nothing.
                DownloadTask task = mTasks.remove(fileInfo.id);
                if (task != null) {
                    task.isPause = true;
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void sendBroadcast(String action, int fileId, long percent) {
        Intent intent = new Intent(action);
        intent.putExtra("notice_file_id", fileId);
        // percent is a long, so receivers must read notice_progress with getLongExtra.
        intent.putExtra("notice_progress", percent);
        sendBroadcast(intent);
    }

    private class DownloadTask implements Runnable {
        private final FileInfo mFileInfo;
        /**
         * The main thread writes this flag and the download thread reads it, hence volatile.
         */
        volatile boolean isPause = false;

        DownloadTask(FileInfo fileInfo) {
            mFileInfo = fileInfo;
        }

        @Override
        public void run() {
            SQLiteDatabase db = DBDownloadHelper.getInstance().getWritableDatabase("<db-passphrase>");
            String[] fileId = new String[]{mFileInfo.id + ""};
            HttpURLConnection conn = null;
            RandomAccessFile raf = null;
            long progress = 0;
            try {
                // A stored record (length known) continues from the bytes its thread has finished.
                if (mFileInfo.length > 0) {
                    Cursor c = SQLiteUtils.getInstance().rawQuery(db, "select finished from t_thread where fileId = ?", fileId);
                    if (c.moveToFirst()) {
                        // For a package of 1000 bytes stopped at 420, progress becomes 420 and the
                        // request asks for bytes=420-.
                        progress = c.getLong(0);
                    }
                    c.close();
                }
                conn = (HttpURLConnection) new URL(mFileInfo.url).openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(10000);
                if (progress > 0) {
                    conn.setRequestProperty("Range", "bytes=" + progress + "-");
                }
                int code = conn.getResponseCode();
                // A 200 answer carries the whole file even after a Range request, so progress
                // restarts at 0 and the old rows for this ID are replaced by a fresh record with
                // the new length; a 206 answer keeps the stored length and progress.
                if (code == HttpURLConnection.HTTP_OK) {
                    // The whole file: a new record.
                    progress = 0;
                    mFileInfo.length = conn.getContentLength();
                    SQLiteUtils.getInstance().delete(db, "t_thread", "fileId = ?", fileId);
                    SQLiteUtils.getInstance().delete(db, "t_file", "id = ?", fileId);
                    ContentValues file = new ContentValues();
                    file.put("id", mFileInfo.id);
                    file.put("name", mFileInfo.name);
                    file.put("url", mFileInfo.url);
                    file.put("version", mFileInfo.version);
                    file.put("size", mFileInfo.size);
                    file.put("length", mFileInfo.length);
                    file.put("progress", 0);
                    SQLiteUtils.getInstance().insert(db, "t_file", file);
                    ContentValues thread = new ContentValues();
                    thread.put("fileId", mFileInfo.id);
                    thread.put("url", mFileInfo.url);
                    thread.put("start", 0);
                    thread.put("end", mFileInfo.length - 1);
                    thread.put("finished", 0);
                    SQLiteUtils.getInstance().insert(db, "t_thread", thread);
                } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                    // Goes to the catch, which saves progress and broadcasts action_error.
                    throw new IOException("HTTP " + code + " for " + mFileInfo.url);
                }

                File dir = new File(DOWNLOAD_PATH);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // The file name is the part of the URL after its last slash.
                String fileName = mFileInfo.url.substring(mFileInfo.url.lastIndexOf("/") + 1);
                raf = new RandomAccessFile(new File(dir, fileName), "rw");
                // Sizing the file to its full length before seeking lets a resumed write start at
                // offset progress.
                raf.setLength(mFileInfo.length);
                raf.seek(progress);

                InputStream in = conn.getInputStream();
                byte[] buffer = new byte[4096];
                // Starting from the resumed percent keeps the first read from sending a percent
                // that was already sent.
                long lastPercent = progress * 100 / mFileInfo.length;
                int len;
                // A read that ends after a stop is dropped, so a stopped download sends no more progress.
                while ((len = in.read(buffer)) != -1 && !isPause) {
                    raf.write(buffer, 0, len);
                    progress += len;
                    long percent = progress * 100 / mFileInfo.length;
                    // Rows and broadcasts change only when the whole-number percent changes: with
                    // a length of 1000, reads reaching 505 and then 509 send 50 once. 100 is held
                    // back here.
                    if (percent != lastPercent && percent < 100) {
                        saveProgress(db, fileId, progress);
                        sendBroadcast("action_update", mFileInfo.id, percent);
                        lastPercent = percent;
                    }
                }
                in.close();
                raf.close();
                raf = null;
                // Stores where a stop or the end of the stream left off, so the next start resumes
                // there.
                saveProgress(db, fileId, progress);
                // A stop, or a stream that ends short of the length, ends without the 100
                // broadcast.
                if (progress == mFileInfo.length) {
                    sendBroadcast("action_update", mFileInfo.id, 100);
                }
            } catch (Exception ex) {
                Debug.v("download", "download failed: " + ex);
                saveProgress(db, fileId, progress);
                sendBroadcast("action_error", mFileInfo.id, 0);
            } finally {
                try {
                    if (raf != null) {
                        raf.close();
                    }
                } catch (IOException ignored) {
                }
                if (conn != null) {
                    conn.disconnect();
                }
                db.close();
            }
        }

        /**
         * Writes the same byte count to t_file.progress and t_thread.finished; the resume query
         * reads finished.
         */
        private void saveProgress(SQLiteDatabase db, String[] fileId, long progress) {
            ContentValues file = new ContentValues();
            file.put("progress", progress);
            SQLiteUtils.getInstance().update(db, "t_file", file, "id = ?", fileId);
            ContentValues thread = new ContentValues();
            thread.put("finished", progress);
            SQLiteUtils.getInstance().update(db, "t_thread", thread, "fileId = ?", fileId);
        }
    }
}
