/*
 * Opens ssweblog.db and creates the weblog table, whose name callers get from getTableName.
 */
package kr.co.sysavan.sspatcher;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The web log queue: one row per log, _status 'queueing' or 'sending', read in _rowid_ order.
 */
public class SSWebLogDBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "ssweblog.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_NAME = "weblog";

    public SSWebLogDBHelper(Application app) {
        super(app, DB_NAME, null, DB_VERSION);
    }

    public static String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No key column is declared, so SQLite's implicit rowid is each row's only identity and
        // records the order of insertion.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (_status TEXT, _data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
