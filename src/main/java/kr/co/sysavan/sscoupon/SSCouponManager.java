/*
 * Opens the coupon page in an SSWebPageDialog and watches its navigation. Ordinary URLs load as
 * usual, while sscoupon result URLs are intercepted, turned into listener calls, and never loaded
 * themselves.
 */
package kr.co.sysavan.sscoupon;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import kr.co.sysavan.ssboard.SSWebPageDialog;
import kr.co.sysavan.ssgamelib.R;

/**
 * The coupon page in a dialog. The page reports a registration by going to a result URL,
 * sscoupon://register?result=ok&amp;item_id=...&amp;next_url=... (any other result is a
 * failure, named by it); the listener hears it, and the page goes on to next_url unless the
 * listener returns true.
 */
public class SSCouponManager {
    static final String RESULT_SCHEME = "sscoupon";
    static final String RESULT_OK = "ok";

    public static class SSCoupon {
        public String itemID;

        SSCoupon(String itemID) {
            this.itemID = itemID;
        }
    }

    public static void startSSCouponDialog(Activity activity, SSCouponRequestConfig config) {
        final SSCouponRegisterResultListener listener = config.getRegisterResultListener();
        new SSWebPageDialog(activity, R.layout.sscoupon_dlg, R.id.coupon_webview, R.layout.sscoupon_webview,
                config.buildUrl(), new SSWebPageDialog.UrlHandler() {
            @Override
            public boolean handleUrl(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // Any other scheme returns false, so the WebView loads that URL as usual.
                if (!RESULT_SCHEME.equals(uri.getScheme()))
                    return false;
                String result = uri.getQueryParameter("result");
                String nextUrl = uri.getQueryParameter("next_url");
                // With no listener, handled starts true, so next_url is not followed either.
                boolean handled = listener == null;
                // item_id or result may be null when absent from the URL. The view is cast, so the
                // layout's wv_main must be an SSCouponWebView.
                if (!handled && RESULT_OK.equals(result))
                    handled = listener.onRegisterResultSuccess((SSCouponWebView) view, new SSCoupon(uri.getQueryParameter("item_id")), nextUrl);
                else if (!handled)
                    handled = listener.onRegisterResultFailed((SSCouponWebView) view, result, nextUrl);
                // Example: for result=expired with a non-empty next_url, a listener returning
                // false from onRegisterResultFailed("expired") makes the view load next_url.
                if (!handled && !TextUtils.isEmpty(nextUrl))
                    view.loadUrl(nextUrl);
                // This always returns true for a result URL, so the WebView never tries to load
                // the sscoupon URL itself.
                return true;
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onClose();
            }
        }).show();
    }
}
