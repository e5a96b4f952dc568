package com.raldelio.geobookar.utility;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.raldelio.geobookar.R;
import com.raldelio.geobookar.model.*;
import com.raldelio.geobookar.photo.ShowPhotoListActivity;

import java.io.*;
import java.util.List;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyUtilityTest {

    /**
     * JUnit makes a new test instance per test, so each test gets a fresh host.
     */
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The modification time in milliseconds is what orders the photos.
     */
    private File photo(String folder, String name, long time) throws Exception {
        File f = new File(host.getExternalFilesDir(null) + folder + name);
        f.getParentFile().mkdirs();
        f.createNewFile();
        f.setLastModified(time);
        return f;
    }

    @Test
    public void savedPhotosOpenInViewerNewestFirst() throws Exception {
        File older = photo("/photo/save/", "a.jpg", 1000000), newer = photo("/photo/save/", "b.jpg", 2000000);
        MyUtility.gotoViewPhotosActivity(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        // The newer file (2000000 ms) comes before the older one (1000000 ms), joined by a comma.
        assertEquals("file://" + newer + ",file://" + older, intent.getStringExtra("image_urls"));
        ShowPhotoListActivity a = Robolectric.buildActivity(ShowPhotoListActivity.class, intent).setup().get();
        TextView page = (TextView) a.findViewById(R.id.textpage);
        assertEquals("1/2", page.getText().toString());
        ((ViewPager) a.findViewById(R.id.viewPagerPhotos)).setCurrentItem(1);
        assertEquals("2/2", page.getText().toString());
    }

    @Test
    public void photoUrlListsAreNewestFirstFilesOnly() throws Exception {
        // With no photos the list is an empty string, the viewer is not started and a toast is
        // shown.
        assertEquals("", MyUtility.getPhotoReceiveURLs(host));
        MyUtility.gotoViewPhotosActivity(host);
        assertEquals("还没有照片！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host).getNextStartedActivity());
        File older = photo("/photo/receive/", "p_a.jpg", 1000000), newer = photo("/photo/receive/", "p_b.jpg", 3000000);
        // A subdirectory in the folder is left out of the list.
        new File(older.getParent(), "dir").mkdir();
        assertEquals("file://" + newer + ",file://" + older, MyUtility.getPhotoReceiveURLs(host));
    }

    @Test
    public void pathsIconsAndDetailPageByType() {
        String data = MyUtility.getDataBathPath(host);
        // The data path ends in "/" so names can be appended directly.
        assertTrue(data.endsWith("/"));
        // The project base is the data path plus "GeoBookRes71/".
        assertEquals(data + "GeoBookRes71/basic/category.xml", MyUtility.getProjectConfigFilePath(host));
        assertEquals(R.drawable.ic_res_type_mp3, MyUtility.getResourceTypeIconId("mp3"));
        assertEquals(R.drawable.ic_res_type_mp4, MyUtility.getResourceTypeIconId("mp4"));
        assertEquals(R.drawable.ic_res_type_img, MyUtility.getResourceTypeIconId("img"));
        ObjectInfo o = new ObjectInfo();
        o.Type = "img";
        for (String src : new String[]{"i/a.jpg", "i/b.jpg"}) {
            ImageInfo image = new ImageInfo();
            image.Src = src;
            o.images.add(image);
        }
        MyUtility.gotoDetailPage(host, o);
        Intent intent = shadowOf(host).getNextStartedActivity();
        String p = "file://" + data + "GeoBookRes71/";
        assertEquals(p + "i/a.jpg," + p + "i/b.jpg", intent.getStringExtra("image_urls"));
        assertEquals(0, intent.getIntExtra("position", -1));
        // A type with no matching viewer starts nothing.
        o.Type = "txt";
        MyUtility.gotoDetailPage(host, o);
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void knowledgeObjectsOfOneSectionWithTheirImages() throws Exception {
        // Without objects.xml the result is null, not an empty list.
        assertNull(MyUtility.getKnowledgeObjects(host, "s1"));
        File f = new File(MyUtility.getProjectBathPath(host) + "basic/objects.xml");
        f.getParentFile().mkdirs();
        FileWriter w = new FileWriter(f);
        // o1 and o3 are in s1 and o2 is in s2, so 2 objects come back in document order.
        w.write("<objects><object ID=\"o1\" SectionID=\"s1\" Page=\"3\" Type=\"img\"><image Src=\"a\"/><image Src=\"b\" Name=\"n\" Text=\"t\"/></object>"
                + "<object ID=\"o2\" SectionID=\"s2\"><image Src=\"x\"/></object><object ID=\"o3\" SectionID=\"s1\" Type=\"mp3\"/></objects>");
        w.close();
        List<ObjectInfo> list = MyUtility.getKnowledgeObjects(host, "s1");
        assertEquals(2, list.size());
        assertEquals("3", list.get(0).Page);
        assertEquals(2, list.get(0).images.size());
        assertEquals("b", list.get(0).images.get(1).Src);
        // an absent Name or Text keeps the model's empty default, a given one is read
        assertEquals("", list.get(0).images.get(0).Name);
        assertEquals("", list.get(0).images.get(0).Text);
        assertEquals("t", list.get(0).images.get(1).Text);
        assertEquals("o3", list.get(1).ID);
        // An object with no image elements gets an empty list, not null.
        assertTrue(list.get(1).images.isEmpty());
    }
}
