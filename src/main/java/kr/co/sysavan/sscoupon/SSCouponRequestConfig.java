/*
 * Collects the coupon page's URL and parameters for SSCouponManager, which builds the dialog's URL
 * with buildUrl and reads the listener once at start.
 */
package kr.co.sysavan.sscoupon;

import java.util.LinkedHashMap;
import java.util.Map;

import kr.co.sysavan.ssboard.SSWebPageDialog;

/**
 * What the coupon page is asked for: its URL, and the values it is given as query parameters.
 */
public class SSCouponRequestConfig {
    private String mUrl = "";
    /**
     * Keeps insertion order, so parameters reach the URL in the order first set. A repeated key
     * keeps its place and takes the new value.
     */
    private final Map<String, String> mParams = new LinkedHashMap<String, String>();
    private SSCouponRegisterResultListener mListener = null;

    /**
     * setUrl and setPublisher return this, so they can start a chain; the other setters return
     * nothing.
     */
    public SSCouponRequestConfig setUrl(String url) {
        mUrl = url;
        return this;
    }

    public SSCouponRequestConfig setPublisher(String publisher) {
        put("publisher", publisher);
        return this;
    }

    public void setDeviceId(String deviceId) {
        put("device_id", deviceId);
    }

    public void setPlayerKey(String playerKey) {
        put("player_key", playerKey);
    }

    /** A null value is left out. */
    public void put(String key, String value) {
        // Because null is skipped, passing null never clears an earlier value for the key.
        if (value != null)
            mParams.put(key, value);
    }

    public void setRegisterResultListener(SSCouponRegisterResultListener listener) {
        mListener = listener;
    }

    public SSCouponRegisterResultListener getRegisterResultListener() {
        return mListener;
    }

    /** The URL with every value as a query parameter. */
    public String buildUrl() {
        return SSWebPageDialog.withParams(mUrl, mParams);
    }
}
