/*
 * Runs a TCP server on the port stored in the default preferences and saves each photo that a
 * client pushes to it. Each start request with a port configured launches a thread that accepts
 * one connection at a time. Each connection is read as a pad name, a photo name, a byte count and
 * the image bytes; the bytes are decoded, re-encoded as JPEG into the receive folder, and
 * announced with a notification that opens the received-photo list. The thread and onDestroy share
 * serverSocket: closing it makes the blocked accept throw, which ends the thread.
 */
package com.raldelio.geobookar.photo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.raldelio.geobookar.R;
import com.raldelio.geobookar.utility.MyUtility;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/** 实现手机接收端的图片接收及文件保存工作 **/
public class ReceivePhotoService extends Service {

    /**
     * Read from the server_port preference on every start and parsed as an int by the listening
     * thread.
     */
    private String serverPort;
    /**
     * Each notification uses the current value as both its notification id and its pending-intent
     * request code, then increments it, so notifications do not replace each other.
     */
    private static int NOTICEID=0;
    private ServerSocket serverSocket = null;
    private boolean isListening=true;

    /** 按声明的长度分块读取数据，内存随实际收到的数据增长 */
    private static byte[] readBytes(DataInputStream dis, int length) throws IOException {
        if (length < 0) {
            throw new IOException("invalid length: " + length);
        }
        byte[] buf = new byte[8192];
        ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(length, buf.length));
        int remaining = length;
        while (remaining > 0) {
            int n = dis.read(buf, 0, Math.min(buf.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            bos.write(buf, 0, n);
            remaining -= n;
        }
        return bos.toByteArray();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        serverPort = preferences.getString("server_port", "");
        // An empty string means no port has been configured, so no thread is started.
        if(serverPort.equals("")){
            Toast.makeText(this, "请配置服务端接收数据的端口号！", Toast.LENGTH_SHORT).show();
            return 0;//不启动线程
        }else{
            //启动线程
            Thread sc = new Thread(new ReceivePhotosServer());
            sc.start();
            return super.onStartCommand(intent, flag, startId);
        }
    }

    @Override
    public void onDestroy() {
        //立刻中止阻塞侦听连接请求的方法accept
        if(null !=serverSocket && !serverSocket.isClosed()){
            try {
                serverSocket.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        super.onDestroy();
    }

    /** 启动图片数据接收线程，侦听连接请求 */
    private class ReceivePhotosServer implements Runnable{

        public void run() {
            try {
                // A non-numeric port makes parseInt throw, and a port already in use makes binding
                // fail; either case ends the thread through the outer catch.
                serverSocket = new ServerSocket(Integer.parseInt(serverPort));
                Log.v("photo_recv", "服务端启动…");
                while(isListening){
                    //等待客户端连接
                    Socket socket = serverSocket.accept();

                    Log.v("photo_recv", "开始接收数据…");

                    DataInputStream dis = null;
                    // Wire format, in order: pad name and photo name as modified UTF-8 strings
                    // with two-byte length prefixes, a four-byte big-endian length, then that many
                    // image bytes.
                    try {
                        //等待客户端输入数据
                        dis = new DataInputStream(new BufferedInputStream(socket.getInputStream()));

                        //接收数据
                        String padName = dis.readUTF();       //读取手写板名称
                        String photoName = dis.readUTF();      //读取照片名称

                        //读取图片数据字节数组信息
                        int photoLength = dis.readInt();
                        //根据字节数组大小读取数据
                        byte[] data = readBytes(dis, photoLength);
                        // All image bytes are already in memory, so the stream can be closed
                        // before decoding.
                        dis.close();

                        //将数据还原为位图格式
                        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, photoLength);
                        if (bmp == null) {
                            throw new IOException("照片数据无法解码");
                        }

                        //保存照片文件到接收到的配置文件夹中
                        String saveFolder = ReceivePhotoService.this.getExternalFilesDir(null)
                                + getResources().getString(R.string.path_photo_base) + "receive" +"/";
                        File file = new File(saveFolder);
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        //去掉名称中的路径分隔符，防止写到接收文件夹之外
                        String savePhotoFilePath = saveFolder
                                + (padName + "_" + photoName).replace('/', '_').replace('\\', '_');
                        File fileTemp = new File(savePhotoFilePath);
                        // An existing file is removed first, so a repeat of the same pad and photo
                        // name replaces the earlier copy.
                        if (fileTemp.exists()) fileTemp.delete();

                        FileOutputStream out = new FileOutputStream(savePhotoFilePath);
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.close();
                        bmp.recycle();

                        //更新状态栏提醒提示
                        String intoText = padName + " 发送来一张照片";

                        Log.v("photo_recv", "接收成功！");
                        //更新通知栏 图片+文件名
                        Intent intent = new Intent(ReceivePhotoService.this, ShowPhotoListActivity.class);
                        // The notification opens the received-photo list at its first entry, using
                        // the URL list fetched when this notification is built.
                        String urls = MyUtility.getPhotoReceiveURLs(ReceivePhotoService.this);
                        intent.putExtra("image_urls", urls);
                        intent.putExtra("position", 0);
                        intent.putExtra("isViewReceivePhotos",true);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        PendingIntent pending = PendingIntent.getActivity(ReceivePhotoService.this, NOTICEID,
                                intent, PendingIntent.FLAG_IMMUTABLE);
                        Notification notice = new Notification.Builder(ReceivePhotoService.this)
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setDefaults(Notification.DEFAULT_SOUND)
                                .setTicker("接收到推送照片")
                                .setAutoCancel(true)
                                .setContentTitle("照片推送").setContentText(intoText).setContentIntent(pending)
                                .getNotification();
                        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        notificationManager.notify(NOTICEID++, notice);
                    } catch (Exception ex) {
                        // A failure on one connection is only printed; the finally block closes
                        // its socket, and the loop waits for the next client.
                        ex.printStackTrace();
                    } finally{
                        socket.close();
                    }
                }
            } catch (Exception ex) {
                // Reached when the server socket cannot be created, or when onDestroy closes it
                // during accept; the thread then ends.
                ex.printStackTrace();
            }
        }
    }
}
