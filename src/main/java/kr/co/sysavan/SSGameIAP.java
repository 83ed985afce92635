/*
 * Bridges a game's in-app purchase requests to the PurchaseManager store library and sends each
 * result back to the game. All state is static: setApplication, setActivity and setQueueMessage
 * should be called before initializeSSGameIAP, because init reads mApp and mAct and every later
 * result is handed to mQueueMessage. requestProducts, purchaseItem and restoreNonConsumableItems
 * call the store and then queue a Runnable on mQueueMessage. That Runnable reports to
 * mUnityHandler when one is set, or to the native JNI functions otherwise. On Google and Amazon,
 * leftover unconsumed purchases are consumed before a purchase starts and again before a success
 * is reported.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.ssiap.PurchaseManager;
import kr.co.sysavan.ssiap.PurchaseManager.PublishingStore;
import kr.co.sysavan.ssiap.PurchaseManager.StoreConfig;
import kr.co.sysavan.sspatcher.SSAppProperty;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state; every field and API is static, so one process has a single configured
 * store and a single result target.
 */
public class SSGameIAP {

    ////////////////////////////////////////////////////////////////
    // Static members
    ////////////////////////////////////////////////////////////////
    static Application mApp = null;
    /**
     * Passed to PurchaseManager.setCurrentActivity during initIAP, so it must be set first;
     * setting it later does not reach PurchaseManager until init runs again.
     */
    static Activity mAct = null;
    /**
     * Every result Runnable in this class is handed to run() on this queue, so it must be set
     * before any request that reports back.
     */
    static CommonGLQueueMessage mQueueMessage;
    /**
     * Null until initIAP runs with a store. While null, purchases and restores report Failed, and
     * requestProducts does nothing and sends no callback.
     */
    static PublishingStore mPublishingStore = null;
    /**
     * Passed as the last argument of PurchaseManager.purchaseItem. Its contents after a SUCCESS
     * are what saveLatestPurchaseValidationJson stores, and getPurchaseValidationJson returns them
     * as they are now.
     */
    static JSONObject mExtraData = new JSONObject();
    /**
     * App property key under which the JSON from the latest successful purchase is stored.
     */
    static final String PurchasedValidationPropKey = "_____PurchasedValidationReceipt_____";

    /**
     * Bound to the main looper, so the consume step in doAfterConsumeAll runs on the UI thread
     * whatever thread calls purchaseItem.
     */
    static Handler mHandler = new Handler(Looper.getMainLooper() );

    ////////////////////////////////////////////////////////////////
    // SDK별 구매 정보: PublishingStore별 설정값들을 여기서 관리
    ////////////////////////////////////////////////////////////////
    public static class Config {
        /**
         * Store chosen by the factory method; initializeSSGameIAP passes it to initIAP.
         */
        private PublishingStore iapLibrary = null;

        /**
         * Private, so a Config can only come from one of the create methods below.
         */
        private Config( PublishingStore iapLibrary ) {
            this.iapLibrary = iapLibrary;
        }

        /**
         * The public key is written into the global StoreConfig as soon as the Config is created,
         * not at init. A later create call can overwrite these global settings.
         */
        public static Config createForGoogle( String googlePublicKey ) {
            Config config = new Config( PublishingStore.GoogleStoreV3 );
            StoreConfig.GoogleVendorPublicKey = googlePublicKey;
            return config;
        }

        public static Config createForAmazon() {
            return new Config( PublishingStore.AmazonStore );
        }

        /**
         * The Xiaomi id and key likewise go straight into global StoreConfig when the Config is
         * created.
         */
        public static Config createForXiaomi( String appid, String appkey ) {
            Config config = new Config( PublishingStore.Xiaomi );
            StoreConfig.Xiaomi_AppId = appid;
            StoreConfig.Xiaomi_AppKey = appkey;
            return config;
        }
    }

    ////////////////////////////////////////////////////////////////
    // 의존성 있는 여러형태의 프로젝트에서 동일 라이브러리를 사용하는 방안
    //////////////////////////////////////////////////////////////////////////////////
    // 사용방법
    //////////////////////////////////////////////////////////////////////////////////
    // * 안드로이드 네이티브 프로젝트
    //     SSGameIAP.setUnityHandler() 으로 핸들러를 넣어두면 이것의 콜백이 사용됨.
    //     없으면 JNI 바인딩 호출.
    //////////////////////////////////////////////////////////////////////////////////
    private static SSGameIAPUnityHandler mUnityHandler = null;

    
    ////////////////////////////////////////////////////////////////
    // Public APIs
    ////////////////////////////////////////////////////////////////
    public static void setApplication(Application app) { mApp = app; }

    public static void setActivity(Activity act) { mAct = act; }

    public static void setQueueMessage( CommonGLQueueMessage queue ) { mQueueMessage = queue; }

    /**
     * When set, all three result kinds go to this handler instead of the native functions; passing
     * null switches back to the native functions.
     */
    public static void setUnityHandler(SSGameIAPUnityHandler handler) {
        mUnityHandler = handler;
    }

    /**
     * A null config calls initIAP(null, null), which leaves mPublishingStore null. Later purchases
     * and restores then report Failed, and product queries report nothing. A null publicKey is
     * passed so the key stored by createForGoogle is kept.
     */
    public static void initializeSSGameIAP( Config config ) {
        if (config == null) {
            initIAP(null, null);
        } else {
            initIAP(null, config.iapLibrary);
        }
    }

    /////////////////////////////////////////////////////////////////
    // @deprecated
    @Deprecated
    public static void initIAP( String publicKey ){
        // Always selects Google Store V3.
        initIAP( publicKey, PublishingStore.GoogleStoreV3 );
    }

    /**
     * Can be called again to switch stores; each call resets the flags and re-initializes
     * PurchaseManager.
     */
    @Deprecated
    public static void initIAP( String publicKey, PublishingStore publishingStore) {

        // Turns off both flags on the global StoreConfig before the store is initialized.
        StoreConfig.ConfirmBeforePurchase = false;
        StoreConfig.TryRestoreWhenFirstPurchase = false;

        // A null or empty key keeps whatever key StoreConfig already holds, for example one set by
        // Config.createForGoogle.
        if (!TextUtils.isEmpty(publicKey)) {
            StoreConfig.GoogleVendorPublicKey = publicKey;
        }
        mPublishingStore = publishingStore;

        if( mPublishingStore != null ){
            PurchaseManager.initialize(mApp, mPublishingStore);

            PurchaseManager.inst().setCurrentActivity(mAct);
            // Drops items registered earlier; purchaseItemInternal registers the item again on
            // each call, so no registration needs to survive init.
            PurchaseManager.inst().clearRegisteredStoreItems();
        }
    }

    /**
     * Expects a JSON array of product id strings, for example ["gem_100","gem_500"]. A parse error
     * is logged and no callback is sent.
     */
    public static void requestProducts( String storeItemIdsJson ) {
        if (mPublishingStore != null) {
            try {
                JSONArray jsonArray = new JSONArray(storeItemIdsJson);
                ArrayList<String> storeItemIds = new ArrayList<String>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    storeItemIds.add(jsonArray.getString(i));
                }
                PurchaseManager.inst().queryStoreItemProductInfo(storeItemIds,
                        new PurchaseManager.OnCompleteQueryStoreItemInfoListener() {
                            @Override
                            public void OnCompleteQueryStoreItemInfo(final boolean success, final Map<String, PurchaseManager.StoreItemInfoFromStore> storeItemId2Info) {

                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        // On failure or a null map nothing is reported, so callers
                                        // get no callback at all.
                                        if (success && storeItemId2Info != null) {

                                            // Sends one callback per product in the returned map,
                                            // not per id requested.
                                            for (String productId : storeItemId2Info.keySet()) {
                                                String tempValuePrice = "";
                                                PurchaseManager.StoreItemInfoFromStore info = storeItemId2Info.get(productId);
                                                if (!TextUtils.isEmpty(info.itemPriceAmountMicros)) {
                                                    try {
                                                        // micro(백만분의1) 단위로 내려오는 금액을 통화 단위로 변환함.
                                                        double valuePrice = (Double.parseDouble(info.itemPriceAmountMicros)) / 1000000;
                                                        tempValuePrice = String.format(Locale.US, "%.2f", valuePrice);
                                                    } catch (NumberFormatException e) {
                                                        Log.e("SSGameIAP", "", e);
                                                    }
                                                }

                                                String tempCurrencyCode = "";
                                                if (!TextUtils.isEmpty(info.itemPriceCurrencyCode)) {
                                                    tempCurrencyCode = info.itemPriceCurrencyCode;
                                                }

                                                // Taken from the device's default locale, not from
                                                // the store's price data.
                                                String tempCountryCode = Locale.getDefault().getCountry();

                                                if (mUnityHandler != null) {
                                                    mUnityHandler.onProductInfoResult(productId, info.itemName, info.itemPrice, tempValuePrice, tempCurrencyCode, tempCountryCode);
                                                } else {
                                                    SSGameIAP_ProductInfoResult(productId, info.itemName, info.itemPrice, tempValuePrice, tempCurrencyCode, tempCountryCode);
                                                }
                                            }
                                        }
                                    }
                                };
                                mQueueMessage.run(runnable);
                            }
                        }
                );
            } catch (Exception e) {
                Log.e("SSGameIAP", "", e);
            }
        }
    }

    /**
     * No-op on Android; kept so callers on every platform can use the same API.
     */
    public static void consumePrevItems(String productId, String title, String price, int itemType) {
        // 어차피 AOS에서 하는 일이 없음
    }

    /**
     * Returns true only when the store purchase was started; the outcome arrives later through the
     * callback. With a store set, an itemType that is not 1 or 2 returns false and no callback is
     * sent.
     */
    public static boolean purchaseItemInternal(final String productId, final String title, final String price, final int itemType) {
        // With no store configured, the failure goes to Unity or the native binding.
        if (mPublishingStore == null) {
            Runnable runnable = new Runnable() {
                public void run() {
                    if (mUnityHandler != null) {
                        mUnityHandler.onPurchaseProductResult(productId, SSGameIAPPurchaseType.PurchaseTypeFailed.ordinal());
                    } else {
                        SSGameIAP_PurchaseProductResult(productId, SSGameIAPPurchaseType.PurchaseTypeFailed.ordinal());
                    }
                }
            };
            mQueueMessage.run(runnable);
        } else {
            // Maps the caller's itemType ordinal to a store type: 1 (Consumable) to
            // COUNTABLE_ITEM, 2 (NonConsumable) to SINGLE_PERMANENCY_ITEM. 0 or any other value
            // yields null.
            Hashtable<Integer, PurchaseManager.StoreItemType> itemTable =
                    new Hashtable<Integer, PurchaseManager.StoreItemType>();
            itemTable.put(SSGameIAPItemType.SSGameIAPItemTypeConsumable.ordinal(), PurchaseManager.StoreItemType.COUNTABLE_ITEM);
            itemTable.put(SSGameIAPItemType.SSGameIAPItemTypeNonConsumable.ordinal(), PurchaseManager.StoreItemType.SINGLE_PERMANENCY_ITEM);
            PurchaseManager.StoreItemType storeItemType = itemTable.get(itemType);
            if (storeItemType != null) {

                final String fProductId = productId;
                // The product id is used for both of the first two StoreItem arguments, and the
                // item is registered just before the purchase.
                PurchaseManager.StoreItem storeItem = new PurchaseManager.StoreItem(productId, productId, title, price, storeItemType);
                PurchaseManager.inst().registerStoreItem(storeItem);
                PurchaseManager.inst().purchaseItem(productId, new PurchaseManager.OnCompleteStoreProcessListener() {
                    public boolean OnCompleteStoreProcess(final PurchaseManager.ResultType result) {
                        // mExtraData is saved right after a success, before the store is closed
                        // and before the game is told.
                        if(result == PurchaseManager.ResultType.SUCCESS) {
                            saveLatestPurchaseValidationJson();
                        }

                        // 스토어와의 연결 종료
                        PurchaseManager.inst().closeStoreActivity();

                        Runnable runnable = new Runnable() {
                            public void run() {
                                // An already-owned non-consumable counts as Purchased. The success
                                // callback is wrapped and run only after doAfterConsumeAll clears
                                // any unconsumed items.
                                if (result == PurchaseManager.ResultType.SUCCESS
                                        || (itemType == SSGameIAPItemType.SSGameIAPItemTypeNonConsumable.ordinal() && result == PurchaseManager.ResultType.ERROR_PURCHASED_ALREADY)) {

                                    // 처리 완료 후 유니티나 네이티브로 결과 통보
                                    final Runnable finishRun = new Runnable() {
                                        public void run() {
                                            if (mUnityHandler != null) {
                                                mUnityHandler.onPurchaseProductResult(fProductId, SSGameIAPPurchaseType.PurchaseTypePurchased.ordinal());
                                            } else {
                                                SSGameIAP_PurchaseProductResult(fProductId, SSGameIAPPurchaseType.PurchaseTypePurchased.ordinal());
                                            }
                                        }
                                    };

                                    // 구매 직후 미처리 아이템을 모두 처리한 뒤 결과를 통보함.
                                    doAfterConsumeAll(finishRun);
                                } else {


                                    // 취소되었거나 실패했을때
                                    if (result == PurchaseManager.ResultType.ERROR_PURCHASE_CANCEL) {
                                        // 유니티나 네이티브로 결과 통보
                                        if (mUnityHandler != null) {
                                            mUnityHandler.onPurchaseProductResult(fProductId, SSGameIAPPurchaseType.PurchaseTypeNone.ordinal());
                                        } else {
                                            SSGameIAP_PurchaseProductResult(fProductId, SSGameIAPPurchaseType.PurchaseTypeNone.ordinal());
                                        }
                                    } else {
                                        // 유니티나 네이티브로 결과 통보
                                        if (mUnityHandler != null) {
                                            mUnityHandler.onPurchaseProductResult(fProductId, SSGameIAPPurchaseType.PurchaseTypeFailed.ordinal());
                                        } else {
                                            SSGameIAP_PurchaseProductResult(fProductId, SSGameIAPPurchaseType.PurchaseTypeFailed.ordinal());
                                        }
                                    }
                                }
                            }
                        };
                        mQueueMessage.run(runnable);

                        return false;
                    }
                }, null, mExtraData );

                return true;
            }
        }

        return false;
    }

    /**
     * Writes only when mExtraData has at least one key, so an empty object leaves the previously
     * saved value in place.
     */
    private static void saveLatestPurchaseValidationJson() {
        if( mExtraData != null && mExtraData.length() > 0 ){
            String data = mExtraData.toString();
            if( !TextUtils.isEmpty( data ) ){
                SSAppProperty.setAppProperty( mApp, PurchasedValidationPropKey, data );
            }
        }
    }

    /**
     * Sets the stored value to "", so getLatestPurchaseValidationJson then returns "".
     */
    public static void clearLatestPurchaseValidationJson() {
        SSAppProperty.setAppProperty( mApp, PurchasedValidationPropKey, "" );
    }

    /**
     * Reads what saveLatestPurchaseValidationJson stored; returns "" if the property is null.
     */
    public static String getLatestPurchaseValidationJson() {
        String json = SSAppProperty.getAppProperty( mApp, PurchasedValidationPropKey );
        return json == null ? "" : json;
    }

    /**
     * Returns the in-memory mExtraData, which may differ from the saved copy; an object with no
     * keys gives "".
     */
    public static String getPurchaseValidationJson() {
        if( mExtraData != null ) {
            if( mExtraData.length() == 0 ) {
                return "";
            }
            return mExtraData.toString();
        }
        return "";
    }

    /**
     * Runs afterRun on the main thread, through mHandler, for any store other than Google and
     * Amazon, and on those two when no item is left unconsumed. After consumeItems, afterRun runs
     * from the consume listener whether or not success is true.
     */
    private static void doAfterConsumeAll(final Runnable afterRun) {

        // Google, Amazon 스토어는 미처리 아이템을 모두 consume 한 뒤 afterRun 을 실행한다.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if( mPublishingStore == PublishingStore.GoogleStoreV3 || mPublishingStore == PublishingStore.AmazonStore) {
                    ArrayList<PurchaseManager.UnconsumedPurchasedItem> unconsumedItems = PurchaseManager.inst().getUnconsumedPurchaseItem();
                    // Skips consumeItems when the list is empty and continues straight away.
                    if (!unconsumedItems.isEmpty()) {
                        PurchaseManager.inst().consumeItems(unconsumedItems, new PurchaseManager.OnCompleteConsumeItemListener() {
                            @Override
                            public boolean OnCompleteConsumeItem(boolean success, Collection<PurchaseManager.UnconsumedPurchasedItem> consumedItems, Collection<PurchaseManager.UnconsumedPurchasedItem> input) {
                                afterRun.run();
                                return true;
                            }
                        });
                    } else {
                        afterRun.run();
                    }
                }else {
                    afterRun.run();
                }
            }
        });

    }

    /**
     * Always returns true. Leftover purchases are consumed first, and purchaseItemInternal's own
     * return value is dropped, so callers learn the outcome only through the callback.
     */
    public static boolean purchaseItem(final String productId, final String title, final String price, final int itemType) {
        doAfterConsumeAll(new Runnable() {
            @Override
            public void run() {
                purchaseItemInternal(productId, title, price, itemType);
            }
        });
        return true;
    }

    /**
     * With no store configured, "[]" and Failed go to Unity or the native binding.
     */
    public static void restoreNonConsumableItems() {
        // Without a store, reports an empty list "[]" with Failed.
        if( mPublishingStore == null ){
            Runnable runnable = new Runnable() {
                public void run() {
                    if (mUnityHandler != null) {
                        mUnityHandler.onRestoreProductResult("[]", SSGameIAPPurchaseType.PurchaseTypeFailed.ordinal());
                    } else {
                        SSGameIAP_RestoreProductResult("[]", SSGameIAPPurchaseType.PurchaseTypeFailed.ordinal());
                    }
                }
            };
            mQueueMessage.run(runnable);
        } else {
            PurchaseManager.inst().restoreAllItems(new PurchaseManager.OnCompleteStoreProcessListener() {
                public boolean OnCompleteStoreProcess(final PurchaseManager.ResultType result) {

                    // The store activity is closed before the result is built, matching the
                    // purchase path.
                    PurchaseManager.inst().closeStoreActivity();

                    final JSONArray json = new JSONArray();
                    // The id list is taken from PurchaseManager here, on the listener's thread,
                    // before the report is queued. SUCCESS_BUT_NO_PURCHASED_ITEM gives whatever
                    // ids PurchaseManager returns, for example "[]", still reported as Restored.
                    if (result == PurchaseManager.ResultType.SUCCESS || result == PurchaseManager.ResultType.SUCCESS_BUT_NO_PURCHASED_ITEM) {
                        for (String sid : PurchaseManager.inst().getPurchasedStoreItemIds()) {
                            json.put(sid);
                        }
                    }

                    Runnable runnable = new Runnable() {
                        public void run() {
                            if (result == PurchaseManager.ResultType.SUCCESS || result == PurchaseManager.ResultType.SUCCESS_BUT_NO_PURCHASED_ITEM) {

                                // 유니티나 네이티브로 결과 통보
                                if (mUnityHandler != null) {
                                    mUnityHandler.onRestoreProductResult(json.toString(), SSGameIAPPurchaseType.PurchaseTypeRestored.ordinal());
                                } else {
                                    SSGameIAP_RestoreProductResult(json.toString(), SSGameIAPPurchaseType.PurchaseTypeRestored.ordinal());
                                }
                            } else {
                                // 유니티나 네이티브로 결과 통보
                                if (mUnityHandler != null) {
                                    mUnityHandler.onRestoreProductResult("[]", SSGameIAPPurchaseType.PurchaseTypeFailed.ordinal());
                                } else {
                                    SSGameIAP_RestoreProductResult("[]", SSGameIAPPurchaseType.PurchaseTypeFailed.ordinal());
                                }
                            }
                        }
                    };
                    mQueueMessage.run(runnable);

                    return false;
                }
            });
        }
    }

    ////////////////////////////////////////////////////////////////
    // 내부적으로만 쓰이는 것들
    ////////////////////////////////////////////////////////////////
    enum SSGameIAPItemType {
        /**
         * The int itemType passed by callers is this ordinal: 0 None, 1 Consumable, 2
         * NonConsumable. Reordering the constants changes what callers' numbers mean.
         */
        SSGameIAPItemTypeNone,
        SSGameIAPItemTypeConsumable,
        SSGameIAPItemTypeNonConsumable
    }

    /**
     * Callbacks receive these ordinals as purchaseType: 0 None for a cancel, 1 Purchased, 2
     * Restored, 3 Failed.
     */
    enum SSGameIAPPurchaseType {
        PurchaseTypeNone,
        PurchaseTypePurchased,
        PurchaseTypeRestored,
        PurchaseTypeFailed,
        PurchaseTypeFailedByHack
    }

    /**
     * Native fallback, used when no SSGameIAPUnityHandler is set; restoredJson is a JSON array of
     * product id strings.
     */
    public static native void SSGameIAP_RestoreProductResult(String restoredJson, int purchaseType);

    public static native void SSGameIAP_PurchaseProductResult(String productId, int purchaseType);

    /**
     * Same arguments as SSGameIAPUnityHandler.onProductInfoResult: price is the store's price
     * string, and valuePrice is the decimal form such as "1.99" or "".
     */
    public static native void SSGameIAP_ProductInfoResult(String productId, String name, String price, String valuePrice, String currencyCode, String countryCode);

    ////////////////////////////////////////////////////////////////
    // 유니티 핸들러
    ////////////////////////////////////////////////////////////////
    public interface SSGameIAPUnityHandler {
        /**
         * Receives the restored id array as a JSON string, or "[]" on failure.
         */
        void onRestoreProductResult(String json, int purchaseType);

        void onPurchaseProductResult(String productId, int purchaseType);

        /**
         * valuePrice is "" when the store sent no usable micros amount, and currencyCode is ""
         * when the store sent none.
         */
        void onProductInfoResult( String productId, String name, String price, String valuePrice, String currencyCode, String countryCode);
    }

}
