/*
 * Collects key-value arguments between calls and sends them with an event id as one JSON log line
 * to SSWebLog. sendLog writes event and time first, then every stored argument, so an argument
 * named event or time replaces those values; the stored arguments are cleared afterward even if
 * building the JSON fails.
 */
package kr.co.sysavan;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kr.co.sysavan.sspatcher.SSSharedAppContext;
import kr.co.sysavan.sspatcher.SSUDID;
import kr.co.sysavan.sspatcher.SSWebLog;

import org.json.JSONException;
import org.json.JSONObject;

public class SSGameWebLog {
    /**
     * Hashtable rejects null keys and values, so addLogArgs with a null argument throws.
     */
    private static Hashtable<String, String> mMapLogs = new Hashtable<String, String>();

    public static void addLogArgs(String k, String v) {
        mMapLogs.put(k, v);
    }

    public static void sendLog(String evtId) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("event", evtId);
            jo.put("time", SSWebLog.getStringTime());

            if (!mMapLogs.isEmpty()) {
                Set<Map.Entry<String, String>> set = mMapLogs.entrySet();
                Iterator<Map.Entry<String, String>> it = set.iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> entry = it.next();
                    jo.put(entry.getKey(), entry.getValue());
                }
            }

            SSWebLog.inst().addLog(jo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mMapLogs.clear();
    }

    public static String getDeviceID() {
        return SSUDID.getSSUDID(SSSharedAppContext.sharedInstance());
    }
}
