package stubserver;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play's in-app billing service, bound by the store activity as the Play
 * Store's service. It answers unpaid: it knows no products, owns nothing, a buy ends cancelled and
 * a consume finds nothing. Only a test's own calls give it products (addProduct) or let buys go
 * through (sellWith, signing each purchase with the test's key as Google Play signs with the
 * app's); the purchase screen's answer is then kept in lastPurchase.
 */
public class BillingService extends IInAppBillingService.Stub {
    static final int OK = 0, USER_CANCELED = 1, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    final Context context;
    final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
    /** Owned purchases by token: purchase data and signature. */
    final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    PrivateKey seller = null;
    int orders = 0;
    public volatile Intent lastPurchase = null;

    public BillingService(Context context) {
        this.context = context;
    }

    public void addProduct(String sku, String title, String price, long micros, String currency) throws JSONException {
        products.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("title", title).put("price", price)
                .put("price_amount_micros", micros).put("price_currency_code", currency));
    }

    public void sellWith(PrivateKey key) {
        seller = key;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Answers OK for any API version and type, where the Play Store answers 3 for a version or
        // type it does not support.
        return OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
            if (products.containsKey(sku))
                details.add(products.get(sku).toString());
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", OK);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle b = new Bundle();
        if (seller == null) {
            b.putInt("RESPONSE_CODE", USER_CANCELED);
            return b;
        }
        if (!products.containsKey(sku)) {
            b.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
            return b;
        }
        for (String[] p : owned.values()) {
            if (p[0].contains("\"productId\":\"" + sku + "\"")) {
                b.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
                return b;
            }
        }
        try {
            orders++;
            String token = "token-" + orders;
            String data = new JSONObject().put("orderId", "GPA.stand-in." + orders).put("packageName", packageName)
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initSign(seller);
            sig.update(data.getBytes(StandardCharsets.UTF_8));
            String signature = Base64.encodeToString(sig.sign(), Base64.NO_WRAP);
            // The purchase is owned as soon as the buy intent is made, before its screen runs; the
            // Play Store records it only when the user pays.
            owned.put(token, new String[] {data, signature});
            lastPurchase = new Intent().putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", data)
                    .putExtra("INAPP_DATA_SIGNATURE", signature);
            b.putInt("RESPONSE_CODE", OK);
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, orders, new Intent("stand-in.billing.PURCHASE"), 0));
        } catch (Exception e) {
            b.putInt("RESPONSE_CODE", 6);
        }
        return b;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
        // Every owned item is listed whatever type is asked for, and continuationToken is ignored,
        // so no INAPP_CONTINUATION_TOKEN is ever set; the Play Store pages long lists.
        for (String[] p : owned.values()) {
            data.add(p[0]);
            signatures.add(p[1]);
            items.add(p[0].replaceAll(".*\"productId\":\"([^\"]*)\".*", "$1"));
        }
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", OK);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }
}
