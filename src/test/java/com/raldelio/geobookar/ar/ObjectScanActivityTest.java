/*
 * Checks that the scan screen opens an object's viewer when a target named by that object's ID
 * comes into view, once for each appearance. The test writes a two-object book and one audio file
 * into the current book's folder, and builds the activity. It takes the GL view's renderer by
 * reflection, then draws frames by hand after setting which targets the Renderer reports in view.
 */
package com.raldelio.geobookar.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import com.raldelio.geobookar.R;
import com.raldelio.geobookar.model.ObjectInfo;
import com.raldelio.geobookar.ui.ResMP3PlayerActivity;
import com.raldelio.geobookar.utility.MyUtility;
import com.vuforia.Renderer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ObjectScanActivityTest {

    // A target that comes into view opens its object once; unknown names open nothing.
    @Test
    public void newlyFoundTargetOpensItsObjectOnce() throws Exception {
        String project = MyUtility.getProjectBathPath(RuntimeEnvironment.getApplication());
        new File(project + "basic").mkdirs();
        new File(project + "audio").mkdirs();
        Files.write(new File(project + "basic/objects.xml").toPath(), ("<objects>"
                + "<object ID=\"o1\" SectionID=\"s1\" Name=\"river\" Page=\"3\" Type=\"img\" Src=\"\"/>"
                + "<object ID=\"o2\" SectionID=\"s2\" Name=\"song\" Page=\"5\" Type=\"mp3\" Src=\"audio/\"/>"
                + "</objects>").getBytes("UTF-8"));
        // Only the mp3 object gets a file on disk; the image object has an empty Src.
        Files.write(new File(project + "audio/song.mp3").toPath(), new byte[16]);

        ObjectScanActivity activity = Robolectric.buildActivity(ObjectScanActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // mRenderer is GLSurfaceView's private field. Reading it lets the test call onDrawFrame
        // directly without a GL thread.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(
                activity.findViewById(R.id.glSurfaceView), "mRenderer");

        // "nobody" matches no object ID, so only o2 can open a screen.
        Renderer.getInstance().setTargetsInView("nobody", "o2");
        renderer.onDrawFrame(null);
        // The looper is idled so that work posted from the frame runs before the check.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadow.getNextStartedActivity();
        assertEquals(ResMP3PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("song", ((ObjectInfo) started.getSerializableExtra("Object")).Name);
        // Exactly one screen is started for the two reported targets.
        assertNull(shadow.getNextStartedActivity());

        // A second frame with o2 still in view must start nothing.
        renderer.onDrawFrame(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadow.getNextStartedActivity());

        // out of view and back: found anew
        Renderer.getInstance().setTargetsInView();
        // A frame must be drawn with no targets in view for o2 to count as new on the next frame.
        renderer.onDrawFrame(null);
        Renderer.getInstance().setTargetsInView("o2");
        renderer.onDrawFrame(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("o2", ((ObjectInfo) shadow.getNextStartedActivity()
                .getSerializableExtra("Object")).ID);
        // The Renderer instance is shared, so it is emptied for later tests.
        Renderer.getInstance().setTargetsInView();
    }
}
