/*
 * Receives the coupon page's reports from SSCouponManager: a registration's success or failure,
 * where each return value decides whether next_url is followed, and the dialog's close.
 */
package kr.co.sysavan.sscoupon;

public interface SSCouponRegisterResultListener {
    /** A coupon was registered. Returning false lets the page go on to next_url. */
    boolean onRegisterResultSuccess(SSCouponWebView webView, SSCouponManager.SSCoupon coupon, String next_url);

    /** The registration failed for result. Returning false lets the page go on to next_url. */
    boolean onRegisterResultFailed(SSCouponWebView webView, String result, String next_url);

    /** The coupon dialog closed. */
    void onClose();
}
