/*
 * Replaces the bridges' native result methods with Robolectric shadows, so that instead of
 * reaching a game's native code each result becomes a text line such as onCounter(true, gold, 3).
 * Each line is appended to calls and printed as "native ..." when print is on. Every shadow goes
 * through call, which also marks activity for TestHost.settle; tests wait on calls through
 * TestHost.waitFor. Only onCheckToBeUpdatedFile returns a value to the SDK, and that value depends
 * on filterAnswer.
 */
package host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.co.sysavan.SSGameBoard;
import kr.co.sysavan.SSGameContentProxy;
import kr.co.sysavan.SSGameCoupon;
import kr.co.sysavan.SSGameIAP;
import kr.co.sysavan.SSGameIServiceAPI;
import kr.co.sysavan.SSGameImagePicker;
import kr.co.sysavan.SSGameMediaPlayer;
import kr.co.sysavan.SSGameMsgBox;
import kr.co.sysavan.SSGamePatcher;
import kr.co.sysavan.SSGameWebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The native game's part of the host: each bridge's native result method, answered through a
 * Robolectric shadow (robolectric.properties names them), kept in calls and printed when print is
 * on.
 */
public class NativeHost {
    /**
     * Every result line in arrival order. The list is synchronized, TestHost.waitFor locks it
     * while scanning, and TestHost.resetSdk clears it.
     */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /**
     * While false, lines are only recorded, not printed.
     */
    public static volatile boolean print = false;
    /** What the game's onCheckToBeUpdatedFile filter answers; null passes the list through. */
    public static volatile String filterAnswer = null;

    /**
     * Joins the method name and each argument's string form, with null printed as null. For
     * example, call("onCounter", true, "gold", 3) records onCounter(true, gold, 3).
     */
    static void call(String method, Object... args) {
        StringBuilder sb = new StringBuilder(method).append('(');
        for (int i = 0; i < args.length; i++)
            sb.append(i > 0 ? ", " : "").append(args[i]);
        String line = sb.append(')').toString();
        calls.add(line);
        // output runs even with printing off, receiving null, so the call still counts as activity
        // and keeps TestHost.settle waiting.
        TestHost.output(print ? "native " + line : null);
    }

    @Implements(SSGamePatcher.class)
    public static class ShadowSSGamePatcher {
        @Implementation protected static void onNotiDownloadStatus(int curr, int total) { call("onNotiDownloadStatus", curr, total); }
        /**
         * The one result whose value goes back to the SDK. The JSON it receives is returned
         * unchanged unless a test set filterAnswer, which is then returned whatever json held.
         */
        @Implementation protected static String onCheckToBeUpdatedFile(String json) {
            call("onCheckToBeUpdatedFile", json);
            return filterAnswer != null ? filterAnswer : json;
        }
        @Implementation protected static void onEventPopupClosed(boolean launch) { call("onEventPopupClosed", launch); }
        @Implementation protected static void onFirstTimeAppInstall() { call("onFirstTimeAppInstall"); }
        @Implementation protected static void onPatchComplete() { call("onPatchComplete"); }
    }

    /**
     * Service API results: s is the success flag, and the other values are recorded in the order
     * received.
     */
    @Implements(SSGameIServiceAPI.class)
    public static class ShadowSSGameIServiceAPI {
        @Implementation protected static void onPlayerSetMetaByKey(boolean s) { call("onPlayerSetMetaByKey", s); }
        @Implementation protected static void onPlayerSetMetaExtensionByKey(boolean s, String info, String tag) { call("onPlayerSetMetaExtensionByKey", s, info, tag); }
        @Implementation protected static void onPlayerClearMetaByKey(boolean s, String tag) { call("onPlayerClearMetaByKey", s, tag); }
        @Implementation protected static void onPlayerRegisterToRealm(boolean s, boolean isNew) { call("onPlayerRegisterToRealm", s, isNew); }
        @Implementation protected static void onPlayerRegisterToFacebook(boolean s, boolean isNew) { call("onPlayerRegisterToFacebook", s, isNew); }
        @Implementation protected static void onPlayerRegisterToKakao(boolean s, boolean isNew) { call("onPlayerRegisterToKakao", s, isNew); }
        @Implementation protected static void onPlayerGetMetaByKakaoId(boolean s, String info, String tag) { call("onPlayerGetMetaByKakaoId", s, info, tag); }
        @Implementation protected static void onPlayerGetMetaByFacebookId(boolean s, String info, String tag) { call("onPlayerGetMetaByFacebookId", s, info, tag); }
        @Implementation protected static void onSendPaymentToKakao(boolean s) { call("onSendPaymentToKakao", s); }
        @Implementation protected static void onPlayerGetMetaByKey(boolean s, String info) { call("onPlayerGetMetaByKey", s, info); }
        @Implementation protected static void onCounter(boolean s, String key, int cnt) { call("onCounter", s, key, cnt); }
        @Implementation protected static void onEventList(boolean s, String info) { call("onEventList", s, info); }
        @Implementation protected static void onEventApply(boolean s, int eventId, int cnt) { call("onEventApply", s, eventId, cnt); }
    }

    /**
     * Store results for restore, purchase and product information, each recorded with its type or
     * fields as given.
     */
    @Implements(SSGameIAP.class)
    public static class ShadowSSGameIAP {
        @Implementation protected static void SSGameIAP_RestoreProductResult(String json, int type) { call("SSGameIAP_RestoreProductResult", json, type); }
        @Implementation protected static void SSGameIAP_PurchaseProductResult(String productId, int type) { call("SSGameIAP_PurchaseProductResult", productId, type); }
        /**
         * All six product fields are strings and are recorded in this order.
         */
        @Implementation protected static void SSGameIAP_ProductInfoResult(String productId, String name, String price, String valuePrice, String currency, String country) {
            call("SSGameIAP_ProductInfoResult", productId, name, price, valuePrice, currency, country);
        }
    }

    @Implements(SSGameBoard.class)
    public static class ShadowSSGameBoard {
        @Implementation protected static void onSSGameBoardViewClose() { call("onSSGameBoardViewClose"); }
    }

    @Implements(SSGameWebView.class)
    public static class ShadowSSGameWebView {
        @Implementation protected static void onSSGameWebtoonClose() { call("onSSGameWebtoonClose"); }
    }

    @Implements(SSGameCoupon.class)
    public static class ShadowSSGameCoupon {
        @Implementation protected static void onSSGameCouponRegister(boolean success, String itemId) { call("onSSGameCouponRegister", success, itemId); }
    }

    @Implements(SSGameContentProxy.class)
    public static class ShadowSSGameContentProxy {
        /**
         * Each progress report becomes its own line, with received and total as longs and status
         * last.
         */
        @Implementation protected static void onSSGameContentProxyDownloadState(String url, long received, long total, int status) {
            call("onSSGameContentProxyDownloadState", url, received, total, status);
        }
    }

    @Implements(SSGameMediaPlayer.class)
    public static class ShadowSSGameMediaPlayer {
        @Implementation protected static void onSSGameMediaPlayerPlayState(int state) { call("onSSGameMediaPlayerPlayState", state); }
    }

    @Implements(SSGameMsgBox.class)
    public static class ShadowSSGameMsgBox {
        /**
         * Input-box and message-box results are told apart by name; data appears only for the
         * input box.
         */
        @Implementation protected static void onSSGameMsgInputBoxResult(int seqid, int idx, String data) { call("onSSGameMsgInputBoxResult", seqid, idx, data); }
        @Implementation protected static void onSSGameMsgBoxResult(int seqid, int idx) { call("onSSGameMsgBoxResult", seqid, idx); }
    }

    @Implements(SSGameImagePicker.class)
    public static class ShadowSSGameImagePicker {
        @Implementation protected static void onSSGameImagePickerResult(String path) { call("onSSGameImagePickerResult", path); }
    }
}
