/*
 * Tests the photo-receive service over a real loopback socket. The first test stores a port
 * preference and starts the service. It then connects as a client and sends a sender name, a file
 * name and a length-prefixed JPEG. It waits for a notification and checks the saved file name, the
 * notification text and the viewer intent. The second test starts the service with no port set and
 * expects a zero result and a toast asking for a port.
 */
package com.raldelio.geobookar.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReceivePhotoServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void savesPushedPhotoAndNotifies() throws Exception {
        // Binding port 0 lets the OS pick a free port, which is closed again so the service can
        // bind it.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        // The port is stored as a string, as a text preference holds it, and commit writes it
        // synchronously before the service reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_port", "" + port).commit();
        ServiceController<ReceivePhotoService> service =
                Robolectric.buildService(ReceivePhotoService.class).create().startCommand(0, 1);

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Socket socket = null;
        // The service listens on its own thread, so connecting is retried up to 50 times at 100 ms
        // intervals, about 5 s in total.
        for (int i = 0; socket == null && i < 50; i++) {
            try {
                socket = new Socket("127.0.0.1", port);
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        // The wire order the service must read is: writeUTF sender (2-byte length plus modified
        // UTF-8), writeUTF file name, a 4-byte big-endian byte count, then the raw bytes.
        out.writeUTF("pad1");
        out.writeUTF("a.jpg");
        out.writeInt(jpeg.size());
        out.write(jpeg.toByteArray());
        out.flush();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // This polls for up to 100 × 100 ms, about 10 s, until the first notification is posted.
        for (int i = 0; i < 100 && shadowOf(nm).size() == 0; i++) {
            Thread.sleep(100);
        }
        // Cleanup runs before the asserts, so a failing assert cannot skip it.
        socket.close();
        service.destroy();
        // The stored name is sender, underscore, file name ("pad1" + "_" + "a.jpg"), placed in the
        // receive folder.
        File photo = new File(app.getExternalFilesDir(null) + "/photo/receive/pad1_a.jpg");
        assertTrue(photo.length() > 0);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("照片推送", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("pad1 发送来一张照片", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent returns the intent wrapped inside the notification's PendingIntent.
        Intent viewer = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ShowPhotoListActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("file://" + photo.getPath(), viewer.getStringExtra("image_urls"));
        // This flag tells the viewer it is showing received photos.
        assertTrue(viewer.getBooleanExtra("isViewReceivePhotos", false));
    }

    @Test
    public void withoutPortAsksForOneAndDoesNotListen() {
        ReceivePhotoService service = Robolectric.buildService(ReceivePhotoService.class).create().get();
        // No server_port is set in this test. A return of 0 equals
        // Service.START_STICKY_COMPATIBILITY.
        assertEquals(0, service.onStartCommand(null, 0, 1));
        assertEquals("请配置服务端接收数据的端口号！", ShadowToast.getTextOfLatestToast());
    }
}
