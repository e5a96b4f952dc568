/*
 * Tests the image, MP3 and video viewer screens as MyUtility.gotoDetailPage opens them from a
 * blank host activity. object builds an ObjectInfo whose image names and texts derive from each
 * Src. file creates empty files under the project base, since the viewers check only that a file
 * exists. open asserts which screen was started and builds it from that intent. The tests cover
 * the image counter, titles and panel toggle, the MP3 cover spin, hiding the video action bar by
 * tap, and missing files finishing each viewer.
 */
package com.raldelio.geobookar.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.*;
import android.widget.*;

import com.nineoldandroids.animation.ObjectAnimator;
import com.raldelio.geobookar.R;
import com.raldelio.geobookar.model.*;
import com.raldelio.geobookar.utility.MyUtility;

import java.io.File;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ResViewersTest {

    /**
     * Each image s gets Name "T"+s and Text " X"+s+" ". The padding spaces let the tests see how
     * the viewer trims the text.
     */
    private static ObjectInfo object(String type, String src, String name, String... images) {
        ObjectInfo o = new ObjectInfo();
        o.Type = type;
        o.Src = src;
        o.Name = name;
        for (String s : images) {
            ImageInfo i = new ImageInfo();
            i.Src = s;
            i.Name = "T" + s;
            i.Text = " X" + s + " ";
            o.images.add(i);
        }
        return o;
    }

    private static File file(String rel) throws Exception {
        File f = new File(MyUtility.getProjectBathPath(RuntimeEnvironment.getApplication()) + rel);
        f.getParentFile().mkdirs();
        // An empty file is enough. If the file already exists, createNewFile leaves it as it is.
        f.createNewFile();
        return f;
    }

    // Opens the object as the app does, then builds the screen that was started.
    private static <T extends Activity> T open(Class<T> cls, ObjectInfo o) {
        // A plain Activity serves as host only to record the intent that gotoDetailPage starts.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MyUtility.gotoDetailPage(host, o);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void imagesShowTextsCounterAndTapTogglesPanels() throws Exception {
        file("i/a.jpg");
        file("i/b.jpg");
        ResImagesActivity a = open(ResImagesActivity.class, object("img", "", "Obj", "i/a.jpg", "i/b.jpg"));
        assertEquals("Obj", text(a, R.id.tvObjectTitle));
        // The counter is the 1-based position over the total.
        assertEquals("1/2", text(a, R.id.textpage));
        assertEquals("Ti/a.jpg", text(a, R.id.tvImageTitle));
        ((ViewPager) a.findViewById(R.id.imageViewPager)).setCurrentItem(1);
        // Changing the page updates both the counter and the image title.
        assertEquals("2/2", text(a, R.id.textpage));
        assertEquals("Ti/b.jpg", text(a, R.id.tvImageTitle));
        assertEquals("　　Xi/b.jpg", text(a, R.id.tvContent));
        View top = a.findViewById(R.id.panelTop), bottom = a.findViewById(R.id.panelBottom);
        // A tap on the image hides both panels, and a second tap shows them again.
        a.findViewById(R.id.image).performClick();
        assertEquals(View.GONE, top.getVisibility());
        assertEquals(View.GONE, bottom.getVisibility());
        a.findViewById(R.id.image).performClick();
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(View.VISIBLE, bottom.getVisibility());
    }

    @Test
    public void mp3CoverSpinsOnlyWhilePlaying() throws Exception {
        File f = file("audio/song.mp3");
        ResMP3PlayerActivity a = open(ResMP3PlayerActivity.class, object("mp3", "audio/", "song"));
        assertEquals("song", text(a, R.id.textViewName));
        CustomVideoView video = (CustomVideoView) a.findViewById(R.id.videoView);
        // The played path is project base + Src "audio/" + Name "song" + ".mp3".
        assertEquals(f.getPath(), shadowOf(video).getVideoURIString());
        // The animator is a private field, so reflection reads it.
        ObjectAnimator spin = ReflectionHelpers.getField(a, "mRotateAnimator");
        assertSame(a.findViewById(R.id.imageViewMp3), spin.getTarget());
        // Start and pause on the view itself must start and stop the spin.
        video.start();
        assertTrue(spin.isRunning());
        video.pause();
        assertFalse(spin.isRunning());
    }

    @Test
    public void videoTapHidesAndShowsActionBar() throws Exception {
        file("video/clip.mp4");
        ResVideoPlayerActivity a = open(ResVideoPlayerActivity.class, object("mp4", "video/", "clip"));
        ActionBar bar = a.getSupportActionBar();
        View container = a.findViewById(R.id.container);
        // One ACTION_UP event is reused for every tap.
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0);
        container.dispatchTouchEvent(up);
        assertTrue(bar.isShowing()); // not playing: hiding is refused
        ((VideoView) a.findViewById(R.id.videoView)).start();
        container.dispatchTouchEvent(up);
        assertFalse(bar.isShowing());
        // The third tap shows the bar again, and the idle runs any posted work before the check.
        container.dispatchTouchEvent(up);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bar.isShowing());
    }

    @Test
    public void missingFileFinishesTheViewer() {
        // The listed image none.jpg is never created. Each viewer type must finish, but only the
        // first toast is checked.
        assertTrue(open(ResImagesActivity.class, object("img", "", "o", "none.jpg")).isFinishing());
        assertEquals("资源文件不存在，请先下载离线数据！", ShadowToast.getTextOfLatestToast());
        assertTrue(open(ResMP3PlayerActivity.class, object("mp3", "audio/", "none")).isFinishing());
        assertTrue(open(ResVideoPlayerActivity.class, object("mp4", "video/", "none")).isFinishing());
    }
}
