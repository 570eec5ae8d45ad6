/*
 * Shows a full-screen animated splash while a worker thread reads a web page for a newer app
 * version; if one is found, an update dialog can download the package through DownloadManager and
 * hand it to the system installer. Closing is decided by three flags shared by the two timers,
 * closeSplash and the dialog callbacks: canClose opens after the minimum duration, shouldClose
 * records that a close was requested or the maximum duration passed, and hasUpdate holds the
 * splash open during the update flow. Every end of that flow clears hasUpdate and closes only if
 * shouldClose is already set.
 */
package site.obvaza.gxyapp;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

public class SplashActivity extends AppCompatActivity {
    /**
     * Joined to the site-relative path matched in the version page, so "/assets/x.apk" becomes
     * BASE_URL + "/assets/x.apk".
     */
    private static final String BASE_URL = "https://updates.example";
    /**
     * Both durations are milliseconds given to Handler.postDelayed in onCreate.
     */
    private static final int MAX_SPLASH_DURATION = 15000;
    private static final int MIN_SPLASH_DURATION = 2000;
    private static final String VERSION_CHECK_URL = "https://updates.example/%E4%B8%8B%E8%BD%BD/";
    /**
     * Set in onCreate and cleared in doClose, or in onDestroy only if it still points at this
     * instance.
     */
    public static SplashActivity instance;
    private DownloadManager downloadManager;
    private Handler handler;
    private long startTime;
    /**
     * Becomes true once MIN_SPLASH_DURATION has passed; before that, close requests are only
     * recorded.
     */
    private boolean canClose = false;
    /**
     * Set by closeSplash before the minimum time or during an update, and always by the maximum
     * timer.
     */
    private boolean shouldClose = false;
    /**
     * True from showUpdateDialog until the user picks "later", the download fails, or the
     * installer is launched.
     */
    private boolean hasUpdate = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        hideSystemBars();
        instance = this;
        this.startTime = System.currentTimeMillis();
        // Bound to the main looper so posted runnables run on the UI thread and onDestroy can
        // cancel them all at once.
        this.handler = new Handler(Looper.getMainLooper());
        // Must come after the handler is created, because startAnimations posts delayed work on
        // it.
        startAnimations();
        checkUpdate();
        // Example: closeSplash at 800 ms only sets shouldClose; at 2000 ms this runnable sees it
        // and closes.
        handler.postDelayed(() -> {
            canClose = true;
            if (shouldClose && !hasUpdate) {
                doClose();
            }
        }, MIN_SPLASH_DURATION);
        handler.postDelayed(() -> {
            // With an update dialog up, the splash closes as soon as the update flow ends.
            shouldClose = true;
            if (!hasUpdate) {
                doClose();
            }
        }, MAX_SPLASH_DURATION);
    }

    /**
     * Runs on the UI thread so the flags are read and written on the same thread as the timers.
     */
    public void closeSplash() {
        runOnUiThread(() -> {
            if (canClose && !hasUpdate) {
                doClose();
            } else {
                shouldClose = true;
            }
        });
    }

    private void doClose() {
        // Makes repeated close calls harmless once finish has been called.
        if (isFinishing()) return;
        instance = null;
        // Replaces the default exit transition with the fade animations.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    private void checkUpdate() {
        // Network I/O runs off the main thread; any exception, including a NumberFormatException
        // from compareVersion, silently skips the dialog and the splash closes normally.
        new Thread(() -> {
            try {
                String currentVersion = getPackageManager()
                        .getPackageInfo(getPackageName(), 0).versionName;

                String[] remoteData = fetchRemoteVersionAndUrl();
                // Null means the fetch failed or the page lacked a version or an APK link.
                if (remoteData == null || remoteData[0] == null) return;

                // Only a strictly newer remote version shows the dialog; e.g. remote "1.10"
                // against current "1.9" gives 10 - 9 = 1.
                if (compareVersion(remoteData[0], currentVersion) > 0) {
                    String newVersion = remoteData[0];
                    String downloadUrl = remoteData[1];
                    runOnUiThread(() -> showUpdateDialog(currentVersion, newVersion, downloadUrl));
                }
            } catch (Exception ignored) {
            }
        }).start();
    }


    /**
     * Returns {version, absolute APK URL} only when both are found in the page; any I/O error or
     * timeout returns null.
     */
    private String[] fetchRemoteVersionAndUrl() {
        try {
            // 添加时间戳避免缓存
            String url = VERSION_CHECK_URL + "?t=" + System.currentTimeMillis();
            java.net.URL versionUrl = new java.net.URL(url);
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) versionUrl.openConnection();
            // Each timeout is 5 seconds, so a stalled server makes the check give up instead of
            // hanging the thread.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // Disables the local cache while the headers ask servers and proxies not to serve a
            // stored copy either.
            connection.setUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");
            connection.setRequestProperty("Pragma", "no-cache");

            StringBuilder html = new StringBuilder();
            try (java.io.BufferedReader reader = new java.io.BufferedReader(
                    new java.io.InputStreamReader(connection.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line breaks and lines are joined with no separator, so the
                    // patterns below must not depend on newlines.
                    html.append(line);
                }
            } finally {
                connection.disconnect();
            }

            String htmlContent = html.toString();

            // 从 HTML 中提取版本号，匹配 <span class="tag">v版本号</span>
            String version = null;
            // Only the first match is used; e.g. a tag span holding "v2.3.1" yields "2.3.1".
            java.util.regex.Pattern versionPattern = java.util.regex.Pattern.compile(
                    "<span class=\"tag\">v([\\d.]+)</span>");
            java.util.regex.Matcher versionMatcher = versionPattern.matcher(htmlContent);
            if (versionMatcher.find()) {
                version = versionMatcher.group(1);
            }

            // 从 HTML 中提取 APK 下载链接，匹配以 .apk 结尾的资源链接
            String apkUrl = null;
            // Only the first link is used; e.g. href="/assets/app.apk" gives BASE_URL +
            // "/assets/app.apk".
            java.util.regex.Pattern apkPattern = java.util.regex.Pattern.compile(
                    "href=\"(/assets/[^\"]+\\.apk)\"");
            java.util.regex.Matcher apkMatcher = apkPattern.matcher(htmlContent);
            if (apkMatcher.find()) {
                apkUrl = BASE_URL + apkMatcher.group(1);
            }

            if (version != null && apkUrl != null) {
                return new String[]{version, apkUrl};
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * 比较两个语义化版本号。
     * 返回值：remote > current → 正数，相等 → 0，小于 → 负数。
     */
    private int compareVersion(String remote, String current) {
        // Missing parts count as 0, so "2.0" equals "2.0.0"; "1.2.10" against "1.2.9" differs at
        // index 2 and returns 1.
        String[] r = remote.split("\\.");
        String[] c = current.split("\\.");
        int maxLen = Math.max(r.length, c.length);
        for (int i = 0; i < maxLen; i++) {
            int rv = i < r.length ? Integer.parseInt(r[i]) : 0;
            int cv = i < c.length ? Integer.parseInt(c[i]) : 0;
            // Returns the difference rather than just its sign; checkUpdate only tests whether it
            // is above zero.
            if (rv != cv) return rv - cv;
        }
        return 0;
    }

    /* ------------------------------------------------------------------ */
    /*  弹窗（使用 dialog_update.xml 布局）                                */
    /* ------------------------------------------------------------------ */

    private void showUpdateDialog(String currentVersion, String newVersion, String downloadUrl) {
        // The worker may finish after the splash has closed; no dialog is shown on a finishing
        // activity.
        if (isFinishing()) return;
        // Set before showing so neither timer closes the splash underneath the dialog.
        hasUpdate = true;

        View view = getLayoutInflater().inflate(R.layout.dialog_update, null);

        TextView currentVersionView = view.findViewById(R.id.current_version);
        TextView newVersionView = view.findViewById(R.id.new_version);
        currentVersionView.setText("v" + currentVersion);
        newVersionView.setText("v" + newVersion);

        // Not cancelable, so back or an outside tap cannot dismiss it; only the update and later
        // buttons end it.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .setCancelable(false)
                .create();

        if (dialog.getWindow() != null) {
            // Transparent window background leaves only the inflated layout's own background
            // visible.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        view.findViewById(R.id.btn_update).setOnClickListener(v -> {
            dialog.dismiss();
            // hasUpdate stays true through the download and is cleared in onError or installApk.
            downloadAndInstall(downloadUrl, newVersion);
        });

        view.findViewById(R.id.btn_later).setOnClickListener(v -> {
            dialog.dismiss();
            hasUpdate = false;
            // If no close was requested yet, the splash waits for closeSplash or the maximum
            // timer.
            if (shouldClose) doClose();
        });

        view.findViewById(R.id.btn_changelog).setOnClickListener(v -> {
            // Opens the changelog while the update dialog stays showing.
            startActivity(new Intent(this, ChangelogActivity.class));
        });

        dialog.show();
    }

    /* ------------------------------------------------------------------ */
    /*  下载进度弹窗（使用 dialog_download.xml 布局）                       */
    /* ------------------------------------------------------------------ */

    private void downloadAndInstall(String url, String version) {
        View downloadView = getLayoutInflater().inflate(R.layout.dialog_download, null);

        ProgressBar progressBar = downloadView.findViewById(R.id.download_progress);
        TextView progressText = downloadView.findViewById(R.id.progress_text);

        AlertDialog progressDialog = new AlertDialog.Builder(this)
                .setView(downloadView)
                .setCancelable(false)
                .create();

        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        progressDialog.show();

        // e.g. version "2.3.1" gives "update_v2.3.1.apk".
        String fileName = "update_v" + version + ".apk";
        downloadManager = new DownloadManager(this);
        downloadManager.download(url, fileName, new DownloadManager.DownloadCallback() {
            @Override
            public void onProgress(int progress) {
                progressBar.setProgress(progress);
                // The label treats the reported progress as a percentage from 0 to 100.
                progressText.setText(progress + "%");
            }

            @Override
            public void onSuccess(java.io.File file) {
                progressDialog.dismiss();
                installApk(file);
            }

            @Override
            public void onError(String error) {
                progressDialog.dismiss();
                // The error text is not shown; the user sees only the generic failure message.
                Toast.makeText(SplashActivity.this,
                        R.string.download_failed, Toast.LENGTH_SHORT).show();
                hasUpdate = false;
                if (shouldClose) doClose();
            }
        });
    }

    /* ------------------------------------------------------------------ */
    /*  安装 APK                                                            */
    /* ------------------------------------------------------------------ */

    private void installApk(java.io.File file) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The authority must match a FileProvider the app declares; otherwise getUriForFile
            // throws and the catch below shows the install error.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            // Lets the installer read the content URI it receives.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            startActivity(intent);

            // Launching the installer ends the update flow, so the splash follows the usual close
            // rule.
            hasUpdate = false;
            if (shouldClose) doClose();
        } catch (Exception e) {
            Toast.makeText(this, R.string.cannot_install, Toast.LENGTH_SHORT).show();
            hasUpdate = false;
            if (shouldClose) doClose();
        }
    }

    /* ------------------------------------------------------------------ */
    /*  全屏（隐藏状态栏）                                                   */
    /* ------------------------------------------------------------------ */

    private void hideSystemBars() {
        try {
            // API 30+ hides bars through WindowInsetsController; older versions fall back to the
            // deprecated flags, and any failure just leaves the bars visible.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Android 11+ (API 30+)
                getWindow().setDecorFitsSystemWindows(false);
                WindowInsetsController controller = getWindow().getInsetsController();
                if (controller != null) {
                    controller.hide(WindowInsets.Type.statusBars());
                    // A swipe shows the bars briefly and they hide again.
                    controller.setSystemBarsBehavior(
                            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            } else {
                // 兼容旧版本
                //noinspection deprecation
                getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
                //noinspection deprecation
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        } catch (Exception ignored) {
        }
    }

    /* ------------------------------------------------------------------ */
    /*  Logo 动画                                                           */
    /* ------------------------------------------------------------------ */

    private void startAnimations() {
        ImageView logo = findViewById(R.id.logo_image);
        TextView appName = findViewById(R.id.app_name_text);
        TextView subtitle = findViewById(R.id.subtitle_text);
        TextView loadingText = findViewById(R.id.loading_text);
        ProgressBar progressBar = findViewById(R.id.progress_bar);

        // Timeline: logo fades 200-1000 ms, name 500-1500 ms, loading text at 500 ms, subtitle
        // 800-1600 ms, progress bar at 1000 ms, all within the two-second minimum; null checks let
        // a layout omit any view.
        if (logo != null) {
            logo.setVisibility(View.VISIBLE);
            logo.setAlpha(0f);
            logo.animate().alpha(1f).setDuration(800).setStartDelay(200).start();
        }
        if (appName != null) {
            appName.setVisibility(View.VISIBLE);
            appName.setAlpha(0f);
            appName.setTranslationY(50f);
            appName.animate().alpha(1f).translationY(0f)
                    .setDuration(1000).setStartDelay(500).start();
        }
        if (subtitle != null) {
            // Posted through the handler so onDestroy cancels it if the splash is gone before it
            // runs.
            handler.postDelayed(() -> {
                subtitle.setVisibility(View.VISIBLE);
                subtitle.setAlpha(0f);
                subtitle.setTranslationY(30f);
                subtitle.animate().alpha(1f).translationY(0f).setDuration(800).start();
            }, 800);
        }
        if (loadingText != null) {
            handler.postDelayed(() -> {
                loadingText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
                loadingText.setVisibility(View.VISIBLE);
            }, 500);
        }
        if (progressBar != null) {
            handler.postDelayed(() -> {
                progressBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
                progressBar.setVisibility(View.VISIBLE);
            }, 1000);
        }
    }

    /* ------------------------------------------------------------------ */
    /*  生命周期                                                             */
    /* ------------------------------------------------------------------ */

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Drops both timers and any pending animation posts so none run on a destroyed
            // activity.
            handler.removeCallbacksAndMessages(null);
        }
        // Keeps a newer splash's reference from being wiped when an older instance is destroyed.
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * No super call, so back does nothing here; the splash leaves only through doClose.
     */
    @Override
    public void onBackPressed() {
        // 启动页禁止返回
    }
}
