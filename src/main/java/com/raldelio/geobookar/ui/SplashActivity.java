/*
 * Shows a splash screen that fades the layout in over 2000 ms while a background thread logs
 * browser-core and memory status and creates a data folder for each configured book id. Two flags,
 * both set on the UI thread, record the end of the fade and the end of the check, and redirectTo
 * opens NavigationDrawerActivity only after both are set. Back is swallowed while the splash is
 * up. MyHandler turns messages with a "msg" string into text on the info view, adding a toast for
 * errors.
 */
package com.raldelio.geobookar.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;

import com.raldelio.geobookar.R;
import com.raldelio.geobookar.utility.MyLogger;
import com.raldelio.geobookar.utility.MyUtility;
import com.tencent.smtt.sdk.QbSdk;

import java.io.File;
import java.lang.ref.WeakReference;

public class SplashActivity extends AppCompatActivity {

    private static final int MAX_WAITING_TIME = 3000;
    /**
     * Both are written and read on the UI thread: checkData hands its end to the UI thread.
     */
    private boolean bAnimationEnd = false;
    private boolean bCheckDataIsOK = false;
    /**
     * Created during construction on the UI thread, so its messages are handled on that thread.
     */
    private final MyHandler handler = new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLogger.init(false, "appdev");
        // 显示动画结束进入主界面
        View view = View.inflate(this, R.layout.activity_splash, null);
        setContentView(view);
        // Fades the view from half to full opacity over 2000 ms, which sets the shortest time the
        // splash stays up.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.5f, 1.0f);
        alphaAnimation.setDuration(2000);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {
                bAnimationEnd = true;
                // Either this call or the one at the end of checkData may be second; only the call
                // that sees both flags set starts the main screen. Both run on the UI thread.
                redirectTo();
            }
        });
        view.startAnimation(alphaAnimation);

        // 检测数据保证正常可用
        new Thread() {
            @Override
            public void run() {
                // Runs off the UI thread; its end is posted back to the UI thread.
                checkData();
            }
        }.start();
    }
    private void checkData() {
        // 检查内存情况
        MyLogger.v("can load x5:" + QbSdk.canLoadX5(this));
        MyLogger.v("is tabs core init:" + QbSdk.isTbsCoreInited());
        // Integer division by 1024 * 1024 gives whole megabytes; for example, 268435456 bytes
        // becomes "256M".
        String strMemoryInfo = "APP最大可用内存(maxMemory):" +
                Long.toString(Runtime.getRuntime().maxMemory() / (1024 * 1024)) + "M," +
                "已申请内存(totalMemory):" +
                Long.toString(Runtime.getRuntime().totalMemory() / (1024 * 1024)) + "M," +
                "未使用内存(freeMemory):" +
                Long.toString(Runtime.getRuntime().freeMemory() / (1024 * 1024)) + "M";
        MyLogger.v(strMemoryInfo);

        // 检查资源路径创建资源文件夹
        String[] objArrayBookIds = getResources().getStringArray(R.array.book_ids);
        for (String strBookId : objArrayBookIds) {
            // Each folder is the data base path, then the book id, then "/"; existing folders are
            // left as they are.
            File fileRes = new File(MyUtility.getDataBathPath(this) + strBookId + "/");
            if (!fileRes.exists()) {
                fileRes.mkdirs();
            }
        }

        // Setting the flag on the UI thread keeps both flags on one thread, matching
        // onAnimationEnd.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bCheckDataIsOK = true;
                redirectTo();
            }
        });
    }
    // 跳转主页面
    private void redirectTo() {
        if (bAnimationEnd && bCheckDataIsOK) {
            Intent intent = new Intent(SplashActivity.this, NavigationDrawerActivity.class);
            startActivity(intent);
            // Finishing removes the splash, so Back from the main screen does not return to it.
            finish();
        }
    }
    // 发送消息
    private void sendMsg(String strInfo, int nValue) {
        Message msg = handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("msg", strInfo);
        msg.setData(bundle);
        msg.what = nValue;
        handler.sendMessage(msg);
    }
    // 发送消息
    private void sendInfo(String strInfo){
        sendMsg(strInfo, 0);
    }
    // 发送错误
    private void sendError(String strInfo) {
        sendMsg(strInfo, -1);
    }
    // 用于修改信息的Handler
    static class MyHandler extends Handler{
        /**
         * A weak reference, so a pending message does not keep a closed activity alive;
         * handleMessage skips any message that arrives after the activity is gone.
         */
        final WeakReference<SplashActivity> mActivity;
        TextView mTextViewInfo;

        MyHandler(SplashActivity activity) {
            mActivity = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SplashActivity activity = mActivity.get();
            if(activity != null){
                // The info view is looked up again on every message, which also handles the first
                // message.
                mTextViewInfo = (TextView) mActivity.get().findViewById(R.id.textview_info);
                switch (msg.what){
                    // For an error, the text is set on the view and also shown as a toast; codes
                    // other than 0 and -1 are ignored.
                    case -1:
                        mTextViewInfo.setText(msg.getData().getString("msg"));
                        Toast.makeText(activity, msg.getData().getString("msg"), Toast.LENGTH_SHORT).show();
                        break;
                    case 0:
                        mTextViewInfo.setText(msg.getData().getString("msg"));
                        break;
                    default:
                        break;
                }
            }
        }
    }
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event){
        // Back is consumed so the user cannot leave during the splash; other keys go to the
        // default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return super.onKeyDown (keyCode, event);
    }
}
