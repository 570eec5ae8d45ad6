/*
 * Drives the update flow against a separate `java stubs/UpdateServer.java` process that is started
 * once for the class and serves a temp folder. Each test writes the version page with `page`,
 * launches the app through SplashActivityTest's helpers, and then checks the dialogs, toasts and
 * started activities through Robolectric's shadows. A daemon thread copies the server's
 * one-line-per-request output into `log`, which is cleared before each test, so tests can wait on
 * a request or count them.
 */
package site.obvaza.gxyapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static site.obvaza.gxyapp.SplashActivityTest.idleUntil;
import static site.obvaza.gxyapp.SplashActivityTest.launch;
import static site.obvaza.gxyapp.SplashActivityTest.waitFor;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/** The update check, dialog, download and install, against stubs/UpdateServer.java. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Holds "下载/index.html" for the page and "assets/" for APKs, matching the paths the tests
     * expect the app to request.
     */
    private static Path site;
    private static Process server;
    /** The server's lines: one a request. */
    private static final List<String> log = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        site = Files.createTempDirectory("site");
        Files.createDirectories(site.resolve("下载"));
        Files.createDirectories(site.resolve("assets"));
        // Uses the JDK running the tests to launch the single-file source. The stub's default
        // keystore path is relative, so this expects the working directory to be the project root.
        // Merging stderr means startup errors arrive as lines on the same stream.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/UpdateServer.java", site.toString()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(
                new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        // Blocks until the server's first line, so no test starts before it is listening; if
        // startup fails, the assertion message shows what the process printed instead.
        String first = out.readLine();
        assertTrue(first, first.startsWith("serving"));
        // A daemon thread does not keep the JVM alive; it reads until the process's output ends.
        Thread reader = new Thread(() -> out.lines().forEach(log::add));
        reader.setDaemon(true);
        reader.start();
    }

    @AfterClass
    public static void stopServer() throws InterruptedException {
        // Waiting for the exit frees port 443 before any later test class starts the server again.
        server.destroy();
        server.waitFor();
    }

    @Before
    public void clearLog() {
        log.clear();
    }

    static void page(String html) throws Exception {
        Files.writeString(site.resolve("下载/index.html"), html);
    }

    /** Launches the app and waits for the update dialog. */
    static Dialog launchToUpdateDialog(String version, String apk) throws Exception {
        // A minimal page: the version follows a "v" inside span.tag, and the APK path is the
        // link's href.
        page("<h1>下载</h1><span class=\"tag\">v" + version + "</span><a href=\"" + apk + "\">APK</a>");
        launch();
        // Up to about 10 s of real time, idling the main looper so the posted dialog gets shown.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void newerVersionOpensDialogWithBothVersions() throws Exception {
        Dialog dialog = launchToUpdateDialog("1.10.0", "/assets/app.apk");
        assertTrue(dialog.isShowing());
        // The installed version shows as v1.0.0, so any page version above it should bring up the
        // dialog.
        assertEquals("v1.0.0", ((TextView) dialog.findViewById(R.id.current_version)).getText().toString());
        assertEquals("v1.10.0", ((TextView) dialog.findViewById(R.id.new_version)).getText().toString());
    }

    @Test
    public void sameVersionOrPageWithoutTagOpensNoDialog() throws Exception {
        // One page offers the installed version, and the other has no tag span at all.
        for (String html : new String[]{"<span class=\"tag\">v1.0.0</span><a href=\"/assets/a.apk\">",
                "<a href=\"/assets/a.apk\">"}) {
            log.clear();
            page(html);
            Activity splash = launch();
            // Waiting for the page to be served proves the check ran; the sleep lets the app
            // finish with the response. Advancing to 15.1 s then lets the splash close on its own
            // timeout.
            waitFor(() -> log.stream().anyMatch(line -> line.startsWith("GET /下载/ 200")));
            Thread.sleep(300);
            idleUntil(15100);
            assertNull(ShadowDialog.getLatestDialog());
            assertTrue(splash.isFinishing());
        }
    }

    @Test
    public void laterClosesDialogAndSplashWhenCloseWasAsked() throws Exception {
        Dialog dialog = launchToUpdateDialog("2.0", "/assets/app.apk");
        Activity splash = SplashActivity.instance;
        SplashActivity.instance.closeSplash();
        // Close was asked at 0 s, yet at 2.1 s the splash is still open, because the update dialog
        // holds it; "Later" then closes both.
        idleUntil(2100);
        assertFalse(splash.isFinishing());
        dialog.findViewById(R.id.btn_later).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void updateDownloadsInBlocksAndStartsInstaller() throws Exception {
        // A 100,000-byte APK from a seeded Random, so the downloaded file can be compared byte for
        // byte.
        byte[] apk = new byte[100_000];
        new Random(1).nextBytes(apk);
        Files.write(site.resolve("assets/app-1.1.0.apk"), apk);
        Dialog dialog = launchToUpdateDialog("1.1.0", "/assets/app-1.1.0.apk");
        dialog.findViewById(R.id.btn_update).performClick();
        Dialog download = ShadowDialog.getLatestDialog();
        assertTrue(download.isShowing());
        TextView progress = download.findViewById(R.id.progress_text);

        Application app = RuntimeEnvironment.getApplication();
        Intent[] started = new Intent[1];
        // getNextStartedActivity consumes the intent, so it is kept in a one-element array that
        // the lambda can write to.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertFalse(download.isShowing());
        // The last progress shown is one or two digits with no leading zero, i.e. between 1% and
        // 99%.
        assertTrue(progress.getText().toString().matches("[1-9]\\d?%"));
        File file = new File(app.getExternalFilesDir(null), "Download/update_v1.1.0.apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // Every ranged GET of this APK answered 206 is counted; a change in how the manager splits
        // a 100,000-byte file changes this number.
        assertEquals(33, log.stream().filter(line -> line.matches("GET /assets/app-1.1.0.apk bytes=.* 206")).count());

        Intent install = started[0];
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed over as a content URI through the app's FileProvider, with a read
        // grant, rather than as a file path.
        assertEquals("content", install.getData().getScheme());
        assertEquals("site.obvaza.gxyapp.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void missingApkShowsDownloadFailedAndSplashCloses() throws Exception {
        // The stub answers 404 for a file it does not have, so the download fails.
        Dialog dialog = launchToUpdateDialog("1.0.1", "/assets/missing.apk");
        Activity splash = SplashActivity.instance;
        // Close is asked before the update starts; after the failure toast, the splash must still
        // close by 2.1 s.
        SplashActivity.instance.closeSplash();
        dialog.findViewById(R.id.btn_update).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(splash.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
        idleUntil(2100);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void changelogLoadsPageScrollsToTitleAndWalksHistoryOnBack() throws Exception {
        Dialog dialog = launchToUpdateDialog("1.1.0", "/assets/app.apk");
        dialog.findViewById(R.id.btn_changelog).performClick();
        // Robolectric only records the intent, so the test builds ChangelogActivity from it
        // itself.
        Intent intent = shadowOf(SplashActivity.instance).getNextStartedActivity();
        ChangelogActivity changelog =
                Robolectric.buildActivity(ChangelogActivity.class, intent).setup().get();
        WebView webView = changelog.findViewById(R.id.changelog_webview);
        ShadowWebView shadow = shadowOf(webView);
        // The non-ASCII path segment arrives percent-encoded in the loaded URL.
        assertEquals("https://tutorial.example/%E4%B8%8B%E8%BD%BD/", shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());

        // ShadowWebView loads nothing, so the page-finished callback is called by hand.
        shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
        assertEquals(View.GONE, changelog.findViewById(R.id.changelog_progress).getVisibility());
        assertTrue(shadow.getLastEvaluatedJavascript().contains("'更新日志'"));

        // The host's history: the first page, then a link followed from it.
        shadow.pushEntryToHistory(shadow.getLastLoadedUrl());
        shadow.pushEntryToHistory("https://tutorial.example/other");
        changelog.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(changelog.isFinishing());
        changelog.onBackPressed();
        assertTrue(changelog.isFinishing());
    }
}
