/*
 * Coordinates in-app purchases through a single shared instance. initialize builds it, loads the
 * JSON list of server-restored items from shared preferences, and finds the store implementation
 * by reflection; that implementation creates the database and supplies the store activity class.
 * Registered store items are indexed by store item id and by uppercased item UID. The effective
 * purchase set is rebuilt from database rows, server-restored permanent items and forced entries,
 * drops expired ones, and is expanded into purchased item UIDs. Purchase, restore and consume
 * requests are queued and run one at a time through a store activity, which calls back
 * onStoreActivityInitializeComplete, onStoreActivityProcessingComplete and onStoreActivityDestory
 * in that order. Public entry points retry every 200 ms while a request runs or when called off
 * the main thread.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kr.co.sysavan.ssiap.db.DBBase;
import kr.co.sysavan.sspatcher.SSAppProperty;
import kr.co.sysavan.sspatcher.SSLog;
import kr.co.sysavan.sspatcher.SSWebLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 인앱 결제를 담당하는 클래스를 정의한다.
 */
public class PurchaseManager {
    /**
     * Log tag shared by the SSLog and android Log calls in this class.
     */
    static final String TAG = "PurchaseManager";

    /**
     * Assigned only by the first initialize call and never reset, so inst() returns null before
     * initialize and the same object afterwards.
     */
    private static PurchaseManager gInstance = null;

    /**
     * Static store implementation created lazily by getStoreImpl and shared by every instance;
     * deinitialize does not clear it.
     */
    private static IStoreImpl gStoreImplInstance = null;

    /**
     * Registered items keyed by the exact, case-sensitive store item id given at registration.
     */
    private HashMap<String, StoreItem> mStoreItemId2StoreItem;
    /**
     * The same registered items keyed by item_uid uppercased with Locale.US, so stored UIDs from
     * the server match regardless of case.
     */
    private HashMap<String, StoreItem> mItemUppercaseUID2StoreItem;
    /**
     * Copy of the registered item for the purchase in progress; fillStringFormat, the confirm
     * dialog and getProcessingStoreItem all read it, and it keeps the last purchased item after
     * completion.
     */
    private ProcessingStoreItem mProcessingStoreItem = null;
    // for consume item
    Collection<UnconsumedPurchasedItem> mProcessingUnconsumedItems = null;
    /**
     * Created empty by consumeItems and handed to the consume listener on completion; both consume
     * collections are package-private, so other classes in this package can read or fill them.
     */
    Collection<UnconsumedPurchasedItem> mCompletedConsumedItems = null;

    /**
     * Caller-supplied extra JSON passed unchanged to IStoreActivity.purchase for the current
     * purchase.
     */
    private JSONObject mPurchasingEtcData = null;
    /**
     * Caller-supplied JSON kept for the current purchase and only exposed through
     * getProcessingExtraOutputData.
     */
    private JSONObject mProcessingExtraOutputData = null;

    /**
     * Activity used to launch the store activity; setCurrentActivity must supply a live activity
     * before a request needs a new store activity, since startStoreActivity calls mAct.get()
     * directly.
     */
    private WeakReference<Activity> mAct;

    /**
     * The live store activity, registered through setCurrentIStoreActivity and cleared in
     * onStoreActivityDestory; when non-null, startStoreActivity reuses it instead of launching a
     * new one.
     */
    private IStoreActivity mIStoreActivity = null;

    /**
     * Effective purchases keyed by store item id: real plus forced entries whose expiry is after
     * the time of the last reload.
     */
    private HashMap<String, PurchasedStoreItem> mPurchasedItemInfos; // 구매인정아이템
    /**
     * Entries added by addPurchasedItemForciblyByStoreItemId; they live only in memory, and
     * loadPurchasedItemList does not clear them, so they survive every reload.
     */
    private HashMap<String, PurchasedStoreItem> mForcedPurchasedItemInfos;// 강제로 등록된(즉 구매되었다고 가정)
    // 아이템
    private HashMap<String, PurchasedStoreItem> mRealPurchasedItemInfos; // 실제 구매된
    // 아이템리스트
    private HashSet<String> mPurchasedItemUIDs;

    /**
     * Bound to the main looper so that retries, posted request work and closeStoreActivity all run
     * on the UI thread.
     */
    private Handler mHandler = null;
    /**
     * Request currently owning the store activity; None means idle, and only
     * onStoreActivityDestory puts it back to None.
     */
    private RequestType mCurrentRequestType = RequestType.None;
    /**
     * Second element of the dequeued pair; every enqueue in this class passes null.
     */
    private Object mCurrentRequestParam = null;
    /**
     * Guard reset by startStoreActivity so onStoreActivityInitializeComplete dispatches each
     * request once, however often it is called.
     */
    private boolean mStoreActivityInitialized = false;
    private Application mApp = null;

    /**
     * Store chosen at initialize; initialize compares it with the implementation's own store.
     */
    private PublishingStore mPublishingStore = null;

    /**
     * Database created by the store implementation in the constructor and closed by close().
     */
    private DBBase mDB = null;

    /**
     * One-shot listener for purchase and restore; replaced by each new request and set to null
     * after it is called.
     */
    private OnCompleteStoreProcessListener mOnCompleteStoreProcessListener = null;
    /**
     * One-shot listener for consume requests; set to null after it is called.
     */
    private OnCompleteConsumeItemListener mOnCompleteConsumeItemListener = null;

    // 처리할 요청들을 순서대로 보관한다.
    private ArrayList<Pair<RequestType, Object>> mQueueRequest;

    // 멤버 변수들
    private HashSet<RestoredItemFromSSServer> mRestoredItemsFromSSServer;
    /**
     * Name and price results from successful store queries, merged by id;
     * registerStoreItem(StoreItem) copies them into newly registered items.
     */
    private HashMap<String, StoreItemInfoFromStore> mStoreItemId2StoreItemInfoFromStore;

    // 설정 데이터들
    protected static final String SSIAP_PREFDB_NAME = "ssiap";

    /**
     * Placeholder replaced by fillStringFormat with the processing item's item_name.
     */
    protected static final String STRING_FORMAT_FIELD_ITEMNAME = "{itemname}";
    /**
     * Placeholder replaced by fillStringFormat with the processing item's item_price.
     */
    protected static final String STRING_FORMAT_FIELD_ITEMPRICE = "{itemprice}";
    
    /**
     * Boolean preference set once a market restore succeeds; purchaseItem checks it to decide
     * whether to restore before the first purchase.
     */
    protected static final String DB_FIELD_RESTORE_FROM_MARKET_HISTORY = "restoreHistory";
    protected static final String DB_FIELD_RESTORE_FROM_SSSERVER_HISTORY = "restoreFromSSServerHistory";
    /**
     * Preference holding a JSON array of objects with "appid" and "stored_uid";
     * loadRestoreItemsOfSSServer reads it and falls back to "[]".
     */
    protected static final String DB_FIELD_RESTORE_ITEMS_OF_SSSERVER = "restoreItemsFromSSServer";
    protected static final String DB_FIELD_PURCHASED_LIST = "purchasedList";
    // DB_FIELD : shared pref에서 이름을 가져오기 위한 목적으로...

    public static class StringTable {
        /**
         * Each message stays null until initializeStringTable fills it from resources; a value set
         * by the app before initialize is kept, because only null fields are filled.
         */
        public static String MSG_check_bought_history = null;
        public static String MSG_processing_purchase = null;
        public static String MSG_complete_purchase = null;
        public static String MSG_canceled_purchase = null;
        public static String MSG_already_purchased = null;
        public static String MSG_succ_restore = null;
        public static String MSG_fail_restore = null;
        public static String MSG_fail_network = null;
        public static String MSG_fail_maintenance = null;
        public static String MSG_fail_etc = null;
        /**
         * Shown in the purchase confirm dialog after fillStringFormat replaces {itemname} and
         * {itemprice}.
         */
        public static String MSG_confirm_purchase = null;
        public static String MSG_processing_consume = null;
        
    }

    /**
     * Process-wide settings that this class reads when a request runs, so changes take effect on
     * the next request.
     */
    public static class StoreConfig {
        //{{ TStore
        public static String SKTAppID = null;
        //}}
        //{{ Samsung
        public static String SamsungGroupID = null;
        //}}
        //{{ NStore
        public static String NStoreID = null;
        /**
         * Default preference key for purchase list data; this class does not read it.
         */
        public static String SSAPI_PURCHASE_KEY = "nstore_purchase_list";
        //}}
        //{{ 첫 구매시도할때 복구기능 수행할지 여부
        public static boolean TryRestoreWhenFirstPurchase = true;
        //}}
        //{{ TStore
        public static boolean TstoreTestMode = false;
        //}}
        //{{ Samsung
        public static boolean SamsungTestMode = false;
        public static boolean SamsungUsePurchaseVerify = false;
        //}}
        //{{ NStore
        public static boolean NStoreTestMode = false;
        //}}
        @Deprecated
        public static boolean TestAlwasySuccessMode = false;
        //{{google
        @Deprecated
        public static final String GoogleVendorPublicKey_SmartBooks = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsd9HHoT3tFNFzWP4wFHeWNIm3pUPO8BtpxE94uNm82cUedF272rlQ16T7J5QvMBOjyhX8u0JTi+aohlJV9znikwPoY79EWqiPT9eGKHiKAuJWTGX2NbYrJjptYRJ5IEJTPV76nHbu+qwuxKbqT2hQwEUfC03iAyQXkTC/CetTjYU2EE3v/9L/FJfnUboNm+ILISrGxopUqM08LyiPwigPFSyU9oiJS6XG/tRodOEE9psI5J7mBXXNpiGUDzTrlKVLq1Z269Wc+u/XSrKIur8G3evP49Pn5FyruS1sxyEUlMPt1xuqVgHfnoHnrkFl5LPnSp232hUqOCugp6vZ+yoOwIDAQAB";
        @Deprecated
        public static final String GoogleVendorPublicKey_Sysavan = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhojf3kL5Vw4QXbzXHiCAoXKXm183yMouzXM5+xT9TKQBNynRQSoc07rFm4cGkucmfkxEhx8MjzlzqeDurjiYMDXzlN5umh6uIW4CU0AXYPf5bwOUzeO2bPBqWTj64piuDV/O1MqirT7ae9ezAhxlO1lGAPlV06wvYc2il76DbPD99hzulvpJYGMFziX3zI4wxUtbEe9GrBw872395Tvbl51q7xb1zDnMFHO3PFOf2FxUGyv75JyYOZ4r369dafhILzo7GvZQvz/pqlFickpOr9RsOEqoNjOH5EdyF4dXLoZZ4yM2llGTqYVpMiyPE0bcPEy50+FHW5z4ZufcVsjgjQIDAQAB";
        @Deprecated
        public static final String GoogleVendorPublicKey_SysavanAdult = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhe2JYF3KGFkjtCovoAuxLRx26fxV61i88EPKDRIPwnTO6BzpJNLxMJir/cDq1Sk4fzLdLvA8ImkAqPrmFlfA7MQ+nCP2LuqUI/MGfoPKrKw56MfOwhZfH26+GbpnHh92ZvivcdnzYcmz5RWz9ErDoi2EYUBx/jd00fDhqpPsFPxTAaBV9NmIEWRruy7fgCJAvqnQFiAzrXuEQ/2AvhTPhm+62VwKWUA3z776pen7a6dYvN0oaY7j2VT/le8tZAXnLaylsVUGca2eWoyr8/zPxOE+MFG76RcHKneqGeS4fAwrCqrGhopvUdJxGW3twu4X7jFoaf1BSwo8UIk2z9xKewIDAQAB";
        public static String GoogleVendorPublicKey = null;
        // }}google
        //{{ 구매과금전에 사용자에게 확인 받을것인지 여부
        public static boolean ConfirmBeforePurchase = true;
        //}}
        //{{ 자동으로 App Property의 특정 값들을 유지하도록 한다.
        /*
            - paid_user : free or paid
        */
        public static boolean AutoSetAppProperty_Paid = true;
        //}}

        //{xiaomi
        public static String Xiaomi_AppId = null;
        public static String Xiaomi_AppKey = null;

        //}
    }

    /**
     * 스토어가 얻어진 PurchaseManager 인스턴스를 반환한다.
     */
    public static PurchaseManager inst() {
        // Null until initialize has run once.
        return gInstance;
    }

    /**
     * 사용하는 스토어를 설정한다. 또한 기본적인 정보를 데이터베이스를 통해서 로드한다.
     */
    public static void initialize(Application app, PublishingStore publishingStore) {
        // Only the first call constructs the instance; later calls skip to the implementation hook
        // and the store check below.
        if (gInstance == null) {
            gInstance = new PurchaseManager(app, publishingStore);
            initializeStringTable(app);

            // Must run after gInstance is assigned because it reads gInstance.mApp. The
            // constructor's own reload ran while the restored set was still empty, so restored
            // items count from the next loadPurchasedItemList.
            gInstance.loadRestoreItemsOfSSServer();
        }

        // Runs on every initialize call, not only the first.
        IStoreImpl storeImpl = gInstance.getStoreImpl();
        storeImpl.onInitializeFromApplciationStart(app);

        // 개발자가 initialize시 등록한 publishingStore 인지 확인한다.
        if (storeImpl.getPublishingStore() != publishingStore) {
            // A store implementation built for another store than the one passed in stops
            // initialization with this exception.
            throw new IllegalStateException(String.format(
                    "Invalid library! ssiap::initialize %s != %s", publishingStore.name(), storeImpl
                            .getPublishingStore().name()));
        }
    }

    /**
     * 내부적으로 사용할 기본 텍스트를 초기화한다.
     */
    private static void initializeStringTable(Application app) {
        // Filling only null fields keeps any text the app assigned to StringTable beforehand.
        if (StringTable.MSG_check_bought_history == null)
            StringTable.MSG_check_bought_history = app
                    .getString(R.string.ssiap_check_bought_history);
        if (StringTable.MSG_processing_purchase == null)
            StringTable.MSG_processing_purchase = app.getString(R.string.ssiap_processing_purchase);
        if (StringTable.MSG_complete_purchase == null)
            StringTable.MSG_complete_purchase = app.getString(R.string.ssiap_complete_purchase);
        if (StringTable.MSG_canceled_purchase == null)
            StringTable.MSG_canceled_purchase = app.getString(R.string.ssiap_canceled_purchase);
        if (StringTable.MSG_already_purchased == null)
            StringTable.MSG_already_purchased = app.getString(R.string.ssiap_already_purchased);
        if (StringTable.MSG_succ_restore == null)
            StringTable.MSG_succ_restore = app.getString(R.string.ssiap_succ_restore);
        if (StringTable.MSG_fail_restore == null)
            StringTable.MSG_fail_restore = app.getString(R.string.ssiap_fail_restore);
        if (StringTable.MSG_fail_network == null)
            StringTable.MSG_fail_network = app.getString(R.string.ssiap_fail_network);
        if (StringTable.MSG_fail_maintenance == null)
            StringTable.MSG_fail_maintenance = app.getString(R.string.ssiap_fail_maintenance);
        if (StringTable.MSG_fail_etc == null)
            StringTable.MSG_fail_etc = app.getString(R.string.ssiap_fail_etc);
        if (StringTable.MSG_confirm_purchase == null)
            StringTable.MSG_confirm_purchase = app.getString(R.string.ssiap_confirm_purchase);
        if (StringTable.MSG_processing_consume == null)
            StringTable.MSG_processing_consume = app.getString(R.string.ssiap_processing_consume);
    }

    /**
     * 인스턴스가 사용하는 자원을 해제한다.
     */
    public static void deinitialize() {
        // gInstance stays assigned after close, so inst() still returns this instance and a later
        // initialize reuses it instead of building a new one.
        if (gInstance != null) {
            gInstance.close();
        }
    }

    /**
     * Parses the payload as a JSON object and returns its "etcdata" object, e.g.
     * {"etcdata":{"k":1}} gives {"k":1}; null input, invalid JSON or a missing key all yield null,
     * the last two after logging.
     */
    public static JSONObject getEtcDataFromDeveloperPayload(String developer_payload) {
        JSONObject ret = null;
        if (developer_payload != null) {
            try {
                ret = new JSONObject(developer_payload).getJSONObject("etcdata");
            } catch (Exception e) {
                SSLog.e(TAG, "getEtcData - parsing error", e);
            }
        }
        return ret;
    }

    /**
     * Rewrites the payload with "etcdata" set to etcData and returns it; null or invalid payloads
     * come back unchanged. With android's JSONObject, a null etcData removes the key.
     */
    public static String setEtcDataToDeveloperPayload(String developer_payload, JSONObject etcData) {
        if (developer_payload != null) {
            try {
                JSONObject obj = new JSONObject(developer_payload);
                obj.put("etcdata", etcData);
                developer_payload = obj.toString();
            } catch (Exception e) {
                SSLog.e(TAG, "setEtcDataToDeveloperPayload - parsing error", e);
            }
        }
        return developer_payload;
    }

    /**
     * Callback for product queries; the map is null when the query could not run.
     */
    public interface OnCompleteQueryStoreItemInfoListener {
        public void OnCompleteQueryStoreItemInfo(boolean success, Map<String, StoreItemInfoFromStore> storeItemId2Info);
    }

    /**
     * 스토어에 등록된 모든 상품의 상품 정보 (이름, 가격)을 탐색한다.
     * 참조) registerStoreItem시에 query 받은 결과값을 같이 적용하도록 한다.
     */
    public void queryStoreItemProductInfo(final OnCompleteQueryStoreItemInfoListener listener) {
        // Queries every currently registered store item id.
        queryStoreItemProductInfo(mStoreItemId2StoreItem.keySet(), listener);
    }

    /**
     * 스토어에 등록된 특정 상품에 대한 상품정보(이름, 가격)을 탐색한다.
     * 참조) registerStoreItem시에 query 받은 결과값을 같이 적용하도록한다.
     */
    public void queryStoreItemProductInfo(final Collection<String> storeItemIds,
                                          final OnCompleteQueryStoreItemInfoListener listener) {
        // Delegates with the application context.
        queryStoreItemProductInfo(mApp.getApplicationContext(), storeItemIds, listener);
    }

    /**
     * 스토어에 등록된 특정 상품에 대한 상품정보(이름, 가격)을 탐색한다.
     * 참조) registerStoreItem시에 query 받은 결과값을 같이 적용하도록한다.
     */
    public void queryStoreItemProductInfo(final Context context,
                                          final Collection<String> storeItemIds, final OnCompleteQueryStoreItemInfoListener listener) {
        // Off the main thread the call is retried after 200 ms through the two-argument overload,
        // so the retry uses the application context, not the one passed in.
        if (!isMainThread()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    queryStoreItemProductInfo(storeItemIds, listener);
                }
            }, 200);
            return;
        }

        // Wrapper that caches the results and copies name and price into matching registered items
        // before forwarding to the caller's listener.
        OnCompleteQueryStoreItemInfoListener defaultListener = new OnCompleteQueryStoreItemInfoListener() {
            @Override
            public void OnCompleteQueryStoreItemInfo(boolean success, Map<String, StoreItemInfoFromStore> storeItemId2Info) {
                // 성공한 경우에는 registerstoreitem에도 정보를 반영한다.
                if (success == true) {
                    // Success requires a non-null map; ids that are not registered are cached here
                    // but update no StoreItem.
                    mStoreItemId2StoreItemInfoFromStore.putAll(storeItemId2Info);
                    for (String storeItemId : storeItemId2Info.keySet()) {
                        StoreItem si = mStoreItemId2StoreItem.get(storeItemId);
                        StoreItemInfoFromStore info = storeItemId2Info.get(storeItemId);
                        if (si != null && info != null) {
                            si.item_name_from_store = info.itemName;
                            si.item_price_from_store = info.itemPrice;
                        }
                    }
                }

                if (listener != null)
                    listener.OnCompleteQueryStoreItemInfo(success, storeItemId2Info);
            }
        };

        try {
            // Creates a plain instance of the store activity class through its no-argument
            // constructor only to run the query; it is not started as an activity.
            IStoreActivity storeActivity = (IStoreActivity)getStoreImpl().getStoreActivityClass(mApp).newInstance();
            storeActivity.queryStoreItemInfo(context, storeItemIds, defaultListener);
        } catch (Exception e) {
            Log.e(TAG, "Not supported yet");
            if (listener != null)
                listener.OnCompleteQueryStoreItemInfo(false, null);
        }


    }

    private static boolean isMainThread() {
        // True only when the calling thread's looper is the main looper.
        return Looper.getMainLooper().equals(Looper.myLooper());
    }

    /**
     * 스토어 종류를 반환한다.
     */
    public PublishingStore getPublishingStore() {
        return mPublishingStore;
    }

    /**
     * 인스턴스 끝내며 자원을 해제한다.
     */
    private void close() {
        // Drops the activity reference; the WeakReference object itself stays, so later mAct.get()
        // returns null.
        mAct.clear();
        if (mDB != null) {
            mDB.close();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // close() may already have run through deinitialize.
        close();
        super.finalize();
    }

    /**
     * 모든 영구적인 데이터를 위한 데이터베이스의 클래스 인스턴스를 반환한다.
     */
    public DBBase getDatabase() {
        return mDB;
    }

    /**
     * 마켓을 통해 한번이라도 구매내역 복원을 수행한 적이 있는지 여부를 반환한다.
     */
    public boolean hasRestoreAllHistory() {
        // Only the market restore flag decides this result.
        boolean ret = hasRestoreFromMarketHistory();
        return ret;
    }

    /**
     * 마켓을 통해 한번이라도 구매내역 복원을 수행한 적이 있는지 여부를 반환한다.
     */
    public boolean hasRestoreFromMarketHistory() {
        // Mode 0 is Context.MODE_PRIVATE; the result is false until
        // markRestoreFromMarketHistoryFlag(true) has been committed.
        return gInstance.mApp.getSharedPreferences(SSIAP_PREFDB_NAME, 0).getBoolean(
                DB_FIELD_RESTORE_FROM_MARKET_HISTORY, false);
    }

    /**
     * 마켓을 통해서 한번이라도 구매내역 복원을 수행했음을 저장하도록 한다.
     * <p/>
     * 데이터 구조는 {"restoreHistory",BOOL}
     */
    public void markRestoreFromMarketHistoryFlag(boolean bCheck) {
        SharedPreferences pref = gInstance.mApp.getSharedPreferences(SSIAP_PREFDB_NAME, 0);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(DB_FIELD_RESTORE_FROM_MARKET_HISTORY, bCheck);
        // commit writes synchronously, so the flag is visible to hasRestoreAllHistory as soon as
        // this returns.
        edit.commit();
    }

    /**
     * SSServer로부터 복원된 아이템 정보.
     */
    public static class RestoredItemFromSSServer {
        /**
         * appid and storedUID come from preferences; mappingUID and mappingStoreItemID are filled
         * by loadPurchasedItemList from the registered item whose uppercased UID matches
         * storedUID.
         */
        public String appid;
        public String storedUID;
        public String mappingUID;
        public String mappingStoreItemID;

        @Override
        public int hashCode() {
            // Hash uses storedUID only, so storedUID must be non-null before the item is put in a
            // HashSet.
            return storedUID.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            // Identity match first; otherwise two instances are equal when appid and storedUID
            // match ignoring case.
            boolean ret = super.equals(o);
            if (!ret && o != null && o instanceof RestoredItemFromSSServer) {
                RestoredItemFromSSServer r = (RestoredItemFromSSServer) o;
                // Requires a non-null appid on this side.
                if (appid.equalsIgnoreCase(r.appid) == true
                        && storedUID.equalsIgnoreCase(r.storedUID) == true) {
                    ret = true;
                } else {
                    ret = false;
                }
            }
            return ret;
        }
    }

    /**
     * @deprecated SSServer의 restore items를 shared pref에서 로드하는 레거시 코드.
     */
    @Deprecated
    private void loadRestoreItemsOfSSServer() {
        // Clears first so the set mirrors the stored array exactly.
        mRestoredItemsFromSSServer.clear();

        String arrTxt = gInstance.mApp.getSharedPreferences(SSIAP_PREFDB_NAME, 0).getString(
                DB_FIELD_RESTORE_ITEMS_OF_SSSERVER, "[]");
        try {
            JSONArray jarr = new JSONArray(arrTxt);
            // A malformed entry or a missing "appid"/"stored_uid" throws JSONException and stops
            // parsing; entries already added before it are kept.
            for (int i = 0; i < jarr.length(); ++i) {
                RestoredItemFromSSServer item = new RestoredItemFromSSServer();

                JSONObject obj = jarr.getJSONObject(i);
                item.appid = obj.getString("appid");
                item.storedUID = obj.getString("stored_uid");

                mRestoredItemsFromSSServer.add(item);
            }
        } catch (JSONException e) {
            Log.e(TAG, "", e);
        }
    }


    /**
     * 인앱결제 프로세스가 끝난 경우 호출되는 인터페이스
     * */
    public interface OnCompleteStoreProcessListener {
        /**
         * @return true인 경우, 디폴트 문자열을 보여주도록 한다.
         */
        boolean OnCompleteStoreProcess(ResultType result);
    }

    /**
     * Outcome of a store request, mapped to a default message in
     * onStoreActivityProcessingComplete.
     */
    public enum ResultType {
        SUCCESS,
        /**
         * Restore that found nothing: it still marks restore history and continues the queue, but
         * its default message is MSG_fail_restore.
         */
        SUCCESS_BUT_NO_PURCHASED_ITEM,
        ERROR_SYSTEM_ERROR,
        ERROR_MAINTENANCE,
        ERROR_TIMEOUT,

        ERROR_PURCHASE_CANCEL,
        ERROR_ETC, ERROR_PURCHASED_ALREADY,
    }

    /**
     * Listener for consume requests; its boolean return has the same meaning as in
     * OnCompleteStoreProcessListener.
     */
    public interface OnCompleteConsumeItemListener {
        /**
         * 구매 아이템 소비 결과를 받는다. 결과가 SUCCESS가 아닌 경우 success = false가 된다.
         *
         * @return true인 경우, 디폴트 문자열을 보여주도록 한다.
         */
        boolean OnCompleteConsumeItem(boolean success,
                                      Collection<UnconsumedPurchasedItem> completedItems, Collection<UnconsumedPurchasedItem> unconsumedItems);
    }

    public interface IOnInvalidatePurchasedItemList {
        void onInvalidatePurchasedItemList();
    }

    /**
     * Called at the end of every loadPurchasedItemList, after the UID mapping is refreshed.
     */
    private IOnInvalidatePurchasedItemList mOnInvalidatePurchasedItemListListener = null;
    /**
     * 구매정보가 다시 로드될 경우에 호출되는 리스너를 등록한다. 
     * @param listener
     */
    public void setOnInvalidatePurchasedItemListListener(IOnInvalidatePurchasedItemList listener) {
        mOnInvalidatePurchasedItemListListener = listener;
    }

    /**
     * 스토어액티비티에서 상품구매 등이 발생할때 표시되어야 할 로딩창을 보여준다.
     *
     * @param message
     */
    protected void showProgressBar(String message) {
        // Placeholders are filled first; without a live store activity nothing is shown.
        message = fillStringFormat(message);
        if (mIStoreActivity != null) {
            mIStoreActivity.showProgressBar(message);
        }
    }

    /**
     * 스토어활동중에 로딩창이 표시되어 있는지 반환한다.
     * @return
     */
    protected boolean isShownProgressBar() {
        // False when no store activity is registered.
        return (mIStoreActivity != null) ? mIStoreActivity.isShownProgressBar() : false;
    }

    /**
     * 스토어활동중에 로딩창을 숨길때 사용된다.
     */
    protected void hideProgressBar() {
        if (mIStoreActivity != null) {
            mIStoreActivity.hideProgressBar();
        }
    }

    /**
     * 사용자가 확인 버튼 클릭이 가능한 컨펌창을 보여주도록 하고 사용자가 클릭한 뒤의 후속 공정을 runnable로 등록하도록 한다.
     *
     * runnable은 alert이 cancel되거나 백버튼등에 의해 취소되었을때도 호출됨.
     */
    public void showConfirmAlertDlg(String message, final Runnable afterRun) {
        // Without a store activity, no dialog is shown and afterRun never runs, so a close
        // runnable passed here is skipped too.
        message = fillStringFormat(message);

        if (mIStoreActivity != null) {
            // The dialog is owned by the store activity, so it lives and dies with that activity.
            final Activity act = mIStoreActivity.getOwnActivity();
            new AlertDialog.Builder(act).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (afterRun != null)
                        afterRun.run();
                }
            }).setTitle(act.getString(R.string.ssiap_popup_title_confirm))
                    .setMessage(message)
                    .setPositiveButton(act.getString(R.string.ssiap_btn_confirm),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The confirm button and a cancel each run afterRun exactly
                                    // once.
                                    if (afterRun != null)
                                        afterRun.run();
                                }
                            }).show();
        }
    }

    /**
     * 등록된 모든 스토어 아이템 정보를 삭제한다.
     */
    public void clearRegisteredStoreItems() {
        // Only registrations are cleared; mPurchasedItemInfos is untouched, so purchases map back
        // to UIDs once items are registered again.
        mStoreItemId2StoreItem.clear();
        mItemUppercaseUID2StoreItem.clear();
        refreshPurchasedItemMapping();
    }

    /**
     * 스토어에 등록한 상품의 정보를 등록한다. 해당 정보는 구매확인을 위해 활용되며 고유한 store item id를 기준으로 한다.
     * 해당 정보는 DB에 저장되지 않고 PurchaseManager의 메모리 상에서만 유지된다.
     *
     * @param sitem
     *            등록대상 {@link StoreItem}
     */
    public void registerStoreItem(StoreItem sitem) {
        // Items with a null or empty store id are ignored; item_uid must be non-null because it is
        // uppercased below.
        if (sitem == null || sitem.store_item_id == null || sitem.store_item_id.equals(""))
            return;

        // 스토어에서 조회된 상품명과 가격이 있으면 반영한다.
        StoreItemInfoFromStore info = mStoreItemId2StoreItemInfoFromStore.get(sitem.store_item_id);
        // Store-query results cached earlier override the from_store defaults of this item.
        if (info != null) {
            sitem.item_name_from_store = info.itemName;
            sitem.item_price_from_store = info.itemPrice;
        }

        // Registering the same id again replaces the entry; if the UID changed, the old uppercased
        // UID key stays in the second map.
        mStoreItemId2StoreItem.put(sitem.store_item_id, sitem);
        mItemUppercaseUID2StoreItem.put(sitem.item_uid.toUpperCase(Locale.US), sitem);
        SSLog.d(TAG, "Register store_item_id: " + sitem.store_item_id + " uid: " + sitem.item_uid
                + " name: " + sitem.item_name + " price: " + sitem.item_price + " type: "
                + sitem.item_type);

        for (int k = 0; k < sitem.package_item_uids.size(); ++k) {
            SSLog.d(TAG, "   - item_uid: " + sitem.package_item_uids.get(k));
        }
        // Rebuilds purchased UIDs so a purchase recorded before registration becomes visible now.
        refreshPurchasedItemMapping();
    }

    /**
     * 스토어에 등록한 상품들의 정보를 등록한다. 해당 정보는 구매확인을 위해 활용되며 고유한 store item id를 기준으로 한다.
     * 해당 정보는 DB에 저장되지 않고 PurchaseManager의 메모리 상에서만 유지된다.
     *
     * @param sitems
     *            등록대상 {@link StoreItem} 리스트
     */
    public void registerStoreItem(Collection<StoreItem> sitems) {
        // Unlike the single-item overload, cached store names and prices are not copied here, and
        // the mapping is refreshed once after the loop.
        for (StoreItem sitem : sitems) {
            if (sitem == null || sitem.store_item_id == null || sitem.store_item_id.equals(""))
                continue;

            mStoreItemId2StoreItem.put(sitem.store_item_id, sitem);
            // item_uid must be non-null for every accepted item.
            mItemUppercaseUID2StoreItem.put(sitem.item_uid.toUpperCase(Locale.US), sitem);
            SSLog.d(TAG, "Register store_item_id: " + sitem.store_item_id + " item_uid: "
                    + sitem.item_uid);

            for (int k = 0; k < sitem.package_item_uids.size(); ++k) {
                SSLog.d(TAG, "   - item_uid: " + sitem.package_item_uids.get(k));
            }

        }
        refreshPurchasedItemMapping();
    }

    /**
     * Store Item Id에 해당하는 {@link StoreItem}을 반환한다.
     *
     * @param store_item_id
     * @return {@link StoreItem}
     */
    public StoreItem getStoreItem(String store_item_id) {
        // Null for ids that are not registered.
        return mStoreItemId2StoreItem.get(store_item_id);
    }

    /**
     *
     * @param store_item_id
     * @return {@link StoreItemInfoFromStore}
     */
    public StoreItemInfoFromStore getStoreItemInfoFromStore(String store_item_id) {
        // Null until a successful store query returned this id.
        return mStoreItemId2StoreItemInfoFromStore.get(store_item_id);
    }

    /**
     * 유저가 Store Item ID를 기준으로 특정 아이템을 구매처리 되었는지를 검사한다. 패키지로 구성된 아이템의 경우 해당 패키지의
     * 모든 아이템이 구매되었으면 구매된 것으로 판단한다.
     *
     * @param store_item_id
     *            대상 Store Item ID
     * @return 구매되어졌음을 반환한다.
     */
    public boolean isPurchasedItemByStoreItemID(String store_item_id) {
        // Direct hit in the effective purchase map wins; otherwise a registered item counts as
        // purchased through its own UID or when every package UID is purchased. Example: package
        // [A,B] with A and B bought separately gives 2 == 2, true; only A gives 1, false; an empty
        // package gives 0, false.
        boolean ret = mPurchasedItemInfos.containsKey(store_item_id);

        if (!ret) {
            StoreItem item = mStoreItemId2StoreItem.get(store_item_id);
            if (item == null) {
                // 등록되지 않은 아이템
                return false;
            }
            if (isPurchasedItemByItemUID(item.item_uid)) {
                ret = true;
            } else {
                int subcount = 0;
                for (String item_uid : item.package_item_uids) {
                    if (isPurchasedItemByItemUID(item_uid))
                        ++subcount;
                }

                if (subcount > 0 && subcount == item.package_item_uids.size()) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * 유저가 Item PK를 기준으로 특정 아이템을 구매처리 되었는지를 검사한다.
     *
     * @param item_uid
     *            대상 Item PK
     * @return true: 구매 상태
     */
    public boolean isPurchasedItemByItemUID(String item_uid) {
        // Exact, case-sensitive lookup in the set rebuilt by refreshPurchasedItemMapping.
        boolean ret = mPurchasedItemUIDs.contains(item_uid);
        return ret;
    }

    /**
     * 이미 구매된 ItemUID 셋을 반환한다.
     *
     * @return 구매된 item_uid 셋
     */
    public Set<String> getPurchasedItemUIDs() {
        // 상위에서 수정이 되지 않도록 하기 위해서 복사본을 반환한다.
        return new HashSet<String>(mPurchasedItemUIDs);
    }

    /**
     * 이미 구매된 StoreItemId 셋을 반환한다.
     *
     * @return 구매된 StoreItemId 셋
     */
    public Set<String> getPurchasedStoreItemIds() {
        // 상위에서 수정이 되지 않도록 하기 위해서 복사본을 반환한다.
        return new HashSet<String>(mPurchasedItemInfos.keySet());
    }

    /**
     * 구매 데이터 셋을 반환한다.
     *
     * @return 구매된 {@link PurchasedStoreItem} 셋
     */
    public Set<PurchasedStoreItem> getPurchasedStoreItemInfos() {
        // 상위에서 수정이 되지 않도록 하기 위해서 복사본을 반환한다.
        return new HashSet<PurchasedStoreItem>(mPurchasedItemInfos.values());
    }

    /**
     * DB에 저장된 구매 히스토리 리스트를 반환한다.
     *
     * @return 구매 히스토리 {@link PurchasedHistoryItem} 리스트
     * @deprecated
     */
    @Deprecated
    public Collection<PurchasedHistoryItem> getPurchasedHistoryItemList() {
        // Reads directly from the database on each call.
        return mDB.getPurchasedHistoryList();
    }

    /**
     * 강제로 등록된 아이템을 제외한, 실제 구매된 아이템들의 StoreItemId 셋을 반환한다. 유효기간이 지난 아이템도 포함된다.
     *
     * @return 실제 구매된 StoreItemId 셋
     */
    public Set<String> getRealPurchasedStoreItemIds() {
        // 상위에서 수정이 되지 않도록 하기 위해서 복사본을 반환한다.
        return new HashSet<String>(mRealPurchasedItemInfos.keySet());
    }

    /**
     * 구매아이템들에 대해서 정보를 DB 및 SSServer 복원 정보로부터 다시 로드하도록 한다.
     */
    protected void loadPurchasedItemList() {
        // Rebuild order: server-restored permanent items, then database rows, then forced entries,
        // then expiry filtering, UID mapping, listener and app properties.
        mPurchasedItemInfos.clear();
        mRealPurchasedItemInfos.clear();// 로컬 DB의 정보로 채운다.

        // DB에서 구매 목록을 읽어온다.
        Collection<PurchasedStoreItem> dbItemList = mDB.getPurchasedItemList();
        {
            for (RestoredItemFromSSServer item : mRestoredItemsFromSSServer) {
                // Stored UIDs match registered items case-insensitively through the uppercase map;
                // unregistered ones are logged and skipped.
                String upperStoredUID = item.storedUID.toUpperCase(Locale.US);
                StoreItem sitem = mItemUppercaseUID2StoreItem.get(upperStoredUID);
                if (sitem == null) {
                    Log.e(TAG, "storedUID : " + upperStoredUID + " is not registered.");
                    continue;
                }

                // Mapping is filled on the first load that finds a registered item and is not
                // changed by later loads.
                if (item.mappingUID == null) {
                    item.mappingUID = sitem.item_uid;
                    item.mappingStoreItemID = sitem.store_item_id;
                }


                // Only permanent items are restored from the server, each as quantity 1 that never
                // expires; countable items are skipped.
                if (sitem.item_type == StoreItemType.SINGLE_PERMANENCY_ITEM) {
                    PurchasedStoreItem psitem = new PurchasedStoreItem(item.mappingStoreItemID, 1,
                            DBBase.MAX_DATE);
                    mRealPurchasedItemInfos.put(psitem.store_item_id, psitem);
                }
            }
        }

        // Database rows are added after restored entries, so a row replaces a restored entry with
        // the same store item id.
        for (PurchasedStoreItem item : dbItemList) {
            mRealPurchasedItemInfos.put(item.store_item_id, item);
        }

        // Forced entries are merged last and override real ones in the effective set only;
        // mRealPurchasedItemInfos stays free of them.
        HashMap<String, PurchasedStoreItem> itemList = new HashMap<String, PurchasedStoreItem>();
        itemList.putAll(mRealPurchasedItemInfos);
        itemList.putAll(mForcedPurchasedItemInfos);

        //{{ 기간이 지난 아이템은 제거한다.
        Date current = new Date();
        for (PurchasedStoreItem item : itemList.values()) {
            // Strictly after now: an item whose expiry equals the current instant is dropped.
            // expired_date must be non-null.
            if(item.expired_date.after(current)){
                mPurchasedItemInfos.put(item.store_item_id, item);
            }
        }
        //}}
        refreshPurchasedItemMapping();
        
        if(mOnInvalidatePurchasedItemListListener != null){
        	mOnInvalidatePurchasedItemListListener.onInvalidatePurchasedItemList();
        }
        // App properties are derived from real purchases, expired ones included.
        refreshSSPatcherAppProperty();
    }

    /**
     * 구매된 아이템 리스트로부터 아이템 PK셋에 대한 매핑을 수행한다. 리스트 자체가 바뀔 수 있는 Callback들에 대해서 다시 채워야 한다.
     * <p/>
     * 1. loadPurchasedItemList 2. registerStoreItem
     */
    protected void refreshPurchasedItemMapping() {
        // Rebuilt from scratch; purchased ids with no registered item contribute nothing until
        // they are registered.
        mPurchasedItemUIDs.clear();
        for (String store_item_id : getPurchasedStoreItemIds()) {
            StoreItem sitem = mStoreItemId2StoreItem.get(store_item_id);
            if (sitem == null) {
                continue; // 미등록 상태임으로 스킵한다.
            }
            // 구매된 PK 정보를 추가한다.
            if (sitem.item_uid != null)
                mPurchasedItemUIDs.add(sitem.item_uid);
            // 단일 아이템이 아닌 패키지형 구성 아이템들의 경우에 패키지에 포함된 아이템의 모든 값을 포함하도록 한다.
            mPurchasedItemUIDs.addAll(sitem.package_item_uids);
        }
    }

    /**
     * 아이템 타입을 정의한다.
     */
    public enum StoreItemType {
        /**
         * 단일성 영구적 권한을 가진 아이템
         */
        SINGLE_PERMANENCY_ITEM,
        /**
         * 소모성 아이템. 여러번 구매할 수 있다.
         */
        COUNTABLE_ITEM,
    }

    /**
     * 구매된 아이템의 store item id, 수량, 만료일을 가진다.
     */
    public static class PurchasedStoreItem {

        /**
         * Value holder for one purchase; loadPurchasedItemList keeps it only while expired_date is
         * after the current time.
         */
        public PurchasedStoreItem(String storeItemId, int quantity, Date expiredDate) {
            this.store_item_id = storeItemId;
            this.item_quantity = quantity;
            this.expired_date = expiredDate;
        }

        public String store_item_id;
        public int item_quantity;
        public Date expired_date;
    }

    /**
     * 스토어에 등록된 상품 정보.
     */
    public static class StoreItem {
        public StoreItem(String storeItemID, String itemUID, String itemName, String itemPrice,
                         StoreItemType itemType) {
            this.store_item_id = storeItemID;
            this.item_uid = itemUID;
            this.item_name = itemName;
            this.item_price = itemPrice;
            this.item_type = itemType;
        }

        /**
         * Key for mStoreItemId2StoreItem and for purchase records.
         */
        public final String store_item_id; // Store Item ID
        /**
         * Uppercased for the UID map and added to purchased UIDs when the item is purchased.
         */
        public final String item_uid; // Item PK
        // 패키지 구성 아이템의 경우, 패키지를 구성하는 모든 아이템이 구입되었을 경우 이 아이템을 구매한것과 동일한 취급을 하도록한다.
        public final String item_name;
        /**
         * Local name and price are what fillStringFormat inserts; the _from_store fields are
         * filled separately from store queries.
         */
        public final String item_price;


        /**
         * Empty until a store query or the cached query results supply a value.
         */
        public String item_name_from_store ="";
        public String item_price_from_store ="";
        /**
         * Mutable list filled by callers after construction; registration and mapping read it at
         * the time they run.
         */
        public ArrayList<String> package_item_uids = new ArrayList<String>();
        public final StoreItemType item_type;
    }

    /**
     * Store-reported product data kept as strings exactly as received.
     */
    public static class StoreItemInfoFromStore {
        public final String itemName;
        public final String itemPrice;
        public final String itemPriceAmountMicros;
        public final String itemPriceCurrencyCode;
        public StoreItemInfoFromStore(String itemName, String itemPrice, String itemPriceAmountMicros, String itemPriceCurrencyCode) {
            this.itemName = itemName;
            this.itemPrice = itemPrice;
            this.itemPriceAmountMicros = itemPriceAmountMicros;
            this.itemPriceCurrencyCode = itemPriceCurrencyCode;
        }
    }


    /**
     * Record of a store transaction returned by the database.
     */
    public static class PurchasedHistoryItem {

        public String transaction_id;
        public String store_item_id;
        public String payload_data;
        public String market_payload_data;
        public String signature_data;

        public PurchasedHistoryItem(String transactionId, String storeItemId, String payloadData,
                                    String marketPayloadData, String signature) {
            this.transaction_id = transactionId;
            this.store_item_id = storeItemId;
            this.payload_data = payloadData;
            this.market_payload_data = marketPayloadData;
            this.signature_data = signature;
        }
    }

    /**
     * Transaction waiting to be consumed; consumeItems passes copies of these lists to the store
     * activity.
     */
    public static class UnconsumedPurchasedItem extends PurchasedHistoryItem {
        public UnconsumedPurchasedItem(String transactionId, String storeItemId,
                                       String payloadData, String marketPayloadData, String signature) {
            super(transactionId, storeItemId, payloadData, marketPayloadData, signature);
        }

        /**
         * Copies each field of a history record into a new unconsumed item.
         */
        public UnconsumedPurchasedItem(PurchasedHistoryItem r) {
            super(r.transaction_id, r.store_item_id, r.payload_data, r.market_payload_data,
                    r.signature_data);
        }
    }

    /**
     * Copy of a registered item for one purchase; the super constructor leaves package_item_uids
     * empty and the _from_store fields empty.
     */
    public static class ProcessingStoreItem extends PurchaseManager.StoreItem {

        // 실제 iap결제 진행시 발생되는 값들
        public String transaction_id = null;
        // 변조시도 방지 보안을 위한 값
        public String developer_payload = null;

        /**
         * Copies only the five constructor fields of the base item.
         */
        public ProcessingStoreItem(StoreItem base) {
            super(base.store_item_id, base.item_uid, base.item_name, base.item_price, base.item_type);
        }
    }

    /**
     * None marks the idle state; the other values are the request kinds held in the queue.
     */
    protected enum RequestType {
        None,
        Purchase,
        RestoreAllFromMarket,
        Consume
    }

    /**
     * Contract a store activity fulfils so this class can dispatch requests and drive its progress
     * UI.
     */
    protected interface IStoreActivity {
        Activity getOwnActivity();

        // Request
        void purchase(ProcessingStoreItem storeItem, JSONObject etcData);

        void restoreAll();

        void consume(Collection<UnconsumedPurchasedItem> uitem);

        void close();

        void queryStoreItemInfo(Context context, Collection<String> storeItemIds,
                                OnCompleteQueryStoreItemInfoListener listener);

        void showProgressBar(String message);

        void hideProgressBar();

        boolean isShownProgressBar();
    }

    /**
     * Store targeted by the app; initialize checks it against the implementation's store.
     */
    public enum PublishingStore {
        SKTStore,
        SamsungStore,
        AmazonStore,
        GoogleStoreV3,
        NStore,
        Xiaomi,
        Alipay,


    }

    /**
     * Collections are created first because loadPurchasedItemList, called last, reads them;
     * getStoreImpl throws IllegalStateException when no implementation class is present.
     */
    private PurchaseManager(Application app, PublishingStore publishingStore) {
        mHandler = new Handler(Looper.getMainLooper());

        mStoreItemId2StoreItem = new HashMap<String, StoreItem>();
        mItemUppercaseUID2StoreItem = new HashMap<String, StoreItem>();
        mAct = new WeakReference<Activity>(null);

        mPurchasedItemInfos = new HashMap<String, PurchasedStoreItem>();
        mPurchasedItemUIDs = new HashSet<String>();
        mForcedPurchasedItemInfos = new HashMap<String, PurchasedStoreItem>();
        mRealPurchasedItemInfos = new HashMap<String, PurchasedStoreItem>();
        mQueueRequest = new ArrayList<Pair<RequestType, Object>>();

        mRestoredItemsFromSSServer = new HashSet<RestoredItemFromSSServer>();
        mStoreItemId2StoreItemInfoFromStore = new HashMap<String, StoreItemInfoFromStore>();

        mApp = app;
        mPublishingStore = publishingStore;

        // Needs mApp set just above.
        mDB = getStoreImpl().createDB(mApp);

        loadPurchasedItemList();
    }

    protected void setCurrentIStoreActivity(IStoreActivity ifunc) {
        mIStoreActivity = ifunc;
    }


    /**
     * Passed as afterRun to the result dialog so the activity closes after the user dismisses it.
     */
    final Runnable mCloseActivityRunnable = new Runnable() {
        @Override
        public void run() {
            closeStoreActivity();
        }
    };

    protected boolean isProcessing() {
        return mCurrentRequestType != RequestType.None;
    }

    protected RequestType getCurrentRequestType() {
        return mCurrentRequestType;
    }

    /**
     * The queue must be non-empty; the head request becomes current and the store activity is
     * reused if alive, otherwise launched from mAct without a transition animation.
     */
    protected void startStoreActivity() {
        Pair<RequestType, Object> rtype = mQueueRequest.get(0);
        mQueueRequest.remove(0);

        {
            IStoreImpl storeImpl = getStoreImpl();
            Intent intent = new Intent(mAct.get(), storeImpl.getStoreActivityClass(mApp));

            mCurrentRequestType = rtype.first;
            mCurrentRequestParam = rtype.second;
            // Cleared so the next onStoreActivityInitializeComplete dispatches this new request.
            mStoreActivityInitialized = false;
            if (mIStoreActivity != null) {
                // A live activity already finished initializing, so the request is dispatched
                // right away.
                onStoreActivityInitializeComplete();
            } else {
                mAct.get().startActivity(intent);
                mAct.get().overridePendingTransition(0, 0);
            }
        }
    }

    public void setCurrentActivity(Activity fromActivity) {
        mAct = new WeakReference<Activity>(fromActivity);
    }

    /**
     * 마켓으로부터 모든 구매내역을 복원한다.
     */
    public void restoreAllItems() {
        restoreAllItems(null);
    }

    /**
     * 마켓으로부터 모든 구매내역을 복원한다. 처리 중이거나 메인쓰레드가 아니면 잠시 후 다시 시도한다.
     */
    public void restoreAllItems(final OnCompleteStoreProcessListener listener) {
        // Retries every 200 ms for as long as another request is running or the caller is off the
        // main thread.
        if (isProcessing() == true || isMainThread() == false) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    restoreAllItems(listener);
                }
            }, 200);
        } else {
            // Any listener from an earlier, not yet finished request is replaced.
            mOnCompleteStoreProcessListener = listener;

            _enqueue_restoreAllItems();
            startStoreActivity();
        }
    }

    /**
     * 구매복원 요청을 큐에 추가한다.
     */
    private void _enqueue_restoreAllItems(){
        mQueueRequest.add(new Pair<RequestType, Object>(RequestType.RestoreAllFromMarket, null));
    }

    /**
     * 실제 구매가 되지 않은 아이템을 강제로 구매된 것으로 등록한다.<br>
     * 해당 item은 메모리 상에서만 등록되며 DB에는 저장되지 않는다. 만료일은 DBBase.MAX_DATE로 설정된다.
     */
    public void addPurchasedItemForciblyByStoreItemId(String store_item_id) {
        // Quantity 1 with MAX_DATE, so the item stays purchased until the process ends; the full
        // reload makes it visible at once.
        PurchasedStoreItem item = new PurchasedStoreItem(store_item_id, 1, DBBase.MAX_DATE);
        mForcedPurchasedItemInfos.put(store_item_id, item);
        loadPurchasedItemList();
    }

    /**
     * 동일하나 상기 변형이다.
     *
     * @param store_item_ids
     */
    public void addPurchasedItemForciblyByStoreItemId(Collection<String> store_item_ids) {
        // Adds all ids first so only one reload runs.
        for (String store_item_id : store_item_ids) {
            PurchasedStoreItem item = new PurchasedStoreItem(store_item_id, 1, DBBase.MAX_DATE);
            mForcedPurchasedItemInfos.put(store_item_id, item);
        }
        loadPurchasedItemList();
    }

    /**
     * store_item_id를 가진 아이템을 구매한다.
     */
    public void purchaseItem(String store_item_id) {
        purchaseItem(store_item_id, null, null);
    }

    /**
     * @param store_item_id
     */
    public void purchaseItem(String store_item_id, OnCompleteStoreProcessListener listener,
                             JSONObject etcData) {
        purchaseItem(store_item_id, listener, etcData, null);
    }

    public void purchaseItem(final String store_item_id, final OnCompleteStoreProcessListener listener,
                             final JSONObject etcData, final JSONObject extraOutputData) {
        // Unregistered ids throw at once, on whatever thread called, before any retry is
        // scheduled.
        final StoreItem base = mStoreItemId2StoreItem.get(store_item_id);
        if (base == null) {
            throw new IllegalStateException("not registered store item");
        }

        // Retried every 200 ms until idle and on the main thread.
        if (isProcessing() == true || isMainThread() == false) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    purchaseItem(store_item_id, listener, etcData, extraOutputData);
                }
            }, 200);
        } else {

            SSLog.i(TAG, "purchaseItem() pid: " + store_item_id);
            mOnCompleteStoreProcessListener = listener;

            // Snapshots the registered item so later re-registration does not change the purchase
            // in flight.
            mProcessingStoreItem = new ProcessingStoreItem(base);
            mPurchasingEtcData = etcData;
            mProcessingExtraOutputData = extraOutputData;

            // NOTE: 구매시도를 하자 마자 progressbar를 보여주도록 하기 위해서..
            showProgressBar(PurchaseManager.StringTable.MSG_processing_purchase);

            // Before the first purchase the queue becomes [Restore, Purchase]; the restore runs
            // first and, on success, starts the purchase. On failure the queue is cleared, the
            // purchase is dropped and the listener gets the restore result.
            if (hasRestoreAllHistory() == false
                    && StoreConfig.TryRestoreWhenFirstPurchase == true) {
                _enqueue_restoreAllItems();
            }

            // Purchase uses mProcessingStoreItem, not the pair's null parameter.
            mQueueRequest.add(new Pair<RequestType, Object>(RequestType.Purchase, null));
            startStoreActivity();
        }
    }

    protected void onStoreActivityInitializeComplete() {
        // Calls while idle are ignored, for example an initialize callback after the request has
        // already been finished.
        if (mCurrentRequestType == RequestType.None)
            return;

        // 여러번 호출되더라도 한번만 처리되도록 한다.
        if (mStoreActivityInitialized == false) {
            mStoreActivityInitialized = true;

            // Posting runs the dispatch after the current callback, on the main thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    switch (mCurrentRequestType) {
                        case RestoreAllFromMarket:
                            // 파라미터값이 따로 있는 경우, mCurrentRequestParam을
                            // 이용하도록 한다.
                            mIStoreActivity.restoreAll();
                            break;
                        case Purchase:
                            // NOTE: 소모성 아이템이 아니고 이미 구매된 경우에는 구매를 진행하지 않는다.
                            hideProgressBar();
                            // Permanent items that already count as purchased end as
                            // ERROR_PURCHASED_ALREADY without reaching the store; countable items
                            // always proceed.
                            if ( mProcessingStoreItem.item_type != StoreItemType.COUNTABLE_ITEM
                                    && isPurchasedItemByStoreItemID(mProcessingStoreItem.store_item_id) ) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onStoreActivityProcessingComplete(ResultType.ERROR_PURCHASED_ALREADY, null);
                                    }
                                });
                            } else {
                                // With confirmation disabled, the purchase goes straight to the
                                // store activity.
                                if (StoreConfig.ConfirmBeforePurchase == true) {
                                    String strMsg = fillStringFormat(StringTable.MSG_confirm_purchase);

                                    // Exactly one of the cancel, no and yes paths runs. Cancel and
                                    // no log "pay_btn_cancel" and end the purchase as
                                    // ERROR_PURCHASE_CANCEL with no message.
                                    new AlertDialog.Builder(mIStoreActivity.getOwnActivity())
                                            .setTitle(R.string.ssiap_popup_title_confirm)
                                            .setMessage(strMsg)
                                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                    // A logging failure is only recorded; the cancel
                                                    // still completes the request.
                                                    try {
                                                        JSONObject jo = new JSONObject();
                                                        jo.put("event", "pay_btn_cancel");
                                                        jo.put("uid", mProcessingStoreItem.item_uid);
                                                        jo.put("time", SSWebLog.getStringTime());
                                                        SSWebLog.inst().addLog(jo.toString());
                                                    } catch (JSONException e) {
                                                        SSLog.e(TAG, "", e);
                                                    }

                                                    // An empty, non-null message keeps the default
                                                    // cancel text from being used, and its zero length
                                                    // makes completion close the activity without a
                                                    // dialog.
                                                    onStoreActivityProcessingComplete(ResultType.ERROR_PURCHASE_CANCEL, "");
                                                }
                                            })
                                            .setNegativeButton(R.string.ssiap_btn_no,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog, int which) {
                                                            try {
                                                                JSONObject jo = new JSONObject();
                                                                jo.put("event", "pay_btn_cancel");
                                                                jo.put("uid",
                                                                        mProcessingStoreItem.item_uid);
                                                                jo.put("time", SSWebLog.getStringTime());
                                                                SSWebLog.inst().addLog(
                                                                        jo.toString());
                                                            } catch (JSONException e) {
                                                                SSLog.e(TAG, "", e);
                                                            }

                                                            onStoreActivityProcessingComplete(ResultType.ERROR_PURCHASE_CANCEL, "");
                                                        }
                                                    })
                                            .setPositiveButton(R.string.ssiap_btn_yes,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog, int which) {
                                                            // A logging failure is only recorded; the purchase
                                                            // still starts.
                                                            try {
                                                                JSONObject jo = new JSONObject();
                                                                jo.put("event", "pay_btn_ok");
                                                                jo.put("uid",
                                                                        mProcessingStoreItem.item_uid);
                                                                jo.put("time", SSWebLog.getStringTime());
                                                                SSWebLog.inst().addLog(
                                                                        jo.toString());
                                                            } catch (JSONException e) {
                                                                SSLog.e(TAG, "", e);
                                                            }

                                                            // The store activity must later report the outcome
                                                            // through onStoreActivityProcessingComplete.
                                                            mIStoreActivity
                                                                    .purchase(
                                                                            mProcessingStoreItem,
                                                                            mPurchasingEtcData);
                                                        }
                                                    }).show();
                                } else {
                                    mIStoreActivity.purchase(mProcessingStoreItem,
                                            mPurchasingEtcData);
                                }
                            }

                        break;

                        case Consume :
                            // Hands the copied list from consumeItems to the store activity.
                            mIStoreActivity.consume(mProcessingUnconsumedItems);
                        break;
                        case None:// nothing..
                    }
                }
            });
        }
    }

    /**
     * ex. "{itemname} 구매를 진행합니다." outputString ->"바람검 구매를 진행합니다."
     *
     * @return 상품정보를 활용해 포맷에 맞춰 문자열을 채운다.
     */
    protected String fillStringFormat(String formatString) {
        // Example: "{itemname} - {itemprice}" with item_name "A" and item_price "1.00" gives "A -
        // 1.00". Without a processing item both fields become "". formatString and the item's name
        // and price must be non-null, because replace() throws on null.
        String ret = formatString;

        String itemname = "";
        String itemprice = "";

        if (mProcessingStoreItem != null) {
            // The registered local name and price are used, not the _from_store values.
            itemname = mProcessingStoreItem.item_name;
            itemprice = mProcessingStoreItem.item_price;
        }

        ret = ret.replace(STRING_FORMAT_FIELD_ITEMNAME, itemname);
        ret = ret.replace(STRING_FORMAT_FIELD_ITEMPRICE, itemprice);

        return ret;
    }

    /**
     * Ends the current request: it may chain to the next queued request, notifies the listener,
     * then shows a message or closes the store activity. The request type goes back to None only
     * when the activity is destroyed.
     */
    protected void onStoreActivityProcessingComplete(ResultType result, String confirmMsg) {
        boolean bProcessDefault = true;
        String msg = null;

        SSLog.d(TAG, "onStoreActivityProcessing(): " + result);
        switch (mCurrentRequestType) {
            case RestoreAllFromMarket:
                // A successful restore, including one that found nothing, records the history flag
                // and chains to a queued request, such as a first purchase, without notifying
                // anyone yet.
                if (ResultType.SUCCESS == result || ResultType.SUCCESS_BUT_NO_PURCHASED_ITEM == result) {
                    markRestoreFromMarketHistoryFlag(true);

                    // The follow-up request reuses the live store activity through
                    // startStoreActivity, and the restore's listener call is skipped.
                    if (mQueueRequest.size() > 0) {
                        startStoreActivity();
                        return;
                    }
                }

                hideProgressBar();
                break;
            case Purchase:
            case Consume:
                hideProgressBar();
                break;
            case None:
                // Results arriving while idle, after destroy, are ignored.
                return;
            default:
                throw new IllegalStateException("not implemented for request type"
                        + mCurrentRequestType);
        }

        // Drops any request still waiting, such as a purchase queued behind a failed restore.
        mQueueRequest.clear();

        if (mCurrentRequestType == RequestType.Consume) {
            if (mOnCompleteConsumeItemListener != null) {
                // Anything other than SUCCESS is reported as false.
                bProcessDefault = mOnCompleteConsumeItemListener.OnCompleteConsumeItem(
                        (ResultType.SUCCESS == result) ? true : false, mCompletedConsumedItems,
                        mProcessingUnconsumedItems);
                mOnCompleteConsumeItemListener = null;
            }
        } else {
            if (mOnCompleteStoreProcessListener != null) {
                bProcessDefault = mOnCompleteStoreProcessListener.OnCompleteStoreProcess(result);
                mOnCompleteStoreProcessListener = null;
            }
        }

        // When a listener returns false, no message is shown and this method does not close the
        // store activity.
        if (bProcessDefault) {
            if (result == ResultType.SUCCESS) {
                if (mCurrentRequestType == RequestType.Purchase) {
                    // A purchase success with a null message shows MSG_complete_purchase.
                    if (confirmMsg == null)
                        confirmMsg = StringTable.MSG_complete_purchase;
                } else if (mCurrentRequestType == RequestType.RestoreAllFromMarket) {
                    if (confirmMsg == null)
                        confirmMsg = StringTable.MSG_succ_restore;
                } else if (mCurrentRequestType == RequestType.Consume) {
                    // nothing...
                } else {
                    throw new IllegalStateException("No implemented! bug");
                }
            } else {
                // Consume success falls through with the caller's message, and a null message
                // closes the activity directly.
                switch (result) {
                    case ERROR_PURCHASE_CANCEL:
                        msg = StringTable.MSG_canceled_purchase;
                        break;
                    case SUCCESS_BUT_NO_PURCHASED_ITEM:
                        msg = StringTable.MSG_fail_restore;
                        break;
                    case ERROR_TIMEOUT:
                        msg = StringTable.MSG_fail_network;
                        break;
                    case ERROR_MAINTENANCE:
                        msg = StringTable.MSG_fail_maintenance;
                        break;
                    case ERROR_PURCHASED_ALREADY:
                        // Reloads so the local state matches the store after it reported the item
                        // as already owned.
                        loadPurchasedItemList();// 구매처리 갱신을 위해서 정보를 새로 읽어오도록 한다.
                        msg = StringTable.MSG_already_purchased;
                        break;
                    // ERROR_SYSTEM_ERROR and ERROR_ETC both map to the generic failure text.
                    default: // ERROR_SYSTEM_ERROR, ERROR_ETC
                        msg = StringTable.MSG_fail_etc;
                        break;
                }

                // A message passed by the caller wins over the default.
                if (confirmMsg == null)
                    confirmMsg = msg;
            }

            // 메시지가 있으면 확인창을 띄운 뒤 스토어 액티비티를 닫는다.
            if (confirmMsg != null && confirmMsg.length() > 0) {
                // The activity closes only after the user dismisses the dialog.
                showConfirmAlertDlg(confirmMsg, mCloseActivityRunnable);
            } else {
                closeStoreActivity();
            }
        }
    }

    protected void onStoreActivityDestory() {
        // The queue must be empty when the store activity goes away;
        // onStoreActivityProcessingComplete clears it on every path that does not chain.
        if (mQueueRequest.size() > 0)
            throw new IllegalStateException("bug");

        // Returning to idle lets pending retries of purchaseItem, restoreAllItems and consumeItems
        // proceed.
        mCurrentRequestType = RequestType.None;
        hideProgressBar();
        mStoreActivityInitialized = false;
        mIStoreActivity = null;
    }

    public void closeStoreActivity() {
        // Posted so the close always runs on the main thread; nothing happens when no activity is
        // registered.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mIStoreActivity != null) {
                    mIStoreActivity.close();
                }
            }
        });
    }

    @Deprecated
    public void updateEtcDataInPurchasedHistoryItem(PurchasedHistoryItem item) {
        // Database-level update of a stored history record.
        mDB.updateEtcDataInPurchasedHistoryItem(item);
    }

    public ProcessingStoreItem getProcessingStoreItem() {
        return mProcessingStoreItem;
    }
    public JSONObject getProcessingExtraOutputData() {
        return mProcessingExtraOutputData;
    }

    public ArrayList<UnconsumedPurchasedItem> getUnconsumedPurchaseItem() {
        // Fresh list read from the database on each call.
        return mDB.getUnconsumedPurchaseItem();
    }

    /**
     * 구매된 소모성 아이템들을 소비한다. 처리 중이거나 메인쓰레드가 아니면 잠시 후 다시 시도한다.
     */
    public void consumeItems(final Collection<UnconsumedPurchasedItem> items,
                             final OnCompleteConsumeItemListener listener) {
        // Retried every 200 ms until idle and on the main thread.
        if (isProcessing() == true || isMainThread() == false) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    consumeItems(items, listener);
                }
            }, 200);
        } else {
            SSLog.i(TAG, "consumeItems cnt:" + items.size());
            mOnCompleteConsumeItemListener = listener;

            // Copies the caller's collection so later changes to it do not affect the request.
            mProcessingUnconsumedItems = new ArrayList<UnconsumedPurchasedItem>(items);
            mCompletedConsumedItems = new ArrayList<UnconsumedPurchasedItem>();

            mQueueRequest.add(new Pair<RequestType, Object>(RequestType.Consume, null));
            startStoreActivity();
        }
    }

    protected void refreshSSPatcherAppProperty(){
        try {
            // JSON array of real purchased store item ids, expired ones included, stored as an app
            // property.
            JSONArray jarr = new JSONArray(getRealPurchasedStoreItemIds());
            SSAppProperty.setAppProperty(mApp, "purchased_item_ids", jarr.toString());

            if(StoreConfig.AutoSetAppProperty_Paid == true){
                // "paid" when at least one real purchase exists, otherwise "free"; forced items
                // never count.
                SSAppProperty.setAppProperty(mApp, "paid_user", (jarr.length() > 0) ? "paid" : "free");
            }
        }catch (Exception e){
            SSLog.e(TAG, "", e);
        }
    }

    private IStoreImpl getStoreImpl(){

        // Cached after the first successful creation.
        if(gStoreImplInstance != null){
            return gStoreImplInstance;
        } else {

            String className = null;
            {
                try {
                    // 포함된 하위 ssiap 라이브러리의 StoreImpl 클래스를 찾는다.
                    Class<?> clasz = Class.forName("kr.co.sysavan.ssiap.StoreImpl_Main");
                    if (clasz != null)
                        className = clasz.getName();
                } catch (ClassNotFoundException e) {
                }
            }

            if (className == null) {
                throw new IllegalStateException("Import sub ssiap_??? library");
            }

            try {
                // The class needs a public no-argument constructor; any reflection failure is
                // rethrown wrapped in IllegalStateException.
                Class<?> clasz = Class.forName(className);
                Constructor<?> cons = clasz.getConstructor();
                gStoreImplInstance = (IStoreImpl) cons.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }

            return gStoreImplInstance;
        }
    }

}
