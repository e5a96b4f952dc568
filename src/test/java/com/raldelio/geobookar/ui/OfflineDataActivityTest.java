/*
 * Tests the offline-data screen against a local BookServer that listens on the port in the
 * net_path string. The screen lists four packages of one book. The tests tap a row and then a
 * popup button, hand the started intent to DownloadService through a parcel, and poll the row's
 * state text. The cases are listing, no server, download then delete, delete during a slow
 * download, a server that is gone, a package that is not a zip, and pause followed by a resume
 * that uses an HTTP Range. The helpers share the server and activity fields, open must run before
 * any row helper, and stopServer shuts the server down after each test.
 */
package com.raldelio.geobookar.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.raldelio.geobookar.R;
import com.raldelio.geobookar.download.DownloadService;
import com.raldelio.geobookar.utility.MyUtility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import bookserver.BookServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // room for all four rows
public class OfflineDataActivityTest {
    /**
     * This folder holds the book's download.json and its zip packages. The tests read it to copy
     * the listing and to get the expected bytes.
     */
    private static final String DATA = "stubs/bookserver/data/GeoBookRes71/";
    private BookServer server;
    private OfflineDataActivity activity;

    @After
    public void stopServer() {
        // This is null when a test started no server or stopped it itself.
        if (server != null) server.stop();
    }

    /**
     * msPerKB throttles serving: 0 is full speed, and 200 makes a 12 KB file take about 12 × 200 =
     * 2400 ms.
     */
    private void startServer(int msPerKB) throws Exception {
        startServer("stubs/bookserver/data", msPerKB);
    }

    private void startServer(String root, int msPerKB) throws Exception {
        // The port comes from the app's own net_path URL, so the screen's requests reach this
        // server.
        Uri netPath = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.net_path));
        server = new BookServer(netPath.getPort(), root, msPerKB);
    }

    /** Runs the main looper (and lets workers run) until the condition holds, at most about 10 s. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(20);
        }
        // Asserting again after the loop makes a timeout fail here, clearly, instead of later on a
        // missing view.
        assertTrue(condition.getAsBoolean());
    }

    /** Opens the screen; its pull-to-refresh header scrolls with no duration (time stands still while the looper runs). */
    private void open() {
        activity = Robolectric.buildActivity(OfflineDataActivity.class).setup().get();
        activity.mPtrFrame.setDurationToClose(0);
        activity.mPtrFrame.setDurationToCloseHeader(0);
    }

    private void openList() throws InterruptedException {
        open();
        // The test waits on laid-out children, not just on an adapter, because text() reads child
        // views.
        waitFor(() -> activity.mListView.getChildCount() == 4);
    }

    private void refresh() throws InterruptedException {
        // A finished refresh is recognized by a new adapter instance replacing this one.
        ListAdapter old = activity.mListView.getAdapter();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the last refresh ends
        activity.mPtrFrame.autoRefresh();
        waitFor(() -> activity.mListView.getAdapter() != old && activity.mListView.getChildCount() == 4);
    }

    private String text(int row, int id) {
        // Idling first lets pending state updates reach the row before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) activity.mListView.getChildAt(row).findViewById(id)).getText().toString();
    }

    private String state(int row) {
        return text(row, R.id.itemTextViewState);
    }

    /** Taps the row, then the popup menu's button. */
    private void tap(int row, int buttonId) {
        activity.mListView.performItemClick(activity.mListView.getChildAt(row), row, row);
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        Button button = menu.findViewById(buttonId);
        // Requiring the button to be visible makes a tap on an action the popup hides fail the
        // test.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the intent the screen started to the service, as Android would: a copy by way of a parcel. */
    private ServiceController<DownloadService> deliver(ServiceController<DownloadService> service) {
        // The parcel round trip makes the service get a new Intent instance, not the one the
        // activity built.
        Parcel parcel = Parcel.obtain();
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().writeToParcel(parcel, 0);
        // The position is rewound to 0 before reading, or createFromParcel would read past the
        // written data.
        parcel.setDataPosition(0);
        android.content.Intent intent = android.content.Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The first command creates the service with startId 1. Later commands go to the same
        // instance with startId 2, so pause and delete reach the service running the download.
        if (service == null) {
            return Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        }
        return service.withIntent(intent).startCommand(0, 2);
    }

    @Test
    public void listShowsThePackagesOfTheBook() throws Exception {
        startServer(0);
        openList();
        assertEquals("基础数据", text(0, R.id.itemTextViewName));
        assertEquals("1.55K", text(0, R.id.itemTextViewSize));
        assertEquals("最新版本：2026年12月01日", text(0, R.id.itemTextViewLatestDate));
        // The offline date is empty while a package is not downloaded.
        assertEquals("", text(0, R.id.itemTextViewOfflineDate));
        assertEquals("未下载", state(0));
        assertEquals("音频", text(2, R.id.itemTextViewName));
        assertEquals("12.13K", text(2, R.id.itemTextViewSize));
        assertEquals("最新版本：2026年12月10日", text(3, R.id.itemTextViewLatestDate));
    }

    @Test
    public void noAnswerShowsToastAndNoList() throws Exception {
        open();
        // No server is started here, so the listing request fails.
        waitFor(() -> "网络错误，请检查网络！".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(activity.mListView.getAdapter());
    }

    @Test
    public void downloadUnzipsThenDeleteRemoves() throws Exception {
        startServer(0);
        openList();
        tap(0, R.id.btnDownloadStart);
        ServiceController<DownloadService> service = deliver(null);
        // state() goes through text(), which idles the looper, so progress posted by the worker
        // shows up between polls.
        waitFor(() -> state(0).equals("下载完成"));
        File basic = new File(MyUtility.getProjectBathPath(activity) + "basic");
        // The package is unpacked into the project base under its own folder, here basic.
        assertTrue(new File(basic, "category.xml").isFile());
        assertTrue(new File(basic, "thumb/o1.jpg").isFile());
        assertEquals("当前版本：2026年12月01日", text(0, R.id.itemTextViewOfflineDate));

        tap(0, R.id.btnDownloadDelete);
        // The asserts follow with no wait, so the delete must take effect within this start
        // command.
        deliver(service);
        assertFalse(basic.exists());
        assertEquals("未下载", state(0));
        assertEquals("删除成功!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteDuringDownloadStaysDeletedAndStartDownloadsAgain() throws Exception {
        // At 200 ms per KB the download is still running when the delete arrives.
        startServer(200);
        openList();
        tap(2, R.id.btnDownloadStart);
        ServiceController<DownloadService> service = deliver(null);
        waitFor(() -> state(2).startsWith("正在下载"));
        tap(2, R.id.btnDownloadDelete);
        deliver(service);
        // For 20 × 50 ms = 1 s the row must stay not downloaded, so late progress from the
        // stopping worker must not overwrite it.
        for (int i = 0; i < 20; i++) { // the worker winds down after its current read
            Thread.sleep(50);
            assertEquals("未下载", state(2));
        }
        // A new start on the same service runs the download again from scratch through to unzip.
        tap(2, R.id.btnDownloadStart);
        deliver(service);
        waitFor(() -> state(2).equals("下载完成"));
        assertTrue(new File(MyUtility.getProjectBathPath(activity) + "audio/地图的阅读.mp3").isFile());
    }

    @Test
    public void downloadThatFailsShowsTheError() throws Exception {
        startServer(0);
        openList();
        // The list is already loaded, so only the download request meets the stopped server.
        // Setting the field to null keeps stopServer from stopping it twice.
        server.stop();
        server = null;
        tap(0, R.id.btnDownloadStart);
        deliver(null);
        waitFor(() -> state(0).equals("未知错误"));
    }

    @Test
    public void packageThatDoesNotUnzipShowsTheErrorAndIsNotKept() throws Exception {
        // A temporary root holds a book folder of the same name, so the request paths match.
        File book = new File(Files.createTempDirectory("books").toFile(), "GeoBookRes71");
        book.mkdirs();
        // The real listing is copied so the four rows still appear.
        Files.copy(new File(DATA + "download.json").toPath(), new File(book, "download.json").toPath());
        // All-zero bytes cannot be opened as a zip, so unzipping fails after the download.
        Files.write(new File(book, "basic.zip").toPath(), new byte[1584]); // not a zip
        startServer(book.getParent(), 0);
        openList();
        tap(0, R.id.btnDownloadStart);
        deliver(null);
        waitFor(() -> state(0).equals("未知错误"));
        // After a refresh the row reads not downloaded, so a package that failed to unzip is not
        // recorded as downloaded.
        refresh();
        assertEquals("未下载", state(0));
    }

    @Test
    public void pauseKeepsTheBytesAndStartResumesWithRange() throws Exception {
        startServer(200); // audio.zip (12 KB) then takes over two seconds
        openList();
        tap(2, R.id.btnDownloadStart);
        ServiceController<DownloadService> service = deliver(null);
        waitFor(() -> state(2).startsWith("正在下载"));
        tap(2, R.id.btnDownloadPause);
        deliver(service);
        // The state is checked right after the pause command, and on failure the message shows the
        // actual text.
        assertTrue(state(2), state(2).startsWith("下载暂停"));
        Thread.sleep(300); // the worker stops after its current read

        refresh(); // the stored record shows as paused
        // The percent must be 1 to 99, a first digit 1-9 with at most one more digit, so some
        // bytes were kept but not all.
        assertTrue(state(2).matches("下载暂停（已下载[1-9]\\d?%）"));

        // The server's request log goes to System.out, so it is captured during the resume and
        // restored in finally even if the wait fails.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            tap(2, R.id.btnDownloadStart);
            deliver(service);
            waitFor(() -> state(2).equals("下载完成"));
        } finally {
            System.setOut(out);
        }
        // (?s) lets . cross newlines. The log must show audio.zip requested with bytes=N- for some
        // N ≥ 1 and answered 206, that is a resume from an offset.
        assertTrue(log.toString(), log.toString().matches("(?s).*audio\\.zip bytes=[1-9]\\d*- -> 206.*"));
        // The extracted file must equal the zip entry byte for byte, so the resumed part joined
        // the kept bytes correctly.
        try (ZipFile zip = new ZipFile(DATA + "audio.zip")) {
            assertArrayEquals(zip.getInputStream(zip.getEntry("地图的阅读.mp3")).readAllBytes(),
                    Files.readAllBytes(new File(MyUtility.getProjectBathPath(activity) + "audio/地图的阅读.mp3").toPath()));
        }

        refresh(); // the stored record shows as complete
        assertEquals("下载完成", state(2));
        // The offline date shows the package's version date once it is downloaded.
        assertEquals("当前版本：2026年12月05日", text(2, R.id.itemTextViewOfflineDate));
    }
}
