/*
 * Fetches the current book's download.json, turns each entry into a FileInfo in the activity's
 * files list, and merges in the locally recorded download progress from the t_file table so the
 * list can show offline version, percent and state. doInBackground does the network fetch, the
 * parsing and the database reads, and also builds the activity's adapter. onPostExecute then
 * attaches that adapter to the list view or, on failure, clears both fields and shows a toast. The
 * returned JSON text serves only as a success flag: null means no network, a failed fetch or an
 * exception while parsing or reading.
 */
package com.raldelio.geobookar.download;

import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.dalrario.baselib.baseadapter.CommonAdapter;
import com.dalrario.baselib.baseadapter.ViewHolder;
import com.dalrario.baselib.net.NetUtility;
import com.raldelio.geobookar.R;
import com.raldelio.geobookar.ui.OfflineDataActivity;
import com.raldelio.geobookar.utility.MyUtility;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取并显示离线数据列表，并得到各数据的下载状态。
 */
public class GetOfflineDataListAsyncTask extends AsyncTask<Void, Void, String> {
    /**
     * Shared with the activity: the task writes its files and adapter fields and reads its list
     * view and refresh frame.
     */
    private OfflineDataActivity mActivity;

    public GetOfflineDataListAsyncTask(OfflineDataActivity activity) {
        this.mActivity = activity;
    }

    @Override
    protected String doInBackground(Void... params) {
        String result = null;

        // Without a network the result stays null, so onPostExecute reports a network error and
        // clears the list.
        if (NetUtility.isNetworkAvailable(mActivity)) {
            String dataBasePath = mActivity.getResources().getString(R.string.net_path) + MyUtility.getCurBookID(mActivity) + File.separator;
            String url = dataBasePath + "download.json";
            result = NetUtility.getNetText(url);

            if (result != null) {
                SQLiteDatabase db = null;
                try {
                    // The records are opened once for the whole list and closed when it ends.
                    db = DBDownloadHelper.getInstance().getWritableDatabase("YOUR_DB_PASSWORD");

                    FileInfo fileInfo;
                    // The list is replaced before parsing; a JSON error part way through is shown as
                    // an error, with no rows and no list.
                    mActivity.files = new ArrayList<>();
                    JSONObject jo;
                    JSONArray ja = new JSONArray(result);
                    for (int i = 0; i < ja.length(); i++) {
                        jo = ja.getJSONObject(i);
                        fileInfo = new FileInfo();

                        fileInfo.id = jo.getInt("id");
                        fileInfo.name = jo.getString("name");
                        fileInfo.url = dataBasePath + jo.getString("path");
                        fileInfo.version = jo.getString("version");
                        fileInfo.size = jo.getLong("size");

                        mActivity.files.add(fileInfo);
                        // Reuses the one database opened above; the entry's id selects its local
                        // download record.
                        updateDownloadState(fileInfo, db);
                    }

                    mActivity.adapter = new CommonAdapter<FileInfo>(mActivity, mActivity.files, R.layout.item_list_download) {
                        @Override
                        public void convert(ViewHolder viewHolder, FileInfo item) {
                            viewHolder.setText(R.id.itemTextViewName, item.name);
                            viewHolder.setText(R.id.itemTextViewSize, getFileSizeText(item.size));
                            viewHolder.setText(R.id.itemTextViewLatestDate, "最新版本：" + getDateStr(item.version));
                            viewHolder.setText(R.id.itemTextViewOfflineDate, getOfflineDateStr(item.offlineVersion));
                            // Shows the new badge only when a local version exists and the server
                            // version sorts after it; the comparison is lexicographic, so it
                            // orders versions by value only when both are digit strings of equal
                            // length.
                            if (item.offlineVersion!=null && !item.offlineVersion.equals("")
                                    && item.version.compareTo(item.offlineVersion)>0) {
                                viewHolder.setVisible(R.id.itemTextViewNew, View.VISIBLE);
                            } else {
                                viewHolder.setVisible(R.id.itemTextViewNew, View.GONE);
                            }

                            viewHolder.setText(R.id.itemTextViewState, getDownloadState(item));

                            viewHolder.setProgress(R.id.itemProgressBarDownload, item.percent);
                        }
                    };

                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Clearing the text makes onPostExecute treat parse or database failures the
                    // same as a network error.
                    result = null;
                } finally {
                    if (db != null) {
                        db.close();
                    }
                }
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // A blank response also counts as failure, and the toast asks the user to check the
        // network.
        if (s == null || s.trim().equals("")) {
            Toast.makeText(mActivity, "网络错误，请检查网络！", Toast.LENGTH_SHORT).show();
            mActivity.adapter = null;
            mActivity.files = null;
        }
        // With a null adapter the list view shows no rows.
        mActivity.mListView.setAdapter(mActivity.adapter);
        mActivity.mPtrFrame.refreshComplete();  //结束刷新
    }

    /** 当程序启动的时候或者下载列表刷新的时候，根据数据库记录状态，恢复下载状态；
     * 处于正在下载的，应同时将其状态调整为暂停状态，以保证重新下载的正常。
     */
    private void updateDownloadState(FileInfo fileInfo, SQLiteDatabase db) {
        // Looks up the locally saved record for this entry; with no row, none of the local fields
        // are copied, so the entry shows no offline version.
        Cursor cursor = SQLiteUtils.getInstance().rawQuery(db, "select * from t_file where id = ?", new String[]{"" + fileInfo.id});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                FileInfo temp = new FileInfo(cursor);

                fileInfo.offlineVersion = temp.version;
                fileInfo.length = temp.length;
                fileInfo.progress = temp.progress;
                // 100L keeps the product in long arithmetic; for example 512 of 2048 bytes gives
                // 51200 / 2048 = 25 percent.
                fileInfo.percent = (int) (temp.progress * 100L / temp.length);
                fileInfo.state = 5; //所有状态第一优先级均是暂停状态
                if (fileInfo.percent == 100) { //第二优先级：下载完成
                    fileInfo.state = 3;
                }
            }
            cursor.close();
        }
    }

    private String getFileSizeText(long size) {
        DecimalFormat df = new DecimalFormat("#.00");
        // For example, 3,500,000 bytes becomes 3417.97 and is shown as 3.34M; 948 bytes show as .93K.
        double value = size / 1024.0;
        String strText;
        if (value < 1024) {
            strText = df.format(value) + "K";
        } else {
            value = value / 1024;
            if (value < 1024) {
                strText = df.format(value) + "M";
            } else {
                value = value / 1024;
                strText = df.format(value) + "G";
            }
        }

        return strText;
    }

    /**
     * Maps the numeric state to status text; states 4 and 5 both read as paused with the saved
     * percent, and any code outside 0 to 6 reads as an unknown error.
     */
    private String getDownloadState(FileInfo fileInfo) {
        String str;
        if (fileInfo.state == 0) {
            str = "未下载";
        } else if (fileInfo.state == 1) {
            str = "准备下载";
        } else if (fileInfo.state == 2) {
            str = "正在下载" + fileInfo.percent + "%";
        } else if (fileInfo.state == 3) {
            str = "下载完成";
        } else if (fileInfo.state == 4 || fileInfo.state == 5) {
            str = "下载暂停（已下载" + fileInfo.percent + "%）";
        } else if (fileInfo.state == 6) {
            str = "正在解压缩";
        } else {
            str = "未知错误";
        }
        return str;
    }

    /**
     * Reads the version as characters 0 to 3 for the year, 4 to 5 for the month and the rest for
     * the day; a string shorter than six characters throws StringIndexOutOfBoundsException.
     */
    private String getDateStr(String str) {
        return str.substring(0, 4) + "年" + str.substring(4, 6) + "月" + str.substring(6) + "日";
    }

    /**
     * Returns an empty label when nothing is stored offline, so the row shows no current-version
     * text.
     */
    private String getOfflineDateStr(String offlineVersion) {
        String strDate = "";
        if (offlineVersion!=null && !offlineVersion.equals("")) {
            strDate = "当前版本：" + getDateStr(offlineVersion);
        }
        return strDate;
    }
}
