/*
 * Exercises DownloadManager against an HttpServer started for each test on a free loopback port,
 * whose single handler serves the seeded `body` on three paths. The handler records every Range
 * header in `ranges`. It opens `served` once a GET has been answered. When `gate` is set, it can
 * pause a response halfway. Each test goes through `download`, or calls the manager directly when
 * it must cancel mid-transfer. It then checks the callbacks recorded in `Result`, the bytes on
 * disk under `dir`, and the Range headers the server saw.
 */
package site.obvaza.gxyapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static site.obvaza.gxyapp.SplashActivityTest.waitFor;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * DownloadManager's single-stream path, resume, cancel and failures, against a server in the test:
 * "/plain" answers every GET whole (no 206), "/resumable" has no length on HEAD and honours
 * "Range: bytes=a-", "/broken" honours ranges but fails every block past the first.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    /**
     * Group 1 is the first byte and group 2 the inclusive last byte; an empty group 2 means the
     * range runs to the end of the body.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private final byte[] body = new byte[200_000];
    /**
     * Written on the server's thread and read by the test thread, hence a copy-on-write list; HEAD
     * requests are recorded too if they carry a Range.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    /** Opens when the first GET has been answered. */
    private final CountDownLatch served = new CountDownLatch(1);
    /** When set, "/resumable" sends half its bytes and waits for it before the rest. */
    private CountDownLatch gate;
    private HttpServer server;
    private Application app;
    private File dir;

    @Before
    public void startServer() throws Exception {
        new Random(2).nextBytes(body);
        app = RuntimeEnvironment.getApplication();
        // The folder the tests expect DownloadManager to write into; the final file and its ".tmp"
        // twin are looked up here.
        dir = new File(app.getExternalFilesDir(null), "Download");
        // Port 0 lets the system pick a free port, which `url` reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 64);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            Matcher matcher = RANGE.matcher(range == null ? "" : range);
            // "/plain" never counts as partial, so it answers 200 with the whole body even to a
            // well-formed Range; for example, "bytes=0-0" there yields from 0 and to 200,000.
            boolean partial = matcher.matches() && !path.equals("/plain");
            int from = partial ? Integer.parseInt(matcher.group(1)) : 0;
            // `to` is exclusive: "bytes=12345-" gives 12,345..200,000, while "bytes=0-0" on
            // "/resumable" gives 0..1.
            int to = partial && !matcher.group(2).isEmpty() ? Integer.parseInt(matcher.group(2)) + 1 : body.length;
            if (range != null) ranges.add(range);
            // Closing the exchange after whichever branch ran is what ends the response for the
            // client.
            try (exchange) {
                if (exchange.getRequestMethod().equals("HEAD")) {
                    // Without Content-Length on HEAD, the client cannot learn the size of
                    // "/resumable" that way; -1 tells HttpServer there is no body.
                    if (!path.equals("/resumable")) {
                        exchange.getResponseHeaders().set("Content-Length", "" + body.length);
                    }
                    exchange.sendResponseHeaders(200, -1);
                } else if (path.equals("/broken") && from > 0) {
                    exchange.sendResponseHeaders(500, -1);
                } else {
                    exchange.sendResponseHeaders(partial ? 206 : 200, to - from);
                    // With from 12,345 and to 200,000, half is 12,345 + 93,827 = 106,172; flushing
                    // the first part lets the client write bytes to disk before a set `gate`
                    // blocks the rest.
                    int half = from + (to - from) / 2;
                    exchange.getResponseBody().write(body, from, half - from);
                    exchange.getResponseBody().flush();
                    if (gate != null) gate.await();
                    exchange.getResponseBody().write(body, half, to - half);
                }
            } catch (InterruptedException e) {
                // HttpHandler.handle may only throw IOException, so the interruption is wrapped.
                throw new IllegalStateException(e);
            } finally {
                // In `finally`, so even a failed GET opens the latch; as the latch has a count of
                // one, only the first GET matters.
                if (exchange.getRequestMethod().equals("GET")) served.countDown();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Records what DownloadManager calls back. */
    static class Result implements DownloadManager.DownloadCallback {
        /**
         * -1 means no progress callback has arrived yet.
         */
        int progress = -1;
        File file;
        String error;

        @Override
        public void onProgress(int progress) {
            this.progress = progress;
        }

        @Override
        public void onSuccess(File file) {
            this.file = file;
        }

        @Override
        public void onError(String error) {
            this.error = error;
        }
    }

    /**
     * A fresh manager per call. `waitFor` idles the main looper between checks, so callbacks
     * posted there run, and it fails after about 10 s.
     */
    private Result download(String url, String name) throws Exception {
        Result result = new Result();
        new DownloadManager(app).download(url, name, result);
        waitFor(() -> result.file != null || result.error != null);
        return result;
    }

    @Test
    public void withoutPartialProbeDownloadsInOneStreamCappingProgressAt99() throws Exception {
        Result result = download(url("/plain"), "a.apk");
        assertNull(result.error);
        assertEquals(new File(dir, "a.apk"), result.file);
        assertArrayEquals(body, Files.readAllBytes(result.file.toPath()));
        assertEquals(99, result.progress);
        // Only one Range header reached the server: "bytes=0-0". The whole-file GET that followed
        // carried none.
        assertEquals(List.of("bytes=0-0"), ranges);
        assertFalse(new File(dir, "a.apk.tmp").exists());
    }

    @Test
    public void singleStreamResumesFromLeftoverTmpFileOrRestartsWhenRangeIsIgnored() throws Exception {
        // The folder may not exist yet, and the leftover file must be written before the manager
        // runs.
        dir.mkdirs();
        Files.write(new File(dir, "b.apk.tmp").toPath(), Arrays.copyOf(body, 12_345));
        Result result = download(url("/resumable"), "b.apk");
        assertArrayEquals(body, Files.readAllBytes(result.file.toPath()));
        // The only Range seen is the resume from the leftover's length, so the manager appended
        // the remaining 187,655 bytes.
        assertEquals(List.of("bytes=12345-"), ranges);

        // A server that ignores Range sends the whole file, which replaces the leftover bytes.
        Files.write(new File(dir, "f.apk.tmp").toPath(), Arrays.copyOf(body, 12_345));
        // If the leftover 12,345 bytes were kept before the full 200,000, the file would be
        // 212,345 bytes long and the comparison would fail.
        Result whole = download(url("/plain"), "f.apk");
        assertArrayEquals(body, Files.readAllBytes(whole.file.toPath()));
    }

    @Test
    public void cancelStopsSingleStreamWithoutSuccessAndKeepsTmpFile() throws Exception {
        gate = new CountDownLatch(1);
        File tmp = new File(dir, "c.apk.tmp");
        Result result = new Result();
        DownloadManager manager = new DownloadManager(app);
        manager.download(url("/resumable"), "c.apk", result);
        // Waiting for bytes on disk ensures that the cancel lands mid-transfer, while the server
        // is held at the gate.
        waitFor(() -> tmp.length() > 0);
        manager.cancel();
        // Releasing the gate lets the paused response finish, and `served` confirms it has. The
        // sleep gives the download thread time to see the cancel, and idling runs anything it
        // posted, so a late callback would be caught.
        gate.countDown();
        served.await();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(result.file);
        assertNull(result.error);
        assertTrue(tmp.length() > 0 && tmp.length() < body.length);
        assertFalse(new File(dir, "c.apk").exists());
    }

    @Test
    public void failuresReportTheirMessages() throws Exception {
        // Nothing is expected to listen on port 1 of loopback, so the connection fails and the
        // message must carry the prefix shown.
        Result unreachable = download("http://127.0.0.1:1/d.apk", "d.apk");
        assertTrue(unreachable.error, unreachable.error.startsWith("下载失败: "));

        Result broken = download(url("/broken"), "e.apk");
        assertEquals("部分下载失败，请重试", broken.error);
        // After the partial failure, neither the final file nor the temporary one may remain.
        assertFalse(new File(dir, "e.apk").exists());
        assertFalse(new File(dir, "e.apk.tmp").exists());
    }
}
