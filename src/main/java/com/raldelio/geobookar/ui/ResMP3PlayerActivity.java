/*
 * Plays a local audio file through a CustomVideoView whose media controller stays on screen, while
 * a cover image spins in step with playback. onCreate builds the file path from the ObjectInfo
 * passed in the intent and closes the activity if the resource check fails. Otherwise it sets up
 * the spin animator, then initVideoView wires playback. Play and pause events from the view start
 * and cancel the spin, and mCurrentPlayTime carries the spin's elapsed time across a pause so the
 * cover resumes at the same angle. The lifecycle methods pause and resume the view, and onDestroy
 * lets the controller really hide.
 */
package com.raldelio.geobookar.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.raldelio.geobookar.R;
import com.raldelio.geobookar.model.ObjectInfo;
import com.raldelio.geobookar.utility.MyUtility;

public class ResMP3PlayerActivity extends BaseActivity {

    private CustomVideoView mVideoView;
    private MediaController mMediaController;
    private ObjectAnimator mRotateAnimator;
    /**
     * Elapsed spin time in ms, saved on pause and restored on play; 0 restarts from angle 0. For
     * example, a pause at 4500 ms is 1.5 turns, so the cover rests at 180° and resumes from there.
     */
    private long mCurrentPlayTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mp3_player);

        // The intent must carry an ObjectInfo under the key "Object".
        ObjectInfo objectInfo = (ObjectInfo)getIntent().getSerializableExtra("Object");
        // The path is the project base path, then Src, Name, "." and Type; for example, Name
        // "song" and Type "mp3" end the path in "song.mp3".
        String videoPath = MyUtility.getProjectBathPath(this) + objectInfo.Src + objectInfo.Name
                + "." + objectInfo.Type;
        // When the check fails, no view is set up and mVideoView stays null, which is why onResume
        // and onPause test it.
        if (!MyUtility.checkResourceIsExist(this, videoPath)) {
            finish();
        } else {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(objectInfo.Name);
            }

            // 修改标题
            TextView textViewName = (TextView)this.findViewById(R.id.textViewName);
            textViewName.setText(objectInfo.Name);

            // 初始化旋转动画
            ImageView imageViewCover = (ImageView)this.findViewById(R.id.imageViewMp3);
            mRotateAnimator = ObjectAnimator.ofFloat(imageViewCover, "rotation", 0.0f, 360.0f);
            // A linear interpolator keeps the speed constant, so there is no slowdown at each 360°
            // wrap between repeats.
            mRotateAnimator.setInterpolator(new LinearInterpolator());
            // One turn every 3000 ms, repeated until ended or cancelled.
            mRotateAnimator.setDuration(3000).setRepeatCount(ValueAnimator.INFINITE);

            // 播放视频
            initVideoView(videoPath);
        }
    }

    /**
     * Attaches the controller, loads the URI and starts playback, then adds the completion and
     * play/pause listeners and shows the controller after a delay.
     */
    private void initVideoView(String videoPath) {
        mVideoView = (CustomVideoView) this.findViewById(R.id.videoView);
        mMediaController = new MyMediaController(this);
        try {
            mVideoView.setMediaController(mMediaController);
            mVideoView.setVideoURI(Uri.parse(videoPath));
            mVideoView.setKeepScreenOn(true);
            mVideoView.requestFocus();
            mVideoView.start();
            mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Rewinds to 1 ms so the next play starts from the beginning.
                    mVideoView.seekTo(1);
                    mCurrentPlayTime = 0;
                    // Ending the animator leaves the cover at 360°, which looks the same as 0°,
                    // and with mCurrentPlayTime at 0 the next play starts a fresh spin.
                    mRotateAnimator.end();
                }
            });
            mVideoView.setPlayPauseListener(new CustomVideoView.PlayPauseListener() {
                @Override
                public void onPlay() {
                    // start() resets the animator to time 0, so the saved time must be set after
                    // it, not before.
                    mRotateAnimator.start();
                    mRotateAnimator.setCurrentPlayTime(mCurrentPlayTime);
                }

                @Override
                public void onPause() {
                    // The time is read before cancel() stops the animator.
                    mCurrentPlayTime = mRotateAnimator.getCurrentPlayTime();
                    mRotateAnimator.cancel();
                }
            });
            // After 1000 ms the controller is shown with timeout 0, meaning it never hides on its
            // own.
            mVideoView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mMediaController.show(0);
                }
            }, 1000);
        } catch (Exception e) {
            // On any failure the activity stays open and only a short error toast appears.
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
        // Only pauses when the view is playing.
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // The controller has its own window, which must go with the activity's.
        if (mMediaController != null) {
            mMediaController.hide();
        }
        super.onDestroy();
    }

    /**
     * Controller that never hides while the activity stays, and closes the activity on Back.
     */
    private class MyMediaController extends MediaController {

        public MyMediaController(Context context) {
            super(context);
        }

        @Override
        public void setMediaPlayer(MediaPlayerControl player) {
            super.setMediaPlayer(player);
            // Shows the controller as soon as a player is attached.
            show();
        }

        @Override
        public void hide() {
            // Any hide request, including the automatic one, just reshows it with no timeout, until
            // the activity goes away.
            if (isFinishing() || isChangingConfigurations()) {
                // Only a finishing activity or a configuration change lets the controller truly
                // hide.
                super.hide();
            } else {
                show(0);
            }
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Every key is consumed because the method always returns true. Back closes the
            // activity, and other keys have no effect.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                finish();
            }
            return true;
        }
    }
}
