/*
 * SQLite store for in-app purchases in ssiap.db, with three tables: purchased_item keyed by store
 * item id, and purchased_history and unconsumed_item, which share one layout keyed by transaction
 * id. Each get method reads a whole table into a new list, and each add replaces any row with the
 * same key, so adding a purchase again leaves a single row. The public data methods are
 * synchronized on the helper, so calls from different threads run one after another.
 */
package kr.co.sysavan.ssiap.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;

import kr.co.sysavan.ssiap.PurchaseManager.PurchasedHistoryItem;
import kr.co.sysavan.ssiap.PurchaseManager.PurchasedStoreItem;
import kr.co.sysavan.ssiap.PurchaseManager.UnconsumedPurchasedItem;

/**
 * The purchases kept on the device: items the user is entitled to (with their expiry), the history
 * of every purchase, and bought countable items not yet consumed.
 */
public class DBBase extends SQLiteOpenHelper {
    /** Expiry of a permanent item: 9999-12-31 23:59:59 UTC. */
    public static final Date MAX_DATE = new Date(253402300799000L);

    private static final String DB_NAME = "ssiap.db";
    private static final int DB_VERSION = 1;
    private static final String PURCHASED = "purchased_item";
    private static final String HISTORY = "purchased_history";
    private static final String UNCONSUMED = "unconsumed_item";
    /**
     * Shared by history and unconsumed; the get methods read these columns by position, so their
     * order here must match the order of the constructor arguments there.
     */
    private static final String PURCHASE_COLUMNS = "(transaction_id TEXT PRIMARY KEY, store_item_id TEXT, payload_data TEXT, market_payload_data TEXT, signature_data TEXT)";

    public DBBase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // expired_date holds epoch milliseconds from Date.getTime, so MAX_DATE is stored as
        // 253402300799000.
        db.execSQL("CREATE TABLE " + PURCHASED + " (store_item_id TEXT PRIMARY KEY, item_quantity INTEGER, expired_date INTEGER)");
        db.execSQL("CREATE TABLE " + HISTORY + " " + PURCHASE_COLUMNS);
        db.execSQL("CREATE TABLE " + UNCONSUMED + " " + PURCHASE_COLUMNS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized ArrayList<PurchasedStoreItem> getPurchasedItemList() {
        ArrayList<PurchasedStoreItem> ret = new ArrayList<PurchasedStoreItem>();
        // A null projection returns the columns in CREATE TABLE order, which the index-based reads
        // below rely on; try-with-resources closes the cursor even if reading a row throws.
        try (Cursor c = getReadableDatabase().query(PURCHASED, null, null, null, null, null, null)) {
            while (c.moveToNext())
                ret.add(new PurchasedStoreItem(c.getString(0), c.getInt(1), new Date(c.getLong(2))));
        }
        // An empty table gives an empty list, never null.
        return ret;
    }

    /** Entitles the user to an item; a second entitlement to the same item replaces the first. */
    public synchronized void addPurchasedItem(PurchasedStoreItem item) {
        ContentValues v = new ContentValues();
        v.put("store_item_id", item.store_item_id);
        v.put("item_quantity", item.item_quantity);
        // expired_date must not be null; a permanent item uses MAX_DATE.
        v.put("expired_date", item.expired_date.getTime());
        // CONFLICT_REPLACE deletes the old row and inserts this one, so quantity and expiry are
        // overwritten, not added to.
        getWritableDatabase().insertWithOnConflict(PURCHASED, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized ArrayList<PurchasedHistoryItem> getPurchasedHistoryList() {
        ArrayList<PurchasedHistoryItem> ret = new ArrayList<PurchasedHistoryItem>();
        try (Cursor c = getReadableDatabase().query(HISTORY, null, null, null, null, null, null)) {
            while (c.moveToNext())
                ret.add(new PurchasedHistoryItem(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)));
        }
        return ret;
    }

    public synchronized void addPurchasedHistoryItem(PurchasedHistoryItem item) {
        // The same transaction recorded twice leaves one row holding the latest values.
        getWritableDatabase().insertWithOnConflict(HISTORY, null, values(item), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Stores the item's payload data in its history row. */
    public synchronized void updateEtcDataInPurchasedHistoryItem(PurchasedHistoryItem item) {
        ContentValues v = new ContentValues();
        v.put("payload_data", item.payload_data);
        // Only payload_data changes; when no row has this transaction id, nothing is written and
        // no row is created.
        getWritableDatabase().update(HISTORY, v, "transaction_id=?", new String[] {item.transaction_id});
    }

    public synchronized ArrayList<UnconsumedPurchasedItem> getUnconsumedPurchaseItem() {
        ArrayList<UnconsumedPurchasedItem> ret = new ArrayList<UnconsumedPurchasedItem>();
        try (Cursor c = getReadableDatabase().query(UNCONSUMED, null, null, null, null, null, null)) {
            while (c.moveToNext())
                ret.add(new UnconsumedPurchasedItem(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)));
        }
        return ret;
    }

    public synchronized void addUnconsumedPurchaseItem(UnconsumedPurchasedItem item) {
        // values takes a PurchasedHistoryItem, so this compiles only because
        // UnconsumedPurchasedItem is one; both tables share the column set.
        getWritableDatabase().insertWithOnConflict(UNCONSUMED, null, values(item), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void removeUnconsumedPurchaseItem(String transactionId) {
        // An unknown transaction id deletes nothing.
        getWritableDatabase().delete(UNCONSUMED, "transaction_id=?", new String[] {transactionId});
    }

    /**
     * Keys must match the names in PURCHASE_COLUMNS; transaction_id is the key both tables replace
     * on.
     */
    private static ContentValues values(PurchasedHistoryItem item) {
        ContentValues v = new ContentValues();
        v.put("transaction_id", item.transaction_id);
        v.put("store_item_id", item.store_item_id);
        v.put("payload_data", item.payload_data);
        v.put("market_payload_data", item.market_payload_data);
        v.put("signature_data", item.signature_data);
        return v;
    }
}
