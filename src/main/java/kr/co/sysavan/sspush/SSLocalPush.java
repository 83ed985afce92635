/*
 * Schedules local notifications with AlarmManager and keeps each one in a private
 * SharedPreferences file. Each entry is keyed by the decimal request code and holds the item's
 * JSON. registerLocalPush stores the item and sets a broadcast alarm whose action is that code.
 * When the alarm fires, onReceive parses the action back into the code, loads the item, turns it
 * into a push-message bundle and passes it to SSPushMsgHandler, then deletes the entry.
 * Registering the same code again overwrites both the stored item and the pending intent. gSync
 * guards listing, registering and unregistering, but onReceive does not take it.
 */
package kr.co.sysavan.sspush;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import kr.co.sysavan.sspatcher.SSLog;

import org.json.JSONException;
import org.json.JSONObject;

public class SSLocalPush extends BroadcastReceiver {

    public static final String TAG = "SSLocalPush";
    public static final String PrefName = "localpushdb";
    public final static String INTENT_EXTRA_DATA_KEY = "localpushinfo";

    /**
     * The store helpers below do not lock on their own; callers that need atomic updates hold this
     * lock.
     */
    static final Object gSync = new Object();

    /**
     * A null item is ignored. Because the key is the request code, a second item with the same
     * code replaces the first; commit writes synchronously.
     */
    static void addToDb(Context context, SSLocalPushItem pushItem) {
        if (pushItem != null) {
            SharedPreferences pref = context.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
            try {
                SharedPreferences.Editor edit = pref.edit();
                edit.putString("" + pushItem.reqcode, pushItem.toJsonObject().toString());
                edit.commit();
            } catch (Exception e) {
                SSLog.e(TAG, "addToDb error", e);
            }
        }
    }

    /**
     * Removing a key that is absent does nothing.
     */
    static void removeFromDb(Context context, int reqcode) {
        SharedPreferences pref = context.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
        try {
            SharedPreferences.Editor edit = pref.edit();
            edit.remove("" + reqcode);
            edit.commit();
        } catch (Exception e) {
            SSLog.e(TAG, "removeFromDb error", e);
        }
    }

    /**
     * Returns null when no entry exists. Text that is not valid JSON is deleted, so it is not
     * parsed again on later lookups.
     */
    static SSLocalPushItem getFromDb(Context context, int reqcode) {
        SSLocalPushItem ret = null;
        SharedPreferences pref = context.getSharedPreferences(PrefName, Context.MODE_PRIVATE);

        String data = pref.getString("" + reqcode, null);
        if (data != null) {
            try {
                ret = new SSLocalPushItem(new JSONObject(data));
            } catch (Exception e) {
                SSLog.e(TAG, "getFromDb parsing error");
                removeFromDb(context, reqcode);
            }
        }

        return ret;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A non-numeric action leaves -1, so the lookup finds nothing unless an item was stored
        // under -1.
        int reqCode = -1;
        try {
            reqCode = Integer.parseInt(action);
        } catch (Exception e) {
        }

        SSLocalPushItem item = getFromDb(context, reqCode);
        if (item != null) {
            Log.i(TAG, "onReceive " + item.toJsonObject().toString());

            Bundle bundle = convertLocalPushItemToSSPushMessageBundle(item);
            SSPushExtInfo ext = new SSPushExtInfo();
            ext.parse(context, bundle);
            Bundle extra = new Bundle();
            // The full item JSON travels to the handler as an extra under INTENT_EXTRA_DATA_KEY.
            extra.putString(INTENT_EXTRA_DATA_KEY, item.toJsonObject().toString());

            // Send message
            SSPushMsgHandler.onMessageDetail(context, ext, item.msgid, extra);
        } else {
            Log.i(TAG, "onReceive item = null");
        }

        // Runs whether or not an item was found, so each alarm delivers at most once.
        removeFromDb(context, reqCode);
    }

    /**
     * Produces "msg" and an "extjson" string. Silent mode turns vibration and sound off, and a
     * picture selects the "bigpic" style with "img". A path starting with "/" becomes a file URI,
     * so "/sdcard/a.png" becomes "file:/sdcard/a.png".
     */
    private static Bundle convertLocalPushItemToSSPushMessageBundle(SSLocalPushItem item) {
        Bundle bundle = new Bundle();
        bundle.putString("msg", item.msg);

        JSONObject extjson = new JSONObject();
        try {
            if (item.silentMode) {
                extjson.put("vibrate", "off");
                extjson.put("sound", "off");
            }
            if (!TextUtils.isEmpty(item.pictureUri)) {
                extjson.put("style", "bigpic");
                String pictureUri = item.pictureUri;
                if (pictureUri.startsWith("/")) {
                    File f = new File(pictureUri);
                    pictureUri = f.toURI().toString();
                }
                extjson.put("img", pictureUri);
            }
        } catch (JSONException e) {
            // Keys put before the error remain in extjson.
            SSLog.e(TAG, "", e);
        }
        bundle.putString("extjson", extjson.toString());

        return bundle;
    }

    /**
     * Returns a snapshot in map order, which is unspecified. Values that are not strings or fail
     * to parse are logged and skipped but stay stored.
     */
    public static ArrayList<SSLocalPushItem> getRegisteredLocalPushes(Context context) {
        ArrayList<SSLocalPushItem> ret = new ArrayList<SSLocalPushItem>();
        synchronized (gSync) {
            SharedPreferences pref = context.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
            Map<String, ?> arrData = pref.getAll();
            for (Map.Entry<?, ?> item : arrData.entrySet()) {
                try {
                    ret.add(new SSLocalPushItem(new JSONObject((String) item.getValue())));
                } catch (Exception e) {
                    SSLog.e(TAG, "Parsing error", e);
                }
            }
        }
        return ret;
    }

    @SuppressLint("NewApi")
    public static void registerLocalPush(Context context, SSLocalPushItem pushItem) {
        synchronized (gSync) {
            Intent intent = new Intent(context, SSLocalPush.class);
            intent.putExtra(INTENT_EXTRA_DATA_KEY, pushItem.toJsonObject().toString());
            // The action carries the request code so onReceive can recover it. It also keeps
            // intents with different codes distinct.
            intent.setAction("" + pushItem.reqcode);

            // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
            // code and action.
            PendingIntent sender = PendingIntent.getBroadcast(context, pushItem.reqcode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Stored before the alarm is set, so that the alarm's onReceive lookup finds the item.
            addToDb(context, pushItem);

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // set() may be deferred by the system on newer releases. From API 23,
            // setExactAndAllowWhileIdle fires at the given time even during Doze idle.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                am.set(AlarmManager.RTC_WAKEUP, pushItem.firetime.getTimeInMillis(), sender);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, pushItem.firetime.getTimeInMillis(), sender);
            }
        }
    }

    public static void registerLocalPush(Context context, int reqCode, Calendar firetime, String msg, String data, boolean silent) {
        registerLocalPush(context, new SSLocalPushItem(reqCode, firetime, msg, data, silent));
    }

    /**
     * Same as the six-argument overload with silent set to false.
     */
    public static void registerLocalPush(Context context, int reqCode, Calendar firetime, String msg, String data) {
        registerLocalPush(context, reqCode, firetime, msg, data, false);
    }

    /**
     * Does nothing for an unknown code. Otherwise it rebuilds an intent with the same component,
     * action and request code; that match is what lets cancel find the alarm.
     */
    public static void unregisterLocalPush(Context context, int reqCode) {
        synchronized (gSync) {
            SSLocalPushItem pushItem = getFromDb(context, reqCode);
            if (pushItem != null) {
                Intent intent = new Intent(context, SSLocalPush.class);
                intent.setAction("" + reqCode);
                PendingIntent sender = PendingIntent.getBroadcast(context, reqCode, intent, 0);
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                am.cancel(sender);
                removeFromDb(context, reqCode);
            }
        }
    }

}
