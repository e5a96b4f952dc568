/*
 * Drives the app end to end under Robolectric against a local book server that serves the stubs
 * data folder on the port named in the net_path string. The test starts the splash and follows the
 * activity it launches into the main screen. If the main screen finishes at once, it goes on to
 * the offline data list, downloads the first entry by running the download service by hand, and
 * builds a new main screen. It then prints the action bar title and subtitle, the drawer's groups
 * and children, and the rows of the first section's list. The server is stopped even when a step
 * fails.
 */
package com.raldelio.geobookar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.raldelio.geobookar.download.DownloadService;
import com.raldelio.geobookar.ui.NavigationDrawerActivity;
import com.raldelio.geobookar.ui.OfflineDataActivity;
import com.raldelio.geobookar.ui.SplashActivity;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import bookserver.BookServer;

/**
 * The start: with the stand-in book server running, launches the app at its splash under
 * Robolectric, as a fresh install; the main screen sends it to the offline data list, where the
 * book's basic data is downloaded; then prints what the main screen shows.
 * Run: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class AppStart {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        // The port is taken from the app's net_path URL so that the app's requests reach this
        // server.
        BookServer server = new BookServer(Uri.parse(app.getString(R.string.net_path)).getPort(),
                "stubs/bookserver/data", 0);
        try {
            final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // The splash launches the next screen through looper work, so the test polls for the
            // intent instead of reading it at once.
            Intent next = waitForStart(splash);
            NavigationDrawerActivity main = Robolectric.buildActivity(NavigationDrawerActivity.class, next).setup().get();
            // When the main screen finishes during setup, its latest toast is printed and the test
            // follows the screen it starts instead.
            if (main.isFinishing()) {
                System.out.println("main screen: " + ShadowToast.getTextOfLatestToast());
                final OfflineDataActivity offline = Robolectric.buildActivity(OfflineDataActivity.class,
                        waitForStart(main)).setup().get();
                // Zero close durations let the pull-to-refresh header close without waiting on its
                // animation.
                offline.mPtrFrame.setDurationToClose(0);
                offline.mPtrFrame.setDurationToCloseHeader(0);
                // The rows appear only once the list has been filled from the server.
                waitFor(() -> offline.mListView.getChildCount() > 0);
                printRows("OfflineDataActivity", offline.mListView);

                // Clearing the services started so far makes getNextStartedService below return
                // the service started by the download button.
                shadowOf(app).clearStartedServices(); // the main screen's ReceivePhotoService
                offline.mListView.performItemClick(offline.mListView.getChildAt(0), 0, 0);
                // The item click opens a popup window, and its start button asks for the download
                // service.
                shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btnDownloadStart).performClick();
                // Robolectric records started services but does not run them, so the service is
                // built from the recorded intent and its start command is called here with start
                // id 1.
                Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
                // Waits until the first row's state text shows the download-finished string.
                waitFor(() -> ((TextView) offline.mListView.getChildAt(0).findViewById(R.id.itemTextViewState))
                        .getText().toString().equals("下载完成"));
                printRows("OfflineDataActivity after downloading " + offline.files.get(0).name, offline.mListView);
                // This new main screen is built without an intent now that the book's data has
                // been downloaded.
                main = Robolectric.buildActivity(NavigationDrawerActivity.class).setup().get();
            }

            System.out.println(main.getClass().getSimpleName() + ": " + main.getSupportActionBar().getTitle()
                    + " / " + main.getSupportActionBar().getSubtitle());
            // Drawer groups and children are maps, and their Name entries are printed with one
            // indent level more for children.
            ExpandableListAdapter drawer = ((ExpandableListView) main.findViewById(R.id.elistview)).getExpandableListAdapter();
            for (int i = 0; i < drawer.getGroupCount(); i++) {
                System.out.println("  " + ((Map<?, ?>) drawer.getGroup(i)).get("Name"));
                for (int j = 0; j < drawer.getChildrenCount(i); j++) {
                    System.out.println("    " + ((Map<?, ?>) drawer.getChild(i, j)).get("Name"));
                }
            }
            ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
            // The first page's fragment must already have a view, which setup has created, before
            // its object list is read.
            printRows("rows of the first section", (ListView) ((FragmentPagerAdapter) pager.getAdapter())
                    .getItem(0).getView().findViewById(R.id.listViewObject));
        } finally {
            server.stop();
        }
    }

    private Intent waitForStart(final Activity activity) throws InterruptedException {
        final Intent[] next = new Intent[1];
        // getNextStartedActivity consumes the intent it returns, so it is stored inside the
        // condition at the moment it is seen.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Runs the main looper, and lets the workers run, until the condition holds (a minute at most). */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 3000 rounds of 20 ms real sleep make about a minute of wall time at most.
        for (int i = 0; i < 3000; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            // Advancing the looper clock runs posted and delayed main-thread work, and the sleep
            // gives background threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(20);
        }
        throw new AssertionError("the app did not get there in time");
    }

    /** Prints the texts of each row, separated by " | ". */
    private void printRows(String title, ListView list) {
        System.out.println(title + ":");
        // Each row view is built fresh from the adapter with no recycled view, so rows off screen
        // are printed too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder row = new StringBuilder("  ");
            appendTexts(list.getAdapter().getView(i, null, list), row);
            System.out.println(row);
        }
    }

    private void appendTexts(View view, StringBuilder out) {
        // Only visible TextViews with text count. The separator is added only once the builder is
        // longer than its two-space indent, so texts A and B give "  A | B".
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().length() > 0) {
            out.append(out.length() > 2 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
