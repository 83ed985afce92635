/*
 * Builds the dialog from two layouts and drives its views from WebView callbacks. The constructor
 * inflates the web layout into the container and wires the WebViewClient, the buttons and the
 * dismiss listener. Only then does it call load, so the first page's events already reach them.
 * load and the Retry button share one path, which resets the failure view and reloads the starting
 * URL. withParams is a static helper that both request configs use to build that URL.
 */
package kr.co.sysavan.ssboard;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import kr.co.sysavan.ssgamelib.R;

/**
 * A full-screen dialog showing one web page (the board's, the coupon's): a loading view while the
 * page loads, a failure view with retry and OK when it fails, and onClose called once when the
 * dialog closes, whatever closed it.
 */
public class SSWebPageDialog extends Dialog {
    /** Takes over the page's navigation to url, or returns false to let the page go there. */
    public interface UrlHandler {
        boolean handleUrl(WebView view, String url);
    }

    private final WebView mWebView;
    private final View mLoading;
    private final View mFailed;
    private final String mUrl;
    private boolean mClosed = false;

    /**
     * dlgLayout holds the failure view and a container (containerId) that webLayout, holding the
     * WebView and the loading view, is put in.
     */
    public SSWebPageDialog(Activity activity, int dlgLayout, int containerId, int webLayout, String url,
                           final UrlHandler urlHandler, final Runnable onClose) {
        // The translucent, no-title theme lets the page fill the screen with no dialog frame.
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        mUrl = url;
        setContentView(dlgLayout);
        // The web layout is attached to the container before the lookups below, which find its
        // views through the dialog.
        getLayoutInflater().inflate(webLayout, (ViewGroup) findViewById(containerId), true);
        mWebView = (WebView) findViewById(R.id.wv_main);
        mLoading = findViewById(R.id.rl_loading_now);
        mFailed = findViewById(R.id.rl_loading_failed);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mLoading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mLoading.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A failed load hides the spinner and shows the failure view, and Retry hides it
                // again through load.
                mLoading.setVisibility(View.GONE);
                mFailed.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from loading url itself; with no handler, every
                // navigation goes ahead.
                return urlHandler != null && urlHandler.handleUrl(view, url);
            }
        });
        findViewById(R.id.btn_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry always reloads mUrl, the starting URL, rather than whatever page was
                // showing.
                load();
            }
        });
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(android.content.DialogInterface dialog) {
                // The flag makes onClose run only once, whatever dismisses the dialog. onClose is
                // run without a null check, so every caller must pass one.
                if (!mClosed) {
                    mClosed = true;
                    onClose.run();
                }
            }
        });
        load();
    }

    private void load() {
        // Clears any earlier failure and shows the spinner before loading, so a retry starts from
        // the same view state as the first load.
        mFailed.setVisibility(View.GONE);
        mLoading.setVisibility(View.VISIBLE);
        mWebView.loadUrl(mUrl);
    }

    /** url with each of params as a query parameter. */
    public static String withParams(String url, Map<String, String> params) {
        // Existing query parameters are kept and each value is encoded. For example, board?x=1
        // with player_key "a b" gives board?x=1&player_key=a%20b. Parameters follow the map's
        // iteration order.
        Uri.Builder b = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> e : params.entrySet())
            b.appendQueryParameter(e.getKey(), e.getValue());
        return b.build().toString();
    }

    public WebView getWebView() {
        return mWebView;
    }
}
