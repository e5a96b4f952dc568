/*
 * Tests the splash and main drawer screens against book files written under the project base path.
 * write puts UTF-8 XML under that path, and settle steps the drawer's slide. openBook writes a
 * contents file with two chapters and three sections, then launches the main screen. The tests
 * check the following: the splash creates a folder per book id before opening the main screen; the
 * contents fill the drawer and pager; toolbar and section taps open and close the drawer; a
 * missing contents file sends the user to the offline-data screen; and a section page lists its
 * objects and opens them by type.
 */
package com.raldelio.geobookar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raldelio.geobookar.R;
import com.raldelio.geobookar.model.ObjectInfo;
import com.raldelio.geobookar.utility.MyUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * The path is relative to the project base and parent folders are created. The text is written
     * as UTF-8, which an XML file without a declaration is read as, so the Chinese names survive
     * parsing.
     */
    private void write(String path, String text) throws Exception {
        File file = new File(MyUtility.getProjectBathPath(ctx) + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Robolectric draws nothing, so the drawer's slide is stepped here as drawing would. */
    private static void settle(DrawerLayout drawerLayout) {
        // Forty steps of 50 ms give 2 s of looper time, and each computeScroll moves the drawer
        // one step as a draw pass would.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawerLayout.computeScroll();
        }
    }

    private NavigationDrawerActivity openBook() throws Exception {
        // Chapter c1 holds s1 and s2, and c2 holds s3, which makes 2 drawer groups and 3 pager
        // pages, one per section.
        write("basic/category.xml", "<category><chapter ID=\"c1\" Name=\"第一章 地球\">"
                + "<section ID=\"s1\" Name=\"第一节 地球的形状\"/><section ID=\"s2\" Name=\"第二节 地球的运动\"/></chapter>"
                + "<chapter ID=\"c2\" Name=\"第二章 地图\"><section ID=\"s3\" Name=\"第一节 地图的阅读\"/></chapter></category>");
        return Robolectric.buildActivity(NavigationDrawerActivity.class).setup().get();
    }

    @Test
    public void splashMakesBookFoldersThenOpensMainScreen() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = null;
        // the data check runs on a worker: wait for it, a minute at most
        for (int i = 0; i < 1000 && next == null; i++) {
            // The real sleep lets the worker thread run, and idleFor advances looper time so
            // delayed posts on the main thread fire.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(splash.get()).getNextStartedActivity();
        }
        assertEquals(NavigationDrawerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        // Every id in the book_ids array must have a directory under the data base path.
        for (String book : ctx.getResources().getStringArray(R.array.book_ids)) {
            assertTrue(new File(MyUtility.getDataBathPath(ctx) + book).isDirectory());
        }
    }

    @Test
    public void contentsFillDrawerAndPagerAndSectionTapShowsItsPage() throws Exception {
        NavigationDrawerActivity main = openBook();
        ExpandableListView drawer = (ExpandableListView) main.findViewById(R.id.elistview);
        // Drawer groups are chapters (2), and group 0's children are c1's sections (2).
        assertEquals(2, drawer.getExpandableListAdapter().getGroupCount());
        assertEquals(2, drawer.getExpandableListAdapter().getChildrenCount(0));
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        // On opening, the title is the first chapter and the subtitle its first section.
        assertEquals("第一章 地球", main.getSupportActionBar().getTitle());
        assertEquals("第一节 地球的形状", main.getSupportActionBar().getSubtitle());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_sub_clothes).getVisibility());

        // two rounds: the toolbar button opens the drawer, a section tap closes it
        DrawerLayout drawerLayout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        for (int round = 0; round < 2; round++) {
            // The navigation button is searched anew each round, taking the last visible
            // ImageButton child, so the test does not depend on the same view surviving a drawer
            // close.
            ImageButton navButton = null;
            Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                if (toolbar.getChildAt(i) instanceof ImageButton && toolbar.getChildAt(i).getVisibility() == View.VISIBLE) {
                    navButton = (ImageButton) toolbar.getChildAt(i);
                }
            }
            assertNotNull("drawer button is gone in round " + round, navButton);
            navButton.performClick();
            settle(drawerLayout);
            assertTrue(drawerLayout.isDrawerOpen(drawer));
            // While the drawer is open, the title switches to the contents label.
            assertEquals("目录", main.getSupportActionBar().getTitle());

            // With both groups expanded, flat positions run c1=0, s1=1, s2=2, c2=3, s3=4, so 4 is
            // the third section and pager page 2.
            drawer.performItemClick(null, 4, 0);
            settle(drawerLayout);
            assertEquals(2, pager.getCurrentItem());
            assertEquals("第二章 地图", main.getSupportActionBar().getTitle());
            assertEquals("第一节 地图的阅读", main.getSupportActionBar().getSubtitle());
        }
    }

    @Test
    public void withoutContentsTheOfflineDataScreenOpens() {
        // No contents file is written in this test.
        NavigationDrawerActivity main = Robolectric.buildActivity(NavigationDrawerActivity.class).setup().get();
        assertEquals(ctx.getString(R.string.tip_category_not_exist), ShadowToast.getTextOfLatestToast());
        assertEquals(OfflineDataActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void sectionRowsShowObjectsAndOpenThemByType() throws Exception {
        // o1 and o2 belong to s1 and o3 to s2, so the first page lists 2 rows. Only o1 has an
        // image element.
        write("basic/objects.xml", "<objects><object ID=\"o1\" SectionID=\"s1\" Name=\"地球仪\" Page=\"3\" Type=\"img\" Src=\"\">"
                + "<image ID=\"i1\" Name=\"a\" Src=\"images/o1_1.jpg\" Type=\"jpg\" Text=\"t\"/></object>"
                + "<object ID=\"o2\" SectionID=\"s1\" Name=\"地球自转\" Page=\"5\" Type=\"mp4\" Src=\"video/\"/>"
                + "<object ID=\"o3\" SectionID=\"s2\" Name=\"公转\" Page=\"8\" Type=\"mp3\" Src=\"audio/\"/></objects>");
        // The thumbnail is looked up as basic/thumb/<object ID>.jpg. The decoder detects the
        // format from the bytes, so PNG data under a .jpg name still decodes.
        File thumb = new File(MyUtility.getProjectBathPath(ctx) + "basic/thumb/o1.jpg");
        thumb.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(thumb)) {
            android.graphics.Bitmap.createBitmap(4, 3, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        NavigationDrawerActivity main = openBook();
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        // Page 0 is the fragment for section s1.
        ListView list = (ListView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView()
                .findViewById(R.id.listViewObject);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("地球仪", ((TextView) row.findViewById(R.id.itemName)).getText().toString());
        // The page number is shown with a "P" prefix.
        assertEquals("P3", ((TextView) row.findViewById(R.id.itemPageNumber)).getText().toString());
        assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.itemThumbImg)).getDrawable()).getBitmap());

        // Row 1 is o2, of type mp4, which must open the video player with the object passed as the
        // serializable "Object" extra.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ResVideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("o2", ((ObjectInfo) intent.getSerializableExtra("Object")).ID);
    }
}
