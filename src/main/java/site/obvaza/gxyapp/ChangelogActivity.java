/*
 * Shows a fixed web page in a WebView, hides the progress bar when a page finishes loading and
 * then runs a script that scrolls to the first section title containing the changelog heading.
 * Back presses step through the WebView's history before closing the activity, and the WebView is
 * destroyed along with the activity.
 */
package site.obvaza.gxyapp;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

public class ChangelogActivity extends AppCompatActivity {

    private static final String CHANGELOG_URL = "https://tutorial.example/%E4%B8%8B%E8%BD%BD/";
    
    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide changelog_webview and changelog_progress, which initWebView
        // looks up, so it has to be set before initWebView runs.
        setContentView(R.layout.activity_changelog);
        setupStatusBar();
        initWebView();
    }

    private void setupStatusBar() {
        getWindow().setStatusBarColor(0xFF4E73DF);
    }

    private void initWebView() {
        webView = findViewById(R.id.changelog_webview);
        progressBar = findViewById(R.id.changelog_progress);

        WebSettings settings = webView.getSettings();
        // JavaScript must be on for the scrolling script that onPageFinished runs; DOM storage is
        // enabled as well.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // This runs for every page that finishes loading in this WebView, so the scroll
                // script runs again after each navigation; it does nothing when no title matches.
                progressBar.setVisibility(View.GONE);
                // 滚动到"更新日志"区域
                view.evaluateJavascript(
                        "(function() {" +
                        "  var titles = document.querySelectorAll('.section-title');" +
                        "  for (var i = 0; i < titles.length; i++) {" +
                        "    if (titles[i].innerText.indexOf('更新日志') !== -1) {" +
                        "      titles[i].scrollIntoView({behavior: 'smooth', block: 'start'});" +
                        "      break;" +
                        "    }" +
                        "  }" +
                        "})();",
                        null
                );
            }
        });

        webView.loadUrl(CHANGELOG_URL);
    }

    @Override
    public void onBackPressed() {
        // Back first moves through pages opened inside the WebView and only finishes the activity
        // once there is no history left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is released here so it does not outlive the activity.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
