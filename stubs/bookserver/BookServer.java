/*
 * Stand-in for the book server that the app's net_path names: a static file server over a folder
 * (one sub-folder per book id holding download.json and the zip packages), answering GET with the
 * whole file or, for a "Range: bytes=a-" / "bytes=a-b" header, with that part (206).
 *
 * Run: java stubs/bookserver/BookServer.java <port> <folder> [ms per KB]
 * The optional delay after each KB sent acts as a slow network. Tests start it in-process.
 */
package bookserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final File mFolder;
    private final int mDelayPerKB;

    public BookServer(int port, String folder, int delayPerKB) throws IOException {
        mFolder = new File(folder).getCanonicalFile();
        mDelayPerKB = delayPerKB;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        File file = new File(mFolder, path).getCanonicalFile();
        long length = file.length();
        long from = 0;
        long to = length - 1;
        int code = 200;
        if (!file.isFile() || !file.getPath().startsWith(mFolder.getPath())) {
            code = 404;
        } else if (range != null) {
            Matcher m = RANGE.matcher(range);
            if (m.matches()) {
                from = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) {
                    to = Math.min(to, Long.parseLong(m.group(2)));
                }
                code = from <= to ? 206 : 416;
            }
        }
        System.out.println("BookServer: " + exchange.getRequestMethod() + " " + path
                + (range != null ? " " + range : "") + " -> " + code);
        if (code == 404) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        if (code == 416) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
            exchange.sendResponseHeaders(416, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".json")
                ? "application/json; charset=utf-8" : "application/octet-stream");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (code == 206) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        long count = to - from + 1;
        exchange.sendResponseHeaders(code, count > 0 ? count : -1);
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            in.seek(from);
            OutputStream out = exchange.getResponseBody();
            byte[] buffer = new byte[1024];
            while (count > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                out.write(buffer, 0, n);
                out.flush();
                count -= n;
                if (mDelayPerKB > 0) {
                    Thread.sleep(mDelayPerKB);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            in.close();
        }
    }

    public static void main(String[] args) throws IOException {
        int delay = args.length > 2 ? Integer.parseInt(args[2]) : 0;
        new BookServer(Integer.parseInt(args[0]), args[1], delay);
        System.out.println("BookServer: serving " + args[1] + " at http://127.0.0.1:" + args[0] + "/");
    }
}
