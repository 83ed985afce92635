/*
 * Opens sspatcher.db and creates its single event_history table; other code reaches that table
 * through the name getEventHistoryDBName returns.
 */
package kr.co.sysavan.sspatcher;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The patcher's database: how often and when each event popup was shown.
 */
public class SSPatcherDBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "sspatcher.db";
    private static final int DB_VERSION = 1;
    private static final String EVENT_HISTORY_TABLE = "event_history";

    public SSPatcherDBHelper(Application app) {
        super(app, DB_NAME, null, DB_VERSION);
    }

    public static String getEventHistoryDBName() {
        return EVENT_HISTORY_TABLE;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // One row per event id; _data and _attime are plain text, so their format is up to whoever
        // writes them.
        db.execSQL("CREATE TABLE " + EVENT_HISTORY_TABLE + " (_event_id TEXT PRIMARY KEY, _data TEXT, _attime TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
