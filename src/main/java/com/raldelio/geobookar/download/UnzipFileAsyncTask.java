/*
 * Unpacks a finished download into the project folder and then updates the list row for it. The
 * archive is extracted into a sibling folder with a _temp suffix. Only after extraction succeeds
 * is the old folder deleted and the temp folder renamed over it, so a failed extraction leaves the
 * previous data in place. On any exception the t_file record for the entry is removed;
 * onPostExecute then marks the entry as state -1 or as finished (3) and redraws the adapter.
 */
package com.raldelio.geobookar.download;

import android.content.Context;
import android.os.AsyncTask;

import com.dalrario.baselib.baseadapter.CommonAdapter;
import com.dalrario.baselib.utility.Utility;
import com.raldelio.geobookar.utility.MyUtility;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

public class UnzipFileAsyncTask extends AsyncTask<Void, Integer, String> {
    private Context mContext = null;
    /** 文件下载完毕后，解压缩文件需要 */
    private FileInfo mFileInfo = null;
    /** 解压缩任务完毕后，需要刷新下载列表项的状态显示 */
    private CommonAdapter mAdapter = null;

    public UnzipFileAsyncTask(Context c, FileInfo fileInfo, CommonAdapter adapter) {
        this.mContext = c;
        this.mFileInfo = fileInfo;
        this.mAdapter = adapter;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            // The archive name is the URL's last segment; for example a URL ending in /maps.zip is
            // read from DOWNLOAD_PATH + maps.zip and unpacked to a folder named maps.
            String filePath = DownloadService.DOWNLOAD_PATH + mFileInfo.url.substring(mFileInfo.url.lastIndexOf(File.separator) + 1);
            File zipFile = new File(filePath);
            String fileName = mFileInfo.url.substring(mFileInfo.url.lastIndexOf(File.separator) + 1, mFileInfo.url.lastIndexOf('.'));
            String toFolder = MyUtility.getProjectBathPath(mContext) + fileName + File.separatorChar;
            String toFolderTemp = MyUtility.getProjectBathPath(mContext) + fileName + "_temp" + File.separatorChar;

            File fileToFolderTemp = new File(toFolderTemp);
            // Removes leftovers from an earlier interrupted extraction so old files do not mix
            // into the new copy.
            if (fileToFolderTemp.exists()) {
                Utility.deleteFile(fileToFolderTemp);
            }
            fileToFolderTemp.mkdir();

            Utility.unzipFile(zipFile, toFolderTemp);

            File fileToFolder = new File(toFolder);
            if (fileToFolder.exists()) {
                Utility.deleteFile(fileToFolder);
            }
            // Rename and delete failures are only logged; the target folder is still returned as
            // success.
            if (!fileToFolderTemp.renameTo(fileToFolder)) {
                Debug.v("unzip_debug", "重命名新文件夹失败");
            }
            if (!zipFile.delete()) {
                Debug.v("unzip_debug", "删除下载文件包失败");
            }
            return toFolder;
        } catch (Exception ex) {
            ex.printStackTrace();
            // 解压失败：删除下载记录，列表刷新后不再显示为下载完成
            SQLiteDatabase db = DBDownloadHelper.getInstance().getWritableDatabase("<db-passphrase>");
            SQLiteUtils.getInstance().delete(db, "t_file", "id = ?", new String[]{mFileInfo.id + ""});
            db.close();
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        //解压缩完成，需要修改对应文件的状态；解压失败（result为null）时显示为错误状态
        if (result == null) {
            // -1 matches none of the known states, so a row rendered by getDownloadState reads as
            // an unknown error.
            mFileInfo.state = -1;
        } else {
            mFileInfo.state = 3;
            // Copying the version makes it equal to offlineVersion, so the new badge is hidden
            // after the redraw.
            mFileInfo.offlineVersion = mFileInfo.version;
        }
        mAdapter.notifyDataSetChanged();
    }
}
