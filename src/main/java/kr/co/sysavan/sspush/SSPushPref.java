/*
 * Stores push-client settings as strings, ints and booleans in one private SharedPreferences file,
 * under the key constants declared here. Each setter reads the current value first, writes and
 * commits only when it differs, and returns whether it wrote. Callers can therefore react to a
 * real change; the GCM client sets PREF_DIRTY only when the token changes. All accessors are
 * static synchronized on the class, so a compare-then-write in one setter cannot interleave with
 * another call made through this class.
 */
package kr.co.sysavan.sspush;

import android.content.Context;
import android.content.SharedPreferences;

@SuppressWarnings("WeakerAccess")
class SSPushPref {
    private static final String PREF_NAME = "kr.co.sysavan.sspush";
    public static final String PREF_REGISTER_CNT = "register_cnt2";
    public static final String PREF_MSG_ID = "msg_id";
    public static final String PREF_MSG_ID_TIME = "msg_id_time";
    public static final String PREF_PUSHCLIENT_CLASSNAME = "pushclient_classname";
    public static final String PREF_TARGETINTENT = "target_intent";

    public static final String PREF_GCM_SENDERID = "sender_id";
    public static final String PREF_GCM_DEVICETOKEN = "device_token";

    public static final String PREF_BADGE_ENABLED = "badge_enabled";
    /**
     * Boolean flag read by the GCM client: true means the stored device token still has to be
     * posted to the push server, and a successful post clears it.
     */
    public static final String PREF_DIRTY = "dirty";

    public static final String PREF_COUNTRY = "country";
    public static final String PREF_LANGUGAGE = "langugage";
    public static final String PREF_TIMEZONE = "timezone";
    /**
     * Holds the app id that goes into the server URL; when it is empty, the sender falls back to
     * PREF_DEPRECATED_OLD_APPNAME.
     */
    public static final String PREF_APPID = "appid_old_cmsid";
    public static final String PREF_DEVICEUID = "device_uid";
    public static final String PREF_APPVERSION = "app_version";
    public static final String PREF_DEVICENAME = "device_name";
    public static final String PREF_DEVICEMODEL = "device_model";
    public static final String PREF_DEVICEVERSION = "device_version";

    @Deprecated
    public static final String PREF_DEPRECATED_OLD_APPNAME = "app_name";

    public static final String PREF_PAUSE_PUSH = "pause_push";
    public static final String PREF_PUSH_ONOFF = "push_onoff";

    public static final String PREF_NOTICENTER_SMALL_ICON = "noticenter_small_icon";
    public static final String PREF_NOTICENTER_USE_LARGE_AND_SMALL_ICON = "noticenter_use_large_and_small_icon";
    public static final String PREF_NOTICENTER_ICON = "noticenter_icon";
    public static final String PREF_NOTICENTER_ICON_CIRCLE_COLOR = "noticenter_circle_color";
    public static final String PREF_NOTICENTER_APPNAME = "noticenter_appname";

    //Image Push추가 옵션
    public static final String PREF_BIGPIC_URI = "big_pic_uri";
    public static final String PREF_BIGPIC_RESID = "big_pic_resid";
    public static final String PREF_NOTICENTER_BIGVIEW = "big_view";

    //For SSAPI
    public static final String PREF_PLAYER_PUBLICKEY = "ssapi_playerkey";
    public static final String PREF_SSPUSH_TOPICS_FOR_APP = "ssapi_topics";
    public static final String PREF_SSPUSH_TOPICS_FOR_SYSTEM = "ssapi_topics_for_system";

    //push-client Pref
    static synchronized boolean setPref(Context c, String key, String val) {
        SharedPreferences pref = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The default is built from val so it can never equal val, which makes a missing key count
        // as a change that gets written. Example: val "abc" with no stored entry reads "NOTabc",
        // so result is true.
        String curVal = pref.getString(key, "NOT" + val);
        boolean result = !curVal.equals(val);
        if (result) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(key, val);
            // commit writes to disk before returning, unlike apply, so the boolean result reflects
            // a finished write.
            editor.commit();
        }
        return result;
    }


    static synchronized String getPref(Context c, String key) {
        SharedPreferences pref = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // A missing key reads as the empty string; callers test emptiness with TextUtils.isEmpty.
        return pref.getString(key, "");
    }

    static synchronized boolean setPrefInt(Context c, String key, int val) {
        SharedPreferences pref = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // val + 1 differs from val for every int, including Integer.MAX_VALUE, which wraps to
        // Integer.MIN_VALUE, so an absent key is always written.
        int curVal = pref.getInt(key, val + 1);
        boolean result = (curVal != val);
        if (result) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(key, val);
            editor.commit();
        }
        return result;
    }

    static synchronized boolean getPrefBool(Context c, String key, boolean _default) {
        SharedPreferences pref = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(key, _default);
    }

    static synchronized boolean setPrefBool(Context c, String key, boolean val) {
        SharedPreferences pref = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Using !val as the default makes an absent key count as changed, so the first call always
        // stores the value and returns true.
        boolean curVal = pref.getBoolean(key, !val);
        boolean result = (curVal != val);
        if (result) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(key, val);
            editor.commit();
        }
        return result;
    }

    static synchronized int getPrefInt(Context c, String key, int def) {
        SharedPreferences pref = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return pref.getInt(key, def);
    }
}
