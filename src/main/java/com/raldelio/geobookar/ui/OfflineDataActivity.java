/*
 * Lists offline data packages and drives their download, pause, unzip and delete from one screen.
 * A pull-to-refresh frame, triggered once automatically at start, runs a task that loads the list.
 * Tapping a row opens a bottom popup whose buttons depend on the item's numeric state. Start,
 * pause and delete send intents to DownloadService and read or clear the t_file and t_thread
 * tables. Broadcasts coming back are turned into progress, unzip or error states on the same
 * FileInfo objects the list shows. Every handler edits those objects and then refreshes the
 * adapter.
 */
package com.raldelio.geobookar.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.dalrario.baselib.baseadapter.CommonAdapter;
import com.dalrario.baselib.utility.Utility;
import com.raldelio.geobookar.R;
import com.raldelio.geobookar.download.DBDownloadHelper;
import com.raldelio.geobookar.download.DownloadService;
import com.raldelio.geobookar.download.FileInfo;
import com.raldelio.geobookar.download.GetOfflineDataListAsyncTask;
import com.raldelio.geobookar.download.SQLiteUtils;
import com.raldelio.geobookar.download.UnzipFileAsyncTask;
import com.raldelio.geobookar.utility.MyUtility;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.io.File;
import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

public class OfflineDataActivity extends BaseActivity {

    private final static String TAG = "OfflineDataActivity";

    /**
     * Loading overlay; it stays null until initLoading adds it, so getLoadingLayout returns null
     * before then.
     */
    private LinearLayout mLayoutLoading;
    /**
     * Public and never assigned in this class: whatever loads the list must set adapter and files,
     * with the adapter showing files in the same order, before the receiver or the row menu use
     * them; adapter is called without a null check.
     */
    public CommonAdapter adapter = null;
    public ArrayList<FileInfo> files;
    public ListView mListView;
    public PtrClassicFrameLayout mPtrFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_data);

        MyUtility.enableTranscent(this, R.color.yt_color_transcent);

        mListView = (ListView) findViewById(R.id.listViewDatas);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position indexes files directly, which only works while the list view
                // shows files in that order.
                FileInfo fileInfo = files.get(position);
                openItemMenu(fileInfo);
            }
        });

        initPullToRefresh();


        // Registered here and unregistered in onDestroy, so the two must stay paired.
        IntentFilter filter = new IntentFilter();
        // Only these two actions reach mReceiver, which branches on them.
        filter.addAction("action_update");
        filter.addAction("action_error");
        registerReceiver(mReceiver, filter);

    }

    private void initPullToRefresh() {
        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.ptrFrame);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Each pull creates a fresh task bound to this activity, since an AsyncTask can be
                // executed only once.
                GetOfflineDataListAsyncTask getOfflineDataListAsyncTask = new GetOfflineDataListAsyncTask(OfflineDataActivity.this);
                getOfflineDataListAsyncTask.execute();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Refresh is allowed only when the content cannot scroll further up, as judged by
                // the library's default check.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        // Starts the first load automatically after 100 ms, through the same onRefreshBegin path
        // as a manual pull.
        mPtrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPtrFrame.autoRefresh();
            }
        }, 100);
    }

    private void initLoading() {
        // Inflated without a parent and then laid over the existing content at full width.
        mLayoutLoading = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_loading, null);
        mLayoutLoading.setVisibility(View.VISIBLE);
        addContentView(mLayoutLoading, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView imageView = (ImageView) mLayoutLoading.findViewById(R.id.imageView);
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.loading_animation);
        imageView.startAnimation(anim);
    }

    /**
     * Both actions carry the file id in notice_file_id, which defaults to 0 when absent; ids not
     * found in files are ignored.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action_update")) {
                int fileId = intent.getIntExtra("notice_file_id", 0);
                FileInfo fileInfo = getFileInfo(fileId);
                if (fileInfo != null) {
                    // An item already at state 4 keeps that state when later progress arrives; any
                    // other state becomes 2.
                    if (fileInfo.state != 4) {
                        fileInfo.state = 2;
                    }
                    // Progress arrives as a long, is cast to int and stored as the percentage;
                    // exactly 100 sets state 6 and starts unzipping, with the adapter passed so
                    // the task can refresh the row.
                    int percent = (int) intent.getLongExtra("notice_progress", 0);
                    Log.v("devtrace","progress:"+percent);
                    fileInfo.percent = percent;
                    if (fileInfo.percent == 100) {
                        fileInfo.state=6;
                        Log.v("devtrace","开始解压缩");
                        UnzipFileAsyncTask task = new UnzipFileAsyncTask(OfflineDataActivity.this, fileInfo, adapter);
                        task.execute();
                    }
                    adapter.notifyDataSetChanged();
                }
            } else if (intent.getAction().equals("action_error")) {
                int fileId = intent.getIntExtra("notice_file_id", 0);
                FileInfo fileInfo = getFileInfo(fileId);
                if (fileInfo != null) {
                    // State -1 is one of the states for which the row menu offers Start and
                    // Delete.
                    fileInfo.state = -1;
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Linear search by id that returns the first match, or null when files is not loaded yet or
     * holds no such id.
     */
    private FileInfo getFileInfo(int fileId){
        if(files!=null){
            for(FileInfo fileInfo:files){
                if(fileInfo.id==fileId){
                    return fileInfo;
                }
            }
        }
        return null;
    }

    public View getLoadingLayout() {
        return mLayoutLoading;
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; dropping either side would leave the receiver
        // registered past the activity's life.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    private void openItemMenu(final FileInfo fileInfo) {
        View dialogView = LayoutInflater.from(OfflineDataActivity.this).inflate(R.layout.layout_popup_menu, null);
        //创建popupWindow
        final Button btnDownloadStart, btnDownloadPause, btnDownloadDelete, btnClose;
        // Each button below dismisses the popup before it acts, so the menu never stays open over
        // the changed list.
        final PopupWindow popupWindow = new PopupWindow(dialogView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ////设置可触摸
        popupWindow.setFocusable(true);
        ////设置背景 如想点击其它地方 dismiss
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.LTGRAY));
        //设置popupWindow的显示和消失动画
        popupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);

        popupWindow.showAtLocation(findViewById(R.id.listViewDatas), Gravity.BOTTOM, 0, 0);

        Log.v("devtrace", fileInfo.toString());
        btnDownloadStart = (Button) dialogView.findViewById(R.id.btnDownloadStart);
        btnDownloadStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                startDownload(fileInfo);
            }
        });
        btnDownloadPause = (Button) dialogView.findViewById(R.id.btnDownloadPause);
        btnDownloadPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                pauseDownload(fileInfo);
            }
        });
        btnDownloadDelete = (Button) dialogView.findViewById(R.id.btnDownloadDelete);
        btnDownloadDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                deleteDownload(fileInfo);
            }
        });

        btnClose = (Button) dialogView.findViewById(R.id.btnCloseDlg);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
        // State 0 shows Start; 2 shows Pause and Delete; 3, 4, 5 and -1 show Start and Delete.
        // States not listed, such as 1 or 6, leave every button at its layout default.
        if (fileInfo.state == 0) { // 下载
            btnDownloadStart.setVisibility(View.VISIBLE);
        } else if (fileInfo.state == 2) { // 下载中
            btnDownloadPause.setVisibility(View.VISIBLE);
            btnDownloadDelete.setVisibility(View.VISIBLE);
        } else if (fileInfo.state == 3) {
            btnDownloadStart.setVisibility(View.VISIBLE);
            btnDownloadDelete.setVisibility(View.VISIBLE);
        } else if (fileInfo.state == 4 || fileInfo.state == 5) {
            btnDownloadStart.setVisibility(View.VISIBLE);
            btnDownloadDelete.setVisibility(View.VISIBLE);
        } else if (fileInfo.state == -1) {
            btnDownloadStart.setVisibility(View.VISIBLE);
            btnDownloadDelete.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 开始下载
     */
    private void startDownload(FileInfo fileInfo) {
        // The row is marked 1 at once, before the database lookup.
        fileInfo.state = 1;
        adapter.notifyDataSetChanged();
        FileInfo fp = fileInfo;
        SQLiteDatabase db = DBDownloadHelper.getInstance().getWritableDatabase("<db-passphrase>");
        // The stored row is preferred so the service continues from its saved progress; the list
        // item's version is copied onto it.
        Cursor c = SQLiteUtils.getInstance().rawQuery(db, "select * from t_file where id = ?", new String[]{fileInfo.id + ""});
        if (c != null) {
            if (c.moveToFirst()) {
                fp = new FileInfo(c);
                fp.version = fileInfo.version;
            }
            c.close();
        }
        // A stored record whose progress has reached a nonzero length counts as finished, so it is
        // reset and its row deleted to force a fresh download. For example, progress 5000 of
        // length 5000 resets, while length 0 never does.
        if (fp.progress >= fp.length && fp.length != 0) {
            fp.progress = 0;
            fp.length = 0;
            fileInfo.progress = 0;
            fileInfo.length = 0;
            fileInfo.percent = 0;
            SQLiteUtils.getInstance().delete(db, "t_file", "id = ?", new String[]{fp.id + ""});
        }
        // The database is closed before the service starts. The service receives fp, which is the
        // stored record when one exists and otherwise the list item itself.
        db.close();
        adapter.notifyDataSetChanged();
        Intent intent = new Intent(this, DownloadService.class);
        intent.setAction("action_start");
        intent.putExtra("file_info", fp);
        startService(intent);
    }

    /**
     * 暂停下载
     */
    private void pauseDownload(FileInfo fileInfo) {
        // A stop is sent only when a t_file row exists; with no row nothing is sent and the list
        // state stays as it was.
        FileInfo fp = null;
        SQLiteDatabase db = DBDownloadHelper.getInstance().getWritableDatabase("<db-passphrase>");
        Cursor c = SQLiteUtils.getInstance().rawQuery(db, "select * from t_file where id = ?", new String[]{fileInfo.id + ""});
        if (c != null) {
            if (c.moveToFirst()) {
                fp = new FileInfo(c);
            }
            c.close();
        }
        if (fp != null) {
            Intent intent = new Intent(this, DownloadService.class);
            intent.setAction("action_stop");
            intent.putExtra("file_info", fp);
            startService(intent);
            // Each list item with this id is set to 4, the state the receiver keeps when further
            // progress broadcasts arrive.
            for (FileInfo pause : files) {
                if (pause.id == fp.id) {
                    pause.state = 4;
                    adapter.notifyDataSetChanged();
                }
            }
        }
        db.close();
    }

    /**
     * 删除下载
     */
    private void deleteDownload(FileInfo fileInfo) {
        // The stop is sent first. Then both the thread rows and the file row are deleted, so a
        // later start finds nothing to resume.
        Intent intent = new Intent(this, DownloadService.class);
        intent.setAction("action_stop");
        intent.putExtra("file_info", fileInfo);
        startService(intent);
        SQLiteDatabase db = DBDownloadHelper.getInstance().getWritableDatabase("<db-passphrase>");
        SQLiteUtils.getInstance().delete(db, "t_thread", "fileId = ?", new String[]{fileInfo.id + ""});
        SQLiteUtils.getInstance().delete(db, "t_file", "id = ?", new String[]{fileInfo.id + ""});
        db.close();

        // The local folder is the URL's last path segment without its extension, under the project
        // base path; for example ".../pkg/city.zip" gives base + "city". That segment must contain
        // a dot, because substring(0, -1) throws.
        String deleFilePath = fileInfo.url.substring(fileInfo.url.lastIndexOf("/") + 1);
        deleFilePath = MyUtility.getProjectBathPath(this) + deleFilePath.substring(0, deleFilePath.lastIndexOf("."));
        File deleFile = new File(deleFilePath);
        if (deleFile.exists()) {
            Utility.deleteFile(deleFile);
        }
        // The list entry is looked up by id rather than taken from the argument, then reset to
        // state 0 with no progress and no offline version.
        FileInfo fi = getFileInfo(fileInfo.id);
        if (fi != null) {
            fi.progress = 0;
            fi.length = 0;
            fi.percent = 0;
            fi.state = 0;
            fi.offlineVersion=null;
            adapter.notifyDataSetChanged();
        }
        Toast.makeText(this.getApplicationContext(), "删除成功!", Toast.LENGTH_SHORT).show();
    }
}
