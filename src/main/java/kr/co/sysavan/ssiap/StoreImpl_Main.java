/*
 * Google Play implementation of IStoreImpl: it needs no start-up work, reports GoogleStoreV3, and
 * keeps its purchases in a plain DBBase.
 */
package kr.co.sysavan.ssiap;

import android.app.Application;
import android.content.Context;

import kr.co.sysavan.ssiap.db.DBBase;

/**
 * The Google Play store library (in-app billing API 3).
 */
public class StoreImpl_Main implements IStoreImpl {

    public StoreImpl_Main() {
    }

    @Override
    public void onInitializeFromApplciationStart(Application app) {
    }

    @Override
    public PurchaseManager.PublishingStore getPublishingStore() {
        return PurchaseManager.PublishingStore.GoogleStoreV3;
    }

    /**
     * A UnifiedStore the app declares takes the place of the store's own activity.
     */
    @Override
    public Class<?> getStoreActivityClass(Context context) {
        // StoreImplUtil decides whether the app declares a UnifiedStore class; null means it
        // declares none, so GoogleStoreActivity handles the requests.
        Class<?> unified = StoreImplUtil.getUnifiedStoreClass(context);
        return unified != null ? unified : GoogleStoreActivity.class;
    }

    @Override
    public DBBase createDB(Context context) {
        // Each call builds a new helper over the same ssiap.db file.
        return new DBBase(context);
    }
}
