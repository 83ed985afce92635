/*
 * Contract a store library fulfils for PurchaseManager: start-up work at application start, which
 * store it is, the activity that handles requests, and the database holding its purchases.
 */
package kr.co.sysavan.ssiap;

import android.app.Application;
import android.content.Context;

import kr.co.sysavan.ssiap.db.DBBase;

/**
 * A store library's entry point, found by PurchaseManager as kr.co.sysavan.ssiap.StoreImpl_Main.
 */
public interface IStoreImpl {
    void onInitializeFromApplciationStart(Application app);

    PurchaseManager.PublishingStore getPublishingStore();

    /** The activity PurchaseManager starts for each request; it implements PurchaseManager.IStoreActivity. */
    Class<?> getStoreActivityClass(Context context);

    DBBase createDB(Context context);
}
