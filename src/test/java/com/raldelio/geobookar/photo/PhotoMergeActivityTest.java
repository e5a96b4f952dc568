/*
 * Tests the photo-merge screen under Robolectric. The first test writes a 480x640 JPEG to the
 * cache dir and opens the activity with that path and a scene name. It then drags the photo and
 * expects the image matrix to move by exactly the drag distance. After saving, it expects a single
 * 300x360 JPEG in the save folder, a photo viewer started on that file, and the screen finishing.
 * The second test swaps in a BitmapFactory shadow so that a missing file decodes to null, and
 * expects saving to show a failure toast and leave the screen open.
 */
package com.raldelio.geobookar.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.raldelio.geobookar.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoMergeActivityTest {

    @Test
    public void dragThenSaveWritesSceneSizedJpegAndOpensViewer() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        // The bitmap goes through a real file because the activity is handed only a path and
        // decodes the photo itself.
        Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        Intent intent = new Intent().putExtra("PhotoPath", photo.getPath()).putExtra("SceneName", "scene101");
        PhotoMergeActivity a = Robolectric.buildActivity(PhotoMergeActivity.class, intent).setup().get();
        // Idling the main looper runs posted layout and loading work, so the matrix read next
        // reflects the placed photo.
        shadowOf(Looper.getMainLooper()).idle();

        ImageView view = (ImageView) a.findViewById(R.id.dragonmap_imagePhoto);
        float[] before = new float[9];
        float[] after = new float[9];
        // The matrix is captured before the drag, so the asserts compare deltas and stay
        // independent of how the activity first fits the photo.
        view.getImageMatrix().getValues(before);
        // The gesture goes down at (10,10) and moves to (40,60), a drag of 30 in x and 50 in y.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 40, 60, 0));
        view.getImageMatrix().getValues(after);
        // Translation grows by 40-10=30 and 60-10=50 with no scale applied, so the photo follows
        // the finger one to one.
        assertEquals(before[Matrix.MTRANS_X] + 30, after[Matrix.MTRANS_X], 0.01);
        assertEquals(before[Matrix.MTRANS_Y] + 50, after[Matrix.MTRANS_Y], 0.01);

        shadowOf(a).clickMenuItem(R.id.action_photo_save);
        // The save folder under the app's external files dir must hold exactly one file, the one
        // this click wrote.
        File[] saved = new File(a.getExternalFilesDir(null) + "/photo/save/").listFiles();
        assertEquals(1, saved.length);
        BitmapFactory.Options size = new BitmapFactory.Options();
        // With inJustDecodeBounds, only outWidth and outHeight are filled and no pixels are
        // decoded.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved[0].getPath(), size);
        byte[] head = new byte[2];
        // The first two bytes of a JPEG are the start-of-image marker ff d8.
        new FileInputStream(saved[0]).read(head);
        // Marker and size are joined into one string, so a failure shows both. The expected
        // 300x360 differs from the 480x640 source, so the save sets its own output size.
        assertEquals("ffd8 300x360", String.format("%02x%02x ", head[0], head[1]) + size.outWidth + "x" + size.outHeight);

        Intent viewer = shadowOf(a).getNextStartedActivity();
        assertEquals(ShowPhotoListActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("file://" + saved[0].getPath(), viewer.getStringExtra("image_urls"));
        assertTrue(a.isFinishing());
    }

    /** As on a device, a file that is not there decodes to no bitmap. */
    @Implements(BitmapFactory.class)
    public static class Decoder extends ShadowBitmapFactory {
        @Implementation
        protected static Bitmap decodeFile(String path) {
            // Only an existing path is passed on to the default shadow; any other path yields
            // null, as the javadoc describes.
            return new File(path).exists() ? ShadowBitmapFactory.decodeFile(path) : null;
        }
    }

    @Test
    @Config(shadows = Decoder.class)
    public void savingAPhotoThatIsGoneSaysSoAndStays() {
        // This cache-dir path is never created, so decoding it returns null through the Decoder
        // shadow.
        Intent intent = new Intent().putExtra("PhotoPath", RuntimeEnvironment.getApplication().getCacheDir() + "/gone.jpg").putExtra("SceneName", "scene101");
        PhotoMergeActivity a = Robolectric.buildActivity(PhotoMergeActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(a).clickMenuItem(R.id.action_photo_save);
        assertEquals("照片保存失败！", ShadowToast.getTextOfLatestToast());
        // A failed save must neither finish the screen nor leave it.
        assertFalse(a.isFinishing());
    }
}
