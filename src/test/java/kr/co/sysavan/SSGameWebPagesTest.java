/*
 * Drives the board, coupon and plain web view screens through their public entry points and
 * inspects the resulting SSWebPageDialog or SSWebViewActivity under Robolectric. The page helper
 * polls the main looper until a web page dialog shows, since the entry points show it
 * asynchronously; loaded and client read what the WebView shadow recorded. Each test then invokes
 * WebViewClient callbacks by hand and checks which close or result messages reach Unity
 * (TestHost.unityCalls, unityResult) or the native side (NativeHost.calls). Tests that register a
 * Unity handler through TestHost.unity expect Unity messages, the others expect native callbacks.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import host.NativeHost;
import host.TestHost;
import kr.co.sysavan.ssboard.SSWebPageDialog;
import kr.co.sysavan.ssgamelib.R;
import kr.co.sysavan.ssgamelib.unity.SSUnityGameBoard;
import kr.co.sysavan.ssgamelib.unity.SSUnityGameCoupon;
import kr.co.sysavan.sspatcher.SSApi;
import kr.co.sysavan.sspatcher.SSUDID;
import kr.co.sysavan.sswebview.SSWebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SSGameWebPagesTest {
    /**
     * Page the coupon result link names in next_url; the dialog must load it after reporting the
     * item.
     */
    static final String DONE = "https://api.example/coupon/done";

    @Before
    public void setUp() {
        TestHost.start();
    }

    /**
     * Up to 300 slices of 10 ms, about three seconds; if no web page dialog ever shows, the cast
     * or isShowing below fails the test.
     */
    static SSWebPageDialog page() {
        for (int i = 0; i < 300 && !(ShadowDialog.getLatestDialog() instanceof SSWebPageDialog); i++)
            TestHost.run(10);
        SSWebPageDialog dlg = (SSWebPageDialog) ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        return dlg;
    }

    static String loaded(SSWebPageDialog dlg) {
        return shadowOf(dlg.getWebView()).getLastLoadedUrl();
    }

    static WebViewClient client(WebView view) {
        return shadowOf(view).getWebViewClient();
    }

    @Test
    public void theBoardPageGetsTheCallsValuesAndReportsItsCloseOnce() {
        // Empty string arguments are left out of the query, while the others appear in a fixed
        // order that ends with overview and overwriteuseragent, as the expected URL shows.
        TestHost.unity(SSUnityGameBoard.sharedInstance()).showBoardPage("set1", "b1", "Notice", "", true, "user", "title", "");
        SSWebPageDialog dlg = page();
        assertEquals("http://board.example?board_title=Notice&boardset_uid=set1&board_uid=b1&for_writing=true"
                + "&user_name=user&user_title=title&overview=true&overwriteuseragent=false", loaded(dlg));

        View loading = dlg.findViewById(R.id.rl_loading_now), failed = dlg.findViewById(R.id.rl_loading_failed);
        assertEquals(View.VISIBLE, loading.getVisibility());
        // A host-lookup error swaps the loading view for the failure view.
        client(dlg.getWebView()).onReceivedError(dlg.getWebView(), WebViewClient.ERROR_HOST_LOOKUP, "offline", loaded(dlg));
        assertEquals(View.VISIBLE, failed.getVisibility());
        assertEquals(View.GONE, loading.getVisibility());
        // Retry hides the failure view; the page-finished callback then leaves the loading view
        // hidden.
        dlg.findViewById(R.id.btn_retry).performClick();
        assertEquals(View.GONE, failed.getVisibility());
        client(dlg.getWebView()).onPageFinished(dlg.getWebView(), loaded(dlg));
        assertEquals(View.GONE, loading.getVisibility());

        // The OK button and dismiss both close the dialog, yet Unity must see exactly one
        // OnBoardClosed call, with an empty argument.
        dlg.findViewById(R.id.btn_ok).performClick();
        dlg.dismiss();
        TestHost.run(50);
        assertFalse(dlg.isShowing());
        assertEquals("[OnBoardClosed ]", TestHost.unityCalls.toString());
    }

    @Test
    public void aNativeGameHearsTheBoardCloseThroughItsNativeMethod() {
        // With a player set, the private key goes into the query as player_key ahead of the board
        // values.
        SSApi.inst().setPlayer("realm1", "priv-1", "pub-1", "hana");
        // Null user fields are dropped from the query and the image URL is percent-encoded; this
        // test registers no Unity handler, so the close is expected at the native method.
        SSGameBoard.showBoardPage("set1", "b1", "Notice", "http://board.example/icon.png", false, null, null, null);
        SSWebPageDialog dlg = page();
        assertEquals("http://board.example?player_key=priv-1&board_title=Notice&boardset_uid=set1&board_uid=b1"
                + "&board_image_url=http%3A%2F%2Fboard.example%2Ficon.png&overview=true&overwriteuseragent=false", loaded(dlg));
        dlg.cancel();
        assertEquals("onSSGameBoardViewClose()", TestHost.waitFor(NativeHost.calls, "onSSGameBoardViewClose"));
    }

    @Test
    public void aCouponResultPageReportsTheItemAndTheDialogGoesOn() {
        SSUnityGameCoupon coupon = TestHost.unity(SSUnityGameCoupon.sharedInstance());
        // The offset string is percent-encoded into tz_offset; with no player set, the device id
        // is sent instead of a player key, and condition is an empty JSON object.
        coupon.showCouponPage("url", "+32400");
        SSWebPageDialog dlg = page();
        assertEquals("https://api.example/coupon/webview/v1/?publisher=sysavan&device_id=" + SSUDID.getSSUDID(TestHost.app)
                + "&auto=auto&overview=true&overwriteuseragent=false&condition=%7B%7D&tz_offset=%2B32400", loaded(dlg));

        WebView view = dlg.getWebView();
        // Ordinary https links are left to the WebView (false); only the sscoupon scheme is
        // handled by the client.
        assertFalse(client(view).shouldOverrideUrlLoading(view, "https://api.example/coupon/webview/v1/next"));
        // The register link reports success and the item to Unity as JSON, then the decoded
        // next_url is loaded in the same dialog.
        assertTrue(client(view).shouldOverrideUrlLoading(view, "sscoupon://register?result=ok&item_id=gem10&next_url=" + Uri.encode(DONE)));
        assertEquals("{\"isSucc\":true,\"itemId\":\"gem10\"}", TestHost.unityResult("onCouponUsed"));
        assertEquals(DONE, loaded(dlg));
        // A result other than ok reports failure with an empty item id, and the dialog stays open.
        client(view).shouldOverrideUrlLoading(view, "sscoupon://register?result=expired");
        assertEquals("{\"isSucc\":false,\"itemId\":\"\"}", TestHost.unityResult("onCouponUsed"));

        dlg.findViewById(R.id.btn_ok).performClick();
        assertEquals("", TestHost.unityResult("OnCouponClosed"));
    }

    @Test
    public void aPlayersCouponPageCarriesItsKeyAndConditions() {
        SSApi.inst().setPlayer("realm1", "priv-1", "pub-1", "hana");
        // Arguments after the offset form key/value pairs for the condition JSON; the trailing
        // unpaired "odd" is dropped, leaving {"level":"3"}.
        TestHost.unity(SSUnityGameCoupon.sharedInstance()).showCouponPage("url", "+0", "level", "3", "odd");
        assertEquals("https://api.example/coupon/webview/v1/?publisher=sysavan&player_key=priv-1&auto=auto&overview=true"
                + "&overwriteuseragent=false&condition=%7B%22level%22%3A%223%22%7D&tz_offset=%2B0", loaded(page()));

        // Clearing the Unity handler sends the register result to the native callback, formatted
        // as (success, itemId).
        SSGameCoupon.setUnityHandler(null);
        SSGameCoupon.showRegisterPage("url");
        WebView view = page().getWebView();
        client(view).shouldOverrideUrlLoading(view, "sscoupon://register?result=ok&item_id=pack1");
        assertEquals("onSSGameCouponRegister(true, pack1)", TestHost.waitFor(NativeHost.calls, "onSSGameCouponRegister"));
    }

    @Test
    public void theWebViewScreenShowsTheUrlAndTellsItsCloseOnBack() {
        // showWebView starts SSWebViewActivity with the URL in the receivedUrl extra, and the
        // activity loads it into wv_main.
        SSGameWebView.showWebView("http://board.example/terms?lang=ko");
        TestHost.run(50);
        SSWebViewActivity screen = TestHost.running(SSWebViewActivity.class);
        WebView view = screen.findViewById(R.id.wv_main);
        assertEquals("http://board.example/terms?lang=ko", shadowOf(view).getLastLoadedUrl());
        assertEquals("http://board.example/terms?lang=ko", TestHost.lastStarted().getStringExtra("receivedUrl"));
        // Back finishes the screen and sends exactly one native close callback.
        screen.onBackPressed();
        TestHost.run(50);
        assertNull(TestHost.running(SSWebViewActivity.class));
        assertEquals("[onSSGameWebtoonClose()]", NativeHost.calls.toString());
    }
}
