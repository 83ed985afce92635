/*
 * Carries every Google Play billing request for PurchaseManager. onCreate registers the activity
 * with the manager and binds the billing service. The connection, or a failed bind, then reports
 * it ready, after which purchase, restoreAll and consume may be called. purchase hands off to
 * Play's purchase screen, whose answer arrives in onActivityResult; restoreAll and consume make
 * their service calls on the shared executor. Every outcome reaches the manager on the main
 * thread, through complete or a runOnUiThread block. queryStoreItemInfo stands apart: it binds its
 * own connection through the application context.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kr.co.sysavan.ssiap.db.DBBase;
import kr.co.sysavan.sspatcher.SSAsyncTask;
import kr.co.sysavan.sspatcher.SSLog;
import kr.co.sysavan.sspatcher.SSOneThreadExecutor;

import org.json.JSONObject;

/**
 * The Google Play store's activity, started by PurchaseManager for each request. It binds Google
 * Play's in-app billing service (API 3) and reports itself ready once bound, or at once when no
 * billing service can be bound. Each request ends in exactly one completion, whose ResultType
 * comes from the billing response code; a purchase is verified with StoreConfig's
 * GoogleVendorPublicKey and written to the DB before its completion.
 */
public class GoogleStoreActivity extends Activity implements PurchaseManager.IStoreActivity {
    static final String TAG = "ssiap_google";
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * The request code passed to startIntentSenderForResult; onActivityResult ignores results
     * carrying any other code.
     */
    static final int REQCODE_BUY = 10001;

    /**
     * These are the billing response codes this class tells apart. resultOf maps any other code to
     * ERROR_ETC, and responseCode falls back to RESULT_ERROR when none is given.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    /**
     * Shared by every instance; restoreAll, consume and queryStoreItemInfo run their service calls
     * on it, off the calling thread.
     */
    private static final SSOneThreadExecutor sExecutor = new SSOneThreadExecutor("ssiap_google");

    /**
     * Set when the service connects and cleared when it disconnects. While null, purchase,
     * restoreAll and consume complete at once with ERROR_MAINTENANCE.
     */
    private IInAppBillingService mService = null;
    /**
     * Records whether bindService succeeded; onDestroy unbinds only in that case.
     */
    private boolean mBound = false;
    private ProgressDialog mProgress = null;
    /**
     * Holds the payload of the purchase in flight, so onActivityResult can check that the returned
     * purchase carries the same one.
     */
    private String mDeveloperPayload = null;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = IInAppBillingService.Stub.asInterface(binder);
            // Readiness is reported only once the binder is in hand, so a request that follows
            // finds mService set.
            PurchaseManager.inst().onStoreActivityInitializeComplete();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A later request then finds no service and completes with ERROR_MAINTENANCE instead
            // of calling a dead binder.
            mService = null;
        }
    };

    static Intent billingServiceIntent() {
        // setPackage makes the intent explicit and limits the bind to the Play Store's package;
        // Android 5.0 and later reject implicit service intents.
        return new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    }

    /**
     * Maps a billing response code to the manager's result. For example, 7 gives
     * ERROR_PURCHASED_ALREADY, and a code with no case, such as 4, gives ERROR_ETC.
     */
    static PurchaseManager.ResultType resultOf(int responseCode) {
        switch (responseCode) {
            case BILLING_RESPONSE_RESULT_OK:
                return PurchaseManager.ResultType.SUCCESS;
            case BILLING_RESPONSE_RESULT_USER_CANCELED:
                return PurchaseManager.ResultType.ERROR_PURCHASE_CANCEL;
            case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE:
                return PurchaseManager.ResultType.ERROR_TIMEOUT;
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                return PurchaseManager.ResultType.ERROR_MAINTENANCE;
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                return PurchaseManager.ResultType.ERROR_PURCHASED_ALREADY;
            case BILLING_RESPONSE_RESULT_ERROR:
                return PurchaseManager.ResultType.ERROR_SYSTEM_ERROR;
            default:
                return PurchaseManager.ResultType.ERROR_ETC;
        }
    }

    static int responseCode(Bundle b) {
        // Accepts RESPONSE_CODE as any Number. A null bundle, a missing key or a non-numeric value
        // gives 6, which resultOf turns into ERROR_SYSTEM_ERROR.
        Object code = b == null ? null : b.get("RESPONSE_CODE");
        return code instanceof Number ? ((Number) code).intValue() : BILLING_RESPONSE_RESULT_ERROR;
    }

    /** Google Play signs each purchase's data with the app's key pair (SHA1withRSA). */
    static boolean verify(String purchaseData, String signature) {
        try {
            // The configured key is the Base64 of an X.509 public key. A bad key, a null signature
            // or a mismatch all end in the catch and return false, never an exception.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(PurchaseManager.StoreConfig.GoogleVendorPublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The check runs over the UTF-8 bytes of purchaseData exactly as received, so callers
            // pass the raw string, never a re-serialized JSON.
            sig.update(purchaseData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            SSLog.e(TAG, "purchase not verified", e);
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is registered before binding, so the manager already holds it when either
        // path below reports it ready.
        PurchaseManager.inst().setCurrentIStoreActivity(this);
        mBound = bindService(billingServiceIntent(), mConnection, Context.BIND_AUTO_CREATE);
        // A failed bind still reports ready, so the manager is not left waiting. Each request then
        // completes with ERROR_MAINTENANCE because mService stays null.
        if (!mBound)
            PurchaseManager.inst().onStoreActivityInitializeComplete();
    }

    @Override
    protected void onDestroy() {
        // The progress dialog is dismissed first so its window does not outlive the activity.
        hideProgressBar();
        if (mBound)
            unbindService(mConnection);
        // The manager is told the activity is gone only after the binding is released.
        PurchaseManager.inst().onStoreActivityDestory();
        super.onDestroy();
    }

    private void complete(final PurchaseManager.ResultType result) {
        // Posts to the main thread, so calls from the executor and from the main thread reach the
        // manager the same way. The second argument is always null here.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PurchaseManager.inst().onStoreActivityProcessingComplete(result, null);
            }
        });
    }

    @Override
    public Activity getOwnActivity() {
        return this;
    }

    @Override
    public void purchase(PurchaseManager.ProcessingStoreItem storeItem, JSONObject etcData) {
        if (mService == null) {
            complete(resultOf(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE));
            return;
        }
        try {
            // The payload ties the attempt to item_uid and a random nonce. Every attempt's payload
            // therefore differs, and a result carrying another attempt's payload fails the
            // comparison in onActivityResult.
            JSONObject payload = new JSONObject().put("item_uid", storeItem.item_uid).put("nonce", UUID.randomUUID().toString());
            // The merged payload, with etcData added, is kept as the exact string the purchase
            // data must carry back.
            mDeveloperPayload = PurchaseManager.setEtcDataToDeveloperPayload(payload.toString(), etcData);
            Bundle buy = mService.getBuyIntent(API_VERSION, getPackageName(), storeItem.store_item_id, ITEM_TYPE_INAPP, mDeveloperPayload);
            int code = responseCode(buy);
            // A refusal at this step, such as 7 for an owned item, completes without showing any
            // screen.
            if (code != BILLING_RESPONSE_RESULT_OK) {
                complete(resultOf(code));
                return;
            }
            PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
            // The screen's answer arrives in onActivityResult under REQCODE_BUY; no completion is
            // sent before then.
            startIntentSenderForResult(pendingIntent.getIntentSender(), REQCODE_BUY, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            SSLog.e(TAG, "purchase", e);
            complete(PurchaseManager.ResultType.ERROR_SYSTEM_ERROR);
        }
    }

    /** Google Play's purchase screen answers here. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQCODE_BUY)
            return;
        // Backing out of the screen gives RESULT_CANCELED, which is reported as a cancel before
        // any response code is read.
        if (resultCode == RESULT_CANCELED) {
            complete(PurchaseManager.ResultType.ERROR_PURCHASE_CANCEL);
            return;
        }
        // A missing data intent reads as code 6 and completes with ERROR_SYSTEM_ERROR.
        int code = responseCode(data == null ? null : data.getExtras());
        if (code != BILLING_RESPONSE_RESULT_OK) {
            complete(resultOf(code));
            return;
        }
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        try {
            // Three checks run in order: the data is present, the signature verifies, and the
            // developerPayload inside equals the one sent. Failing any of them completes with
            // ERROR_SYSTEM_ERROR and writes nothing.
            if (purchaseData == null || !verify(purchaseData, signature)
                    || !new JSONObject(purchaseData).optString("developerPayload").equals(mDeveloperPayload)) {
                complete(PurchaseManager.ResultType.ERROR_SYSTEM_ERROR);
                return;
            }
            // The purchase is written to the DB before the completion, so anything run on
            // completion already finds its rows.
            JSONObject purchase = record(purchaseData, signature);
            JSONObject out = PurchaseManager.inst().getProcessingExtraOutputData();
            // When the manager supplies an extra output object, it gets the store name and the raw
            // purchase fields.
            if (out != null) {
                out.put("store", "googleplay").put("productId", purchase.getString("productId"))
                        .put("orderId", purchase.optString("orderId")).put("purchaseData", purchaseData).put("signature", signature);
            }
            // Called before SUCCESS is reported, so whatever it loads already sees the rows that
            // record just wrote.
            PurchaseManager.inst().loadPurchasedItemList();
            complete(PurchaseManager.ResultType.SUCCESS);
        } catch (Exception e) {
            SSLog.e(TAG, "purchase result", e);
            complete(PurchaseManager.ResultType.ERROR_SYSTEM_ERROR);
        }
    }

    /**
     * Writes a verified purchase: its history row, then an unconsumed row for a countable item or
     * the entitlement for any other.
     */
    static JSONObject record(String purchaseData, String signature) throws Exception {
        JSONObject purchase = new JSONObject(purchaseData);
        String storeItemId = purchase.getString("productId");
        // Uses orderId when present, otherwise purchaseToken. The fallback is evaluated first, so
        // data without purchaseToken throws even when it has an orderId.
        String transactionId = purchase.optString("orderId", purchase.getString("purchaseToken"));
        PurchaseManager.PurchasedHistoryItem history = new PurchaseManager.PurchasedHistoryItem(
                transactionId, storeItemId, purchase.optString("developerPayload"), purchaseData, signature);
        DBBase db = PurchaseManager.inst().getDatabase();
        db.addPurchasedHistoryItem(history);
        PurchaseManager.StoreItem item = PurchaseManager.inst().getStoreItem(storeItemId);
        // An item the manager does not know, or any non-countable item, gets the entitlement row
        // with count 1 and DBBase.MAX_DATE. A countable item waits in the unconsumed table until
        // consume.
        if (item != null && item.item_type == PurchaseManager.StoreItemType.COUNTABLE_ITEM)
            db.addUnconsumedPurchaseItem(new PurchaseManager.UnconsumedPurchasedItem(history));
        else
            db.addPurchasedItem(new PurchaseManager.PurchasedStoreItem(storeItemId, 1, DBBase.MAX_DATE));
        return purchase;
    }

    @Override
    public void restoreAll() {
        // The service is captured now, and the background task uses this one binder throughout.
        final IInAppBillingService service = mService;
        if (service == null) {
            complete(resultOf(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE));
            return;
        }
        final String pkg = getPackageName();
        new SSAsyncTask.SSAsyncTaskSimple() {
            @Override
            protected void doInBackground() {
                int restored = 0;
                String token = null;
                try {
                    // Pages through owned items with the continuation token. The first call passes
                    // null, and the loop ends when no token comes back.
                    do {
                        Bundle owned = service.getPurchases(API_VERSION, pkg, ITEM_TYPE_INAPP, token);
                        int code = responseCode(owned);
                        if (code != BILLING_RESPONSE_RESULT_OK) {
                            // A failing page ends the restore with that code's result, while rows
                            // recorded from earlier pages stay in the DB.
                            complete(resultOf(code));
                            return;
                        }
                        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        for (int i = 0; data != null && i < data.size(); i++) {
                            // Only entries that verify are recorded and counted, and the rest are
                            // skipped without failing the restore. For example, pages with 3
                            // verified entries and then 0 give restored 3 and SUCCESS.
                            if (verify(data.get(i), signatures.get(i))) {
                                record(data.get(i), signatures.get(i));
                                restored++;
                            }
                        }
                        token = owned.getString("INAPP_CONTINUATION_TOKEN");
                    } while (!TextUtils.isEmpty(token));
                } catch (Exception e) {
                    SSLog.e(TAG, "restore", e);
                    complete(PurchaseManager.ResultType.ERROR_SYSTEM_ERROR);
                    return;
                }
                // Finding no verified purchase still counts as a success, reported as
                // SUCCESS_BUT_NO_PURCHASED_ITEM.
                final boolean any = restored > 0;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PurchaseManager.inst().loadPurchasedItemList();
                        PurchaseManager.inst().onStoreActivityProcessingComplete(any ? PurchaseManager.ResultType.SUCCESS
                                : PurchaseManager.ResultType.SUCCESS_BUT_NO_PURCHASED_ITEM, null);
                    }
                });
            }
        }.execute(sExecutor);
    }

    @Override
    public void consume(final Collection<PurchaseManager.UnconsumedPurchasedItem> items) {
        final IInAppBillingService service = mService;
        if (service == null) {
            complete(resultOf(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE));
            return;
        }
        final String pkg = getPackageName();
        new SSAsyncTask.SSAsyncTaskSimple() {
            @Override
            protected void doInBackground() {
                final List<PurchaseManager.UnconsumedPurchasedItem> consumed = new ArrayList<PurchaseManager.UnconsumedPurchasedItem>();
                for (PurchaseManager.UnconsumedPurchasedItem item : items) {
                    try {
                        // Each item's purchaseToken comes from its stored purchase JSON. A failure
                        // on one item is logged, and the rest are still tried.
                        String token = new JSONObject(item.market_payload_data).getString("purchaseToken");
                        if (service.consumePurchase(API_VERSION, pkg, token) == BILLING_RESPONSE_RESULT_OK) {
                            // The unconsumed row is removed only after Play confirms the consume,
                            // so an item that was not consumed stays stored for another try.
                            PurchaseManager.inst().getDatabase().removeUnconsumedPurchaseItem(item.transaction_id);
                            consumed.add(item);
                        }
                    } catch (Exception e) {
                        SSLog.e(TAG, "consume", e);
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Consumed items are handed to the manager before the completion. SUCCESS
                        // needs every item consumed: 2 of 3 gives ERROR_ETC with those 2 still
                        // added, and an empty collection gives SUCCESS.
                        PurchaseManager.inst().mCompletedConsumedItems.addAll(consumed);
                        PurchaseManager.inst().onStoreActivityProcessingComplete(consumed.size() == items.size()
                                ? PurchaseManager.ResultType.SUCCESS : PurchaseManager.ResultType.ERROR_ETC, null);
                    }
                });
            }
        }.execute(sExecutor);
    }

    @Override
    public void close() {
        finish();
        // Zero animations make the activity close with no visible transition.
        overridePendingTransition(0, 0);
    }

    /**
     * Runs on an instance that is not a started activity: it binds the billing service through
     * context, asks for the details of storeItemIds, and unbinds.
     */
    @Override
    public void queryStoreItemInfo(Context context, final Collection<String> storeItemIds,
                                   final PurchaseManager.OnCompleteQueryStoreItemInfoListener listener) {
        // Binding through the application context ties this connection to no activity's lifetime.
        final Context app = context.getApplicationContext();
        final ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                final ServiceConnection self = this;
                final IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
                new SSAsyncTask<Void, Void, Map<String, PurchaseManager.StoreItemInfoFromStore>>() {
                    @Override
                    protected Map<String, PurchaseManager.StoreItemInfoFromStore> doInBackground(Void... params) {
                        // The blocking detail query runs on the executor; a null binder yields
                        // null, which reports failure.
                        return service == null ? null : skuDetails(service, app.getPackageName(), storeItemIds);
                    }

                    @Override
                    protected void onPostExecute(Map<String, PurchaseManager.StoreItemInfoFromStore> result) {
                        // Unbinds once the answer is in, before the listener runs; a null result
                        // is reported as false.
                        app.unbindService(self);
                        listener.OnCompleteQueryStoreItemInfo(result != null, result);
                    }
                }.execute(sExecutor);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // If the bind is refused at once, the listener hears false with no map.
        if (!app.bindService(billingServiceIntent(), connection, Context.BIND_AUTO_CREATE))
            listener.OnCompleteQueryStoreItemInfo(false, null);
    }

    /** The store's name and price of each id it knows, asked 20 at a time; null on a failure. */
    static Map<String, PurchaseManager.StoreItemInfoFromStore> skuDetails(IInAppBillingService service, String pkg, Collection<String> ids) {
        // Ids go to the store in chunks of 20, so 45 ids make calls for 0-19, 20-39 and 40-44. A
        // non-OK chunk or bad JSON returns null and drops chunks already read. An empty id
        // collection makes no call and returns an empty map, and ids the store does not return are
        // simply absent.
        Map<String, PurchaseManager.StoreItemInfoFromStore> ret = new HashMap<String, PurchaseManager.StoreItemInfoFromStore>();
        List<String> all = new ArrayList<String>(ids);
        try {
            for (int from = 0; from < all.size(); from += 20) {
                Bundle query = new Bundle();
                query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(all.subList(from, Math.min(from + 20, all.size()))));
                Bundle details = service.getSkuDetails(API_VERSION, pkg, ITEM_TYPE_INAPP, query);
                if (responseCode(details) != BILLING_RESPONSE_RESULT_OK)
                    return null;
                ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
                for (int i = 0; list != null && i < list.size(); i++) {
                    JSONObject d = new JSONObject(list.get(i));
                    // Entries are keyed by the productId the store returns, and missing fields
                    // become empty strings.
                    ret.put(d.getString("productId"), new PurchaseManager.StoreItemInfoFromStore(d.optString("title"),
                            d.optString("price"), d.optString("price_amount_micros"), d.optString("price_currency_code")));
                }
            }
        } catch (Exception e) {
            SSLog.e(TAG, "sku details", e);
            return null;
        }
        return ret;
    }

    @Override
    public void showProgressBar(String message) {
        // One dialog is reused across calls, and only its message changes; the user cannot cancel
        // it.
        if (mProgress == null) {
            mProgress = new ProgressDialog(this);
            mProgress.setCancelable(false);
        }
        mProgress.setMessage(message);
        mProgress.show();
    }

    @Override
    public void hideProgressBar() {
        if (mProgress != null) {
            mProgress.dismiss();
            // Dropping the reference after dismiss makes the next showProgressBar build a fresh
            // dialog and keeps isShownProgressBar false.
            mProgress = null;
        }
    }

    @Override
    public boolean isShownProgressBar() {
        return mProgress != null && mProgress.isShowing();
    }
}
