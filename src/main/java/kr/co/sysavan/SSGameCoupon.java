/*
 * Opens the coupon registration web dialog and reports registration results back to the game. Both
 * show methods build an SSCouponRequestConfig identified by the player's private key, or by the
 * device's UDID when no key exists. They add a condition JSON built from key/value arguments and
 * post the dialog start onto mHandler. mCouponListener queues every result on the shared
 * CommonGLQueueMessage and routes it to the Unity handler when one is set, and to native code
 * otherwise. setActivity and setQueueMessage must be called first, since both are read without
 * null checks.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import kr.co.sysavan.sscoupon.SSCouponManager;
import kr.co.sysavan.sscoupon.SSCouponRegisterResultListener;
import kr.co.sysavan.sscoupon.SSCouponRequestConfig;
import kr.co.sysavan.sscoupon.SSCouponWebView;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sspatcher.SSApi;
import kr.co.sysavan.sspatcher.SSWebLog;

import org.json.JSONException;
import org.json.JSONObject;

public class SSGameCoupon {

    public interface SSGameCouponQueueMessage extends CommonGLQueueMessage {
    }

    /**
     * No Looper is passed, so this Handler is bound to the Looper of the thread that initializes
     * the class, and the coupon dialogs start on that thread.
     */
    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    private static Activity mAct = null;
    private static CommonGLQueueMessage mQueueMessage = null;

    public static void setActivity(Activity act) {
        mAct = act;
    }

    public static void setQueueMessage(CommonGLQueueMessage q) {
        mQueueMessage = q;
    }

    /**
     * Passing null sends register results to onSSGameCouponRegister instead.
     */
    public static void setUnityHandler(SSGameCouponUnityHandler handler) {
        mUnityHandler = handler;
    }


    public interface SSGameCouponUnityHandler {
        void onCouponRegister(boolean success, String itemID);

        void onClosed();
    }

    private static SSGameCouponUnityHandler mUnityHandler = null;

    /**
     * Both register callbacks return false after queuing their report.
     */
    private static SSCouponRegisterResultListener mCouponListener = new SSCouponRegisterResultListener() {
        @Override
        public boolean onRegisterResultSuccess(SSCouponWebView webView, SSCouponManager.SSCoupon cpn, String next_url) {

            // Read now, on the dialog callback thread, and captured by the queued Runnable.
            final String itemID = cpn.itemID;
            mQueueMessage.run(new Runnable() {
                @Override
                public void run() {
                    if (mUnityHandler != null) {
                        mUnityHandler.onCouponRegister(true, itemID);
                    } else {
                        onSSGameCouponRegister(true, itemID);
                    }
                }
            });

            return false;
        }

        @Override
        public boolean onRegisterResultFailed(SSCouponWebView webView, String result, String next_url) {
            mQueueMessage.run(new Runnable() {
                @Override
                public void run() {
                    if (mUnityHandler != null) {
                        // Failures carry an empty item ID, and the result string from the dialog
                        // is not forwarded.
                        mUnityHandler.onCouponRegister(false, "");
                    } else {
                        onSSGameCouponRegister(false, "");
                    }
                }
            });
            return false;
        }

        @Override
        public void onClose() {
            mQueueMessage.run(new Runnable() {
                @Override
                public void run() {
                    // Close has no native fallback: without a Unity handler, the queued Runnable
                    // does nothing.
                    if (mUnityHandler != null) {
                        mUnityHandler.onClosed();
                    }

                }
            });

        }
    };

    public static void showRegisterPage(String receivedUrl, String... args) {
        String url = "https://api.example/coupon/webview/v1/";
        String playerKey = SSApi.inst().getPrivateKey();
        SSCouponRequestConfig config = new SSCouponRequestConfig();
        config.setUrl(url).setPublisher("sysavan");
        // Without a private key, the device's UDID from SSWebLog identifies the request.
        if (playerKey == null) {
            config.setDeviceId(SSWebLog.getUDID(mAct));
        } else {
            config.setPlayerKey(playerKey);
        }
        config.put("auto", "auto");
        config.put("overview", "true");
        config.put("overwriteuseragent", "false");
        config.setRegisterResultListener(mCouponListener);

        JSONObject cond_map = new JSONObject();

        try {
            int i = 0;
            // Reads args as key/value pairs, and a trailing unpaired argument is dropped. For
            // example, ("a", "1", "b") yields {"a":"1"}.
            while (i < args.length && i + 1 < args.length) {
                String key = args[i++];
                String value = args[i++];
                cond_map.put(key, value);
            }
        } catch (JSONException e) {
            // keep the pairs added so far
        }
        // Sent even when no args are given, in which case it is the string {}.
        config.put("condition", cond_map.toString());

        mHandler.post(new Runnable() {
            @Override
            public void run() {

                SSCouponManager.startSSCouponDialog(mAct, config);
            }
        });
    }

    /**
     * Builds the same config as showRegisterPage, and also adds tz_offset with the given string
     * unchanged.
     */
    public static void showRegisterPageWithTimeZone(String receivedUrl, String timezoneOffset, String... args) {
        String url = "https://api.example/coupon/webview/v1/";
        String playerKey = SSApi.inst().getPrivateKey();
        SSCouponRequestConfig config = new SSCouponRequestConfig();
        config.setUrl(url).setPublisher("sysavan");
        if (playerKey == null) {
            config.setDeviceId(SSWebLog.getUDID(mAct));
        } else {
            config.setPlayerKey(playerKey);
        }
        config.put("auto", "auto");
        config.put("overview", "true");
        config.put("overwriteuseragent", "false");
        config.setRegisterResultListener(mCouponListener);

        JSONObject cond_map = new JSONObject();

        try {
            int i = 0;
            while (i < args.length && i + 1 < args.length) {
                String key = args[i++];
                String value = args[i++];
                cond_map.put(key, value);
            }
        } catch (JSONException e) {
            // keep the pairs added so far
        }
        config.put("condition", cond_map.toString());
        config.put("tz_offset", timezoneOffset);

        mHandler.post(new Runnable() {
            @Override
            public void run() {

                SSCouponManager.startSSCouponDialog(mAct, config);
            }
        });
    }

    /**
     * Implemented in native code and called from the queue with the success flag and the item ID.
     */
    public native static void onSSGameCouponRegister(boolean success, String itemID);
}
