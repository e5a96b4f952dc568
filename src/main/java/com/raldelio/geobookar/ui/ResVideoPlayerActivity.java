/*
 * Plays a local video file in a VideoView with a media controller and shows or hides the action
 * bar together with the controller. onCreate builds the file path from the ObjectInfo in the
 * intent and closes the activity if the resource check fails. Taps on the video or its container
 * toggle the pair, using the action bar's visibility as the current state. The controller hides
 * only while the video is playing, so when playback is paused or finished, both bars stay on
 * screen.
 */
package com.raldelio.geobookar.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.raldelio.geobookar.R;
import com.raldelio.geobookar.model.ObjectInfo;
import com.raldelio.geobookar.utility.MyUtility;

public class ResVideoPlayerActivity extends BaseActivity implements View.OnTouchListener {

    private VideoView mVideoView;
    private MediaController mMediaController;
    /**
     * Its visibility serves as the on/off state for the controller pair in onTouch.
     */
    private ActionBar mActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        ObjectInfo objectInfo = (ObjectInfo)getIntent().getSerializableExtra("Object");
        String videoPath = MyUtility.getProjectBathPath(this) + objectInfo.Src + objectInfo.Name
                + "." + objectInfo.Type;
        if (!MyUtility.checkResourceIsExist(this, videoPath)) {
            // When the check fails, mVideoView stays null, which is why onResume and onPause test
            // it.
            finish();
        } else {
            mActionBar = getSupportActionBar();
            initVideoView(videoPath);
        }
    }

    private void initVideoView(String videoPath) {

        try {
            mMediaController = new MyMediaController(this);
            mVideoView = (VideoView) this.findViewById(R.id.videoView);
            mVideoView.setMediaController(mMediaController);
            mVideoView.setVideoURI(Uri.parse(videoPath));
            mVideoView.setKeepScreenOn(true);
            mVideoView.requestFocus();
            mVideoView.start();
            mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Rewinds to 1 ms, and show(0) keeps the controller up with no timeout; hide()
                    // would refuse anyway, since the video is no longer playing.
                    mVideoView.seekTo(1);
                    mMediaController.show(0);
                }
            });

            // After 1000 ms the controller is shown with no timeout; the null check covers a
            // controller that was never created because setup threw an exception.
            mVideoView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mMediaController != null) {
                        mMediaController.show(0);
                    }
                }
            }, 1000);
            // Listening on both the video and its container lets a tap anywhere on screen toggle
            // the bars.
            mVideoView.setOnTouchListener(this);
            View viewContainer = this.findViewById(R.id.container);
            viewContainer.setOnTouchListener(this);
        } catch (Exception e) {
            // On failure the activity stays open and only shows a short error toast.
            e.printStackTrace();
            Toast.makeText(this, "出现错误！", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mVideoView != null) {
            mVideoView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pause();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch(motionEvent.getAction()) {
            case MotionEvent.ACTION_UP:
                if (mActionBar != null) {
                    if (mActionBar.isShowing()) {
                        mMediaController.hide();
                    } else {
                        mMediaController.show();
                    }
                }

                break;
        }

        return true;
    }

    private class MyMediaController extends MediaController {

        public MyMediaController(Context context) {
            super(context);
        }

        @Override
        public void setMediaPlayer(MediaPlayerControl player) {
            super.setMediaPlayer(player);
            show();
        }

        @Override
        public void show() {
            // Shows the action bar alongside the controller; super.show() uses the default
            // timeout, after which hide() is called.
            if (mActionBar != null) {
                mActionBar.show();
            }
            super.show();
        }

        @Override
        public void hide() {
            // Hides nothing while paused or finished, so the automatic timeout only removes the
            // pair during playback.
            if (mVideoView.isPlaying()) {
                if (mActionBar != null) {
                    mActionBar.hide();
                }
                super.hide();
            }
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // Every key is consumed; Back closes the activity, and other keys are ignored.
                finish();
            }
            return true;
        }
    }
}
