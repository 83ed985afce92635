/*
 * A plain WebView subclass whose (Context, AttributeSet) constructor lets layout XML inflate it
 * for the coupon page.
 */
package kr.co.sysavan.sscoupon;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The coupon page's web view.
 */
public class SSCouponWebView extends WebView {
    public SSCouponWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
