/*
 * Builds the dialog layout, inflates the web view into its container and loads the URL extra with
 * JavaScript on; the WebViewClient shows the loading view as each page starts and hides it once
 * the page finishes.
 */
package kr.co.sysavan.sswebview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kr.co.sysavan.ssgamelib.R;

/**
 * Shows the page of the "receivedUrl" extra, with a loading view until it has loaded; back closes
 * it, and the close listener hears it.
 */
public class SSWebViewActivity extends Activity {
    /** Run once, when the next screen that is shown finishes. */
    private static Runnable sOnClose = null;

    /**
     * Static, so it outlives any one activity and fires for whichever instance finishes next;
     * setting it again replaces the earlier listener.
     */
    public static void setOnCloseListener(Runnable onClose) {
        sOnClose = onClose;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sswebview_dlg);
        // The web view layout is attached inside webview_webview, so wv_main can be looked up only
        // after this line.
        getLayoutInflater().inflate(R.layout.sswebview_webview, (ViewGroup) findViewById(R.id.webview_webview), true);
        final View loading = findViewById(R.id.rl_loading_now);
        WebView webView = (WebView) findViewById(R.id.wv_main);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loading.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(getIntent().getStringExtra("receivedUrl"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Read once and cleared before it runs, so it fires at most once; a destroy that is not
        // finishing, such as a configuration change, leaves it for the recreated activity.
        Runnable onClose = sOnClose;
        if (isFinishing() && onClose != null) {
            sOnClose = null;
            onClose.run();
        }
    }
}
