/*
 * Runs the camera scene screen against a shadowed Camera whose focus always succeeds and whose
 * picture callback gets a small real JPEG. The camera list is emptied before each test and then
 * filled by that test. One test checks the scene name, cover sizing, group and scene choice,
 * swiping, the flash mode cycle, and that capture opens the merge screen. The other checks
 * switching between the back and front cameras.
 */
package com.raldelio.geobookar.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrario.baselib.utility.Utility;
import com.raldelio.geobookar.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraSceneActivityTest.Device.class)
public class CameraSceneActivityTest {

    /** The device's camera: focusing succeeds and a picture is a real 64x48 JPEG. */
    @Implements(Camera.class)
    public static class Device extends ShadowCamera {
        /**
         * Robolectric fills this with the Camera being shadowed, which is handed back to the
         * callbacks.
         */
        @RealObject
        private Camera camera;

        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback cb) {
            // Calls back at once with success, on the calling thread.
            cb.onAutoFocus(true, camera);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A blank 64x48 bitmap compressed at quality 90 gives real JPEG bytes rather than an
            // empty array.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            // Only the JPEG callback is called; the shutter and raw callbacks are ignored.
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    @Before
    public void noCameras() {
        // ShadowCamera keeps camera info in static state, so it is cleared before each test to
        // stop cameras carrying over between tests.
        ShadowCamera.clearCameraInfo();
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * This is static so the switch test can pause and resume the activity it last built; each
     * start() replaces it.
     */
    private static ActivityController<CameraSceneActivity> controller;

    private static CameraSceneActivity start() {
        controller = Robolectric.buildActivity(CameraSceneActivity.class).setup();
        // One second of looper time lets posted setup, such as the cover sizing after layout,
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return controller.get();
    }

    private static void touch(View v, int action, float x) {
        // The event has time 0, y 100 and no meta state; only the action and x differ between
        // calls.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 100, 0));
    }

    @Test
    @Config(qualifiers = "h1200dp") // the scene leaves height for the covers
    public void sceneFlashAndCaptureOpenMerge() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        CameraSceneActivity a = start();
        TextView name = (TextView) a.findViewById(R.id.textViewSceneName);
        assertEquals("长城", name.getText().toString());
        // the first scene's covers take half the spare height each, after the layout
        ImageView scene = (ImageView) a.findViewById(R.id.dragonmap_scenePreview);
        int spare = scene.getHeight() - (int) Utility.getImageViewBitmapDisplayHeight(scene);
        assertTrue(spare > 0);
        // A tolerance of 1 px allows for rounding; for example, a spare height of 101 gives 50.
        assertEquals(spare / 2, a.findViewById(R.id.dragonmap_coverTop).getLayoutParams().height, 1);

        // the last scene of the first group stays chosen while the second group is shown
        ((ViewGroup) a.findViewById(R.id.dragonmap_panel_scenes)).getChildAt(3).performClick();
        ((ViewGroup) a.findViewById(R.id.rg_groups)).getChildAt(1).performClick();
        // scene103 is reported even though the second group is now on screen.
        a.findViewById(R.id.dragonmap_btn_capture).performClick();
        assertEquals("scene103", shadowOf(a).getNextStartedActivity().getStringExtra("SceneName"));
        ((ViewGroup) a.findViewById(R.id.dragonmap_panel_scenes)).getChildAt(1).performClick();
        assertEquals("沙漠", name.getText().toString());
        View preview = a.findViewById(R.id.dragonmap_scenePreview);
        // A drag from x 300 to x 100 moves on to the next scene.
        touch(preview, MotionEvent.ACTION_DOWN, 300);
        touch(preview, MotionEvent.ACTION_UP, 100);
        assertEquals("海滨", name.getText().toString());
        assertTrue(((ImageView) preview).getDrawable() != null);

        ImageView flash = (ImageView) a.findViewById(R.id.dragonmap_btn_flashMode);
        CameraPreview camera = (CameraPreview) a.findViewById(R.id.dragonmap_photoPreview);
        String modes = camera.getFlashMode();
        // Starting from auto, each click advances the mode, and the icon level follows: off gives
        // 1, on gives 2, auto gives 0.
        for (int i = 0; i < 3; i++) {
            flash.performClick();
            modes += "," + camera.getFlashMode() + flash.getDrawable().getLevel();
        }
        assertEquals("auto,off1,on2,auto0", modes);

        a.findViewById(R.id.dragonmap_btn_capture).performClick();
        Intent merge = shadowOf(a).getNextStartedActivity();
        assertEquals(PhotoMergeActivity.class.getName(), merge.getComponent().getClassName());
        assertEquals("scene203", merge.getStringExtra("SceneName"));
        // The photo file written from the JPEG bytes must not be empty.
        assertTrue(new File(merge.getStringExtra("PhotoPath")).length() > 0);
    }

    @Test
    public void switchCameraNeedsASecondCamera() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        start().findViewById(R.id.dragonmap_btn_CamereSwitch).performClick();
        // With only a back camera, switching shows a toast instead of opening another camera.
        assertEquals("没有前置摄像头！", ShadowToast.getTextOfLatestToast());

        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        CameraSceneActivity a = start();
        View flash = a.findViewById(R.id.dragonmap_btn_flashMode);
        View button = a.findViewById(R.id.dragonmap_btn_CamereSwitch);
        // Switching opens camera 1 and hides the flash button.
        button.performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.GONE, flash.getVisibility());
        controller.pause().resume(); // back from another screen on the back camera
        // Pause and resume reopen camera 0 and show the flash button again.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, flash.getVisibility());
        button.performClick();
        button.performClick();
        // Two more clicks go to the front camera and back, ending on camera 0 with the flash
        // button shown.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, flash.getVisibility());
    }
}
