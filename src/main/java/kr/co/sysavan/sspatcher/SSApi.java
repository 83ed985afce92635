/*
 * Wraps an HTTP service for player accounts, per-player key/value metadata, counters and events,
 * and keeps the player's key pair, realm and name both in memory and in a private
 * SharedPreferences file. Each network operation first asks SSPatcher.isNetworkAvailable, then
 * builds a URL under mUrl and an optional list of form fields. It hands them to an HttpRequestTask
 * run on SSNetworkThreadExecutor, whose OkHttp call passes a success flag and the body to a
 * _ResponseHandler that parses the JSON and calls the caller's listener. Registration or login, or
 * keys already stored, must come before any call that sends the public or private key.
 * setApplication must come first of all: without an Application, preference reads return their
 * defaults and writes are dropped.
 */
package kr.co.sysavan.sspatcher;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most callers reach this class through inst(), but the public constructor also allows separate
 * instances; each has its own in-memory credential fields while sharing the same preference file,
 * so a value persisted by one instance is seen by another's getters only when that instance's
 * field is still null.
 */
public class SSApi {
    private static SSApi sInst = null;
    private static Handler mHandler = new Handler();
    private static String LOG_TAG = "ssapi";
    /**
     * Name of the SharedPreferences file that getPrefString, setPrefString and clearPref all open
     * in MODE_PRIVATE; every persisted credential, connected-account id and the cached device id
     * live under this one name.
     */
    private static String DefaultPrefConf = "SSApiPreference";

    /**
     * Lazily creates the shared instance on the first call and returns that same object
     * afterwards; the instance starts with the production base URL and empty credential fields
     * until setApplication and a register or login call fill them.
     */
    public static SSApi inst() {
        if (sInst == null) {
            sInst = new SSApi();
        }
        return sInst;
    }

    /**
     * Field initializers run before this body whatever their position in the class, so mUrl,
     * declared near the end as null, is first set to null and then replaced here with the HTTPS
     * base URL; setTestUrl can switch it later.
     */
    public SSApi() {
        mUrl = "https://api.patchservice.example";
    }

    /**
     * In-memory credential cache; null means "not loaded", and the getters then fall back to the
     * stored preference. Register, login and unregister write these fields from response
     * callbacks, so they can change after the caller's method has already returned.
     */
    private String mPublicKey = null;
    private String mPrivateKey = null;
    private String mPlayerName = null;
    private String mPlayerEmail = null;
    private String mRealm = null;
    /**
     * Source of the preference file and of the context passed to SSUDID; while this is null, every
     * preference helper turns into a no-op or returns its default.
     */
    private Application mApp = null;

    public void setApplication(Application app) {
        mApp = app;
    }

    /**
     * Sets credentials in memory only; nothing is persisted, so after a restart the getters return
     * whatever the preference file held last. The email is reset to an empty string rather than
     * null.
     */
    public void setPlayer(String realm, String priv, String pub, String name) {
        mRealm = realm;
        mPrivateKey = priv;
        mPublicKey = pub;
        mPlayerName = name;
        mPlayerEmail = "";
    }

    /**
     * Forgets the player locally with no server call: clears the five in-memory fields and removes
     * the keys, realm, name and both connected-account ids from preferences. SSAPI_DEVICE_ID is
     * kept, so the next registration reuses the same device id.
     */
    public void playerLogout() {
        mPublicKey = null;
        mPrivateKey = null;
        mPlayerName = null;
        mPlayerEmail = null;
        mRealm = null;
        clearPref("SSAPI_PUBLIC_KEY");
        clearPref("SSAPI_PRIVATE_KEY");
        clearPref("SSAPI_REALM");
        clearPref("SSAPI_PLAYER_INFO_NAME");
        clearPref("SSAPI_KAKAO_USERID");
        clearPref("SSAPI_FACEBOOK_USERID");
    }

    /**
     * Memory first, then the stored SSAPI_PUBLIC_KEY; returns null when neither is set, and
     * callers that format it into a URL then send the text "null".
     */
    public String getPublicKey() {
        return mPublicKey == null ? getPrefString("SSAPI_PUBLIC_KEY", null) : mPublicKey;
    }

    /**
     * Same fallback order as getPublicKey, reading SSAPI_PRIVATE_KEY; this is the value the write,
     * unregister and event-apply calls send as private_key.
     */
    public String getPrivateKey() {
        return mPrivateKey == null ? getPrefString("SSAPI_PRIVATE_KEY", null) : mPrivateKey;
    }

    /**
     * Same fallback order, reading SSAPI_PLAYER_INFO_NAME; playerGetInfo and playerSetInfo update
     * only the in-memory field, so this can differ from what is stored.
     */
    public String getPlayerName() {
        return mPlayerName == null ? getPrefString("SSAPI_PLAYER_INFO_NAME", null) : mPlayerName;
    }


    /**
     * Links or creates a player through a Facebook account. When keys, realm and a Facebook user
     * id are already stored, it restores them and reports success at once. Otherwise it posts
     * realm, user_id, access_token and client_id to the server. The realm argument is used only in
     * the request; the realm the server returns is what gets stored.
     */
    public void playerRegisterToFacebook(final String realm, final String userId, final String accToken, final String clientId,
                                         final OnSSApiPlayerRegisterListener listener) {

        // All four stored values must be present for the offline shortcut; a player registered
        // only through playerRegister has no SSAPI_FACEBOOK_USERID, so this method still goes to
        // the server once for that player.
        final String prevPub = getPrefString("SSAPI_PUBLIC_KEY", null);
        final String prevPri = getPrefString("SSAPI_PRIVATE_KEY", null);
        final String prevRealm = getPrefString("SSAPI_REALM", null);
        final String prevFacebook = getPrefString("SSAPI_FACEBOOK_USERID", null);

        if (prevPub != null && prevPri != null && prevRealm != null && prevFacebook != null) {
            mPublicKey = prevPub;
            mPrivateKey = prevPri;
            mRealm = prevRealm;
            mPlayerName = getPrefString("SSAPI_PLAYER_INFO_NAME", null);
            SSLog.d(LOG_TAG, "Already registered. Call listener with local data, user_id=" + mPlayerName);
            // The local path calls the listener synchronously, before this method returns, and
            // always reports isNew as false because nothing was created.
            listener.onSSApiPlayerRegistered(true, false);
            return;
        } else {
            // networkled state checking
            boolean bConn = SSPatcher.isNetworkAvailable(mApp);
            // With no network the listener again runs synchronously, with (false, false), and no
            // device id is generated or stored.
            if (!bConn) {
                SSLog.d(LOG_TAG, "network is not activated.");
                listener.onSSApiPlayerRegistered(false, false);
                return;
            }

            // device unique id checking
            String dev_id = getPrefString("SSAPI_DEVICE_ID", null);
            // The device id is generated once through SSUDID and cached in preferences, so later
            // calls and the other register and login methods read the same value instead of
            // regenerating it.
            if (dev_id == null) {
                dev_id = SSUDID.getSSUDID(mApp.getApplicationContext());
                setPrefString("SSAPI_DEVICE_ID", dev_id);
            }
            SSLog.d(LOG_TAG, String.format("device id = %s", dev_id));

            String url = "";
            List<NameValuePair> data = null;
            try {
                url = String.format("%s/player/connect/facebook/register/", mUrl);
                data = new ArrayList<NameValuePair>();
                data.add(new BasicNameValuePair("realm", realm));
                data.add(new BasicNameValuePair("user_id", userId));
                data.add(new BasicNameValuePair("access_token", accToken));
                data.add(new BasicNameValuePair("client_id", clientId));
            } catch (Exception e) {
            }

            // Each request gets its own task object; the anonymous handler captures the listener
            // and userId, and it runs from the task's doInBackground rather than from this method.
            HttpRequestTask up = new HttpRequestTask();
            up.setParam(url, data, new _ResponseHandler() {
                public void handleResponse(boolean succ, String body) {
                    // Success needs both a 2xx response and a body string; any other outcome falls
                    // through to the (false, false) call at the bottom.
                    if (succ && body != null) {
                        // success
                        JSONObject res = null;
                        boolean isNew = false;
                        try {
                            // If the body is not a JSON object, the constructor throws before any
                            // field is assigned, so the in-memory credentials keep their earlier
                            // values.
                            res = new JSONObject(body);

                            // optString returns an empty string for a missing key, so a response
                            // without public_key leaves an empty, not null, key in memory and then
                            // in preferences, and the getters return it instead of falling back.
                            mPublicKey = res.optString("public_key");
                            mPrivateKey = res.optString("private_key");
                            mPlayerName = res.optString("name");
                            mRealm = res.optString("realm");
                            // "new" is read with optBoolean, so a missing or non-boolean value
                            // counts as false; only this network path can report true.
                            isNew = res.optBoolean("new");

                        } catch (JSONException e) {
                            res = null;
                            e.printStackTrace();
                        }

                        // Storing the values here, together with the Facebook user id, is what
                        // lets the next call take the offline shortcut at the top of the method.
                        if (res != null) {
                            setPrefString("SSAPI_PUBLIC_KEY", mPublicKey);
                            setPrefString("SSAPI_PRIVATE_KEY", mPrivateKey);
                            setPrefString("SSAPI_REALM", mRealm);
                            setPrefString("SSAPI_PLAYER_INFO_NAME", mPlayerName);
                            setPrefString("SSAPI_FACEBOOK_USERID", userId);

                            listener.onSSApiPlayerRegistered(true, isNew);
                            return;
                        }

                    }
                    // Reached on transport failure, a null body or unparsable JSON; nothing is
                    // persisted and isNew is false.
                    listener.onSSApiPlayerRegistered(false, false);
                }
            });

            // The empty Long array is only the varargs for SSAsyncTask; the request itself reads
            // only the URL, data and handler given to setParam.
            up.execute(SSNetworkThreadExecutor.inst(), new Long[]{});
        }
    }

    /**
     * Kakao counterpart of playerRegisterToFacebook with the same flow and stored fields, plus an
     * sdkver form field; the shortcut and the success path use SSAPI_KAKAO_USERID instead of the
     * Facebook id.
     */
    public void playerRegisterToKakao(final String realm, final String userId, final String accToken, final String clientId, final String sdkVer,
                                      final OnSSApiPlayerRegisterListener listener) {

        final String prevPub = getPrefString("SSAPI_PUBLIC_KEY", null);
        final String prevPri = getPrefString("SSAPI_PRIVATE_KEY", null);
        final String prevRealm = getPrefString("SSAPI_REALM", null);
        final String prevKakao = getPrefString("SSAPI_KAKAO_USERID", null);

        // A stored Facebook link does not satisfy this check; switching providers goes to the
        // server even when keys exist.
        if (prevPub != null && prevPri != null && prevRealm != null && prevKakao != null) {
            mPublicKey = prevPub;
            mPrivateKey = prevPri;
            mRealm = prevRealm;
            mPlayerName = getPrefString("SSAPI_PLAYER_INFO_NAME", null);
            SSLog.d(LOG_TAG, "Already registered. Call listener with local data, user_id=" + mPlayerName);
            listener.onSSApiPlayerRegistered(true, false);
            return;
        } else {
            // networkled state checking
            boolean bConn = SSPatcher.isNetworkAvailable(mApp);
            // Unlike the Facebook variant, no log line is written before reporting failure.
            if (!bConn) {
                listener.onSSApiPlayerRegistered(false, false);
                return;
            }

            // device unique id checking
            String dev_id = getPrefString("SSAPI_DEVICE_ID", null);
            if (dev_id == null) {
                dev_id = SSUDID.getSSUDID(mApp.getApplicationContext());
                setPrefString("SSAPI_DEVICE_ID", dev_id);
            }

            String url = "";
            List<NameValuePair> data = null;
            try {
                url = String.format("%s/player/connect/kakao/register/", mUrl);
                data = new ArrayList<NameValuePair>();
                data.add(new BasicNameValuePair("realm", realm));
                data.add(new BasicNameValuePair("user_id", userId));
                data.add(new BasicNameValuePair("access_token", accToken));
                data.add(new BasicNameValuePair("client_id", clientId));
                data.add(new BasicNameValuePair("sdkver", sdkVer));
            } catch (Exception e) {
            }

            HttpRequestTask up = new HttpRequestTask();
            up.setParam(url, data, new _ResponseHandler() {
                public void handleResponse(boolean succ, String body) {
                    if (succ && body != null) {
                        // success
                        JSONObject res = null;
                        boolean isNew = false;
                        try {
                            res = new JSONObject(body);

                            mPublicKey = res.optString("public_key");
                            mPrivateKey = res.optString("private_key");
                            mPlayerName = res.optString("name");
                            mRealm = res.optString("realm");
                            isNew = res.optBoolean("new");

                        } catch (JSONException e) {
                            res = null;
                            e.printStackTrace();
                        }

                        if (res != null) {
                            setPrefString("SSAPI_PUBLIC_KEY", mPublicKey);
                            setPrefString("SSAPI_PRIVATE_KEY", mPrivateKey);
                            setPrefString("SSAPI_REALM", mRealm);
                            setPrefString("SSAPI_PLAYER_INFO_NAME", mPlayerName);
                            // Recording the Kakao user id marks this account as linked, which the
                            // offline shortcut checks on the next call.
                            setPrefString("SSAPI_KAKAO_USERID", userId);

                            listener.onSSApiPlayerRegistered(true, isNew);
                            return;
                        }

                    }
                    listener.onSSApiPlayerRegistered(false, false);
                }
            });

            up.execute(SSNetworkThreadExecutor.inst(), new Long[]{});
        }
    }

    /**
     * Looks up key in the shared preference file. defVal is returned when mApp is unset, the file
     * is unavailable or the key is absent, so callers passing null can use a null result as "not
     * stored".
     */
    public String getPrefString(String key, String defVal) {
        if (mApp != null) {
            SharedPreferences pref = mApp.getSharedPreferences(DefaultPrefConf, Context.MODE_PRIVATE);
            if (pref != null) {
                defVal = pref.getString(key, defVal);
            }
        }
        return defVal;
    }

    /**
     * Removes one key and commits synchronously; it skips the edit when the key is absent, so
     * clearing a missing key writes nothing to disk.
     */
    public void clearPref(String key) {
        if (mApp != null) {
            SharedPreferences pref = mApp.getSharedPreferences(DefaultPrefConf, Context.MODE_PRIVATE);
            if (pref != null) {
                if (pref.contains(key)) {
                    SharedPreferences.Editor edit = pref.edit();
                    if (edit != null) {
                        edit.remove(key);
                        edit.commit();
                    }
                }
            }
        }
    }

    /**
     * Writes with commit, which blocks until the write to disk finishes, and ignores its boolean
     * result. A null value makes the Android editor remove the key, which playerUnRegister relies
     * on to clear entries.
     */
    public void setPrefString(String key, String val) {
        if (mApp != null) {
            SharedPreferences pref = mApp.getSharedPreferences(DefaultPrefConf, Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor edit = pref.edit();
                if (edit != null) {
                    edit.putString(key, val);
                    edit.commit();
                }
            }
        }
    }

    /**
     * success reports whether credentials are now available; isNew is true only when the server's
     * "new" flag was set on a successful network registration.
     */
    public interface OnSSApiPlayerRegisterListener {
        public void onSSApiPlayerRegistered(boolean success, boolean isNew);
    }

    /**
     * Anonymous device-based registration. The shortcut needs only keys and realm, so any earlier
     * successful register or login skips the request. Otherwise it posts realm and device_id and
     * stores the returned keys, realm and name, without any connected-account id.
     */
    public void playerRegister(final String realm, final OnSSApiPlayerRegisterListener listener) {
        final String prevPub = getPrefString("SSAPI_PUBLIC_KEY", null);
        final String prevPri = getPrefString("SSAPI_PRIVATE_KEY", null);
        final String prevRealm = getPrefString("SSAPI_REALM", null);
        // Example: after playerRegisterToKakao has stored keys and realm, this method reports
        // (true, false) without contacting the server, even though that player was created through
        // Kakao.
        if (prevPub != null && prevPri != null && prevRealm != null) {
            mPublicKey = prevPub;
            mPrivateKey = prevPri;
            mRealm = prevRealm;
            mPlayerName = getPrefString("SSAPI_PLAYER_INFO_NAME", null);
            SSLog.d(LOG_TAG, "Already registered. Call listener with local data, user_id=" + mPlayerName);
            listener.onSSApiPlayerRegistered(true, false);
            return;
        } else {
            // networkled state checking
            boolean bConn = SSPatcher.isNetworkAvailable(mApp);
            if (!bConn) {
                listener.onSSApiPlayerRegistered(false, false);
                return;
            }

            // device unique id checking
            String dev_id = getPrefString("SSAPI_DEVICE_ID", null);
            if (dev_id == null) {
                dev_id = SSUDID.getSSUDID(mApp.getApplicationContext());
                setPrefString("SSAPI_DEVICE_ID", dev_id);
            }

            String url = "";
            List<NameValuePair> data = null;
            try {
                url = String.format("%s/player/register/", mUrl);
                data = new ArrayList<NameValuePair>();
                data.add(new BasicNameValuePair("realm", realm));
                // Unlike the Facebook and Kakao variants, this request carries the cached device
                // id, which is what identifies the anonymous player on the server.
                data.add(new BasicNameValuePair("device_id", dev_id));
            } catch (Exception e) {
            }

            HttpRequestTask up = new HttpRequestTask();
            up.setParam(url, data, new _ResponseHandler() {
                public void handleResponse(boolean succ, String body) {
                    if (succ && body != null) {
                        // success
                        JSONObject res = null;
                        boolean isNew = false;
                        try {
                            res = new JSONObject(body);

                            mPublicKey = res.optString("public_key");
                            mPrivateKey = res.optString("private_key");
                            mPlayerName = res.optString("name");
                            mRealm = res.optString("realm");
                            isNew = res.optBoolean("new");

                        } catch (JSONException e) {
                            res = null;
                            e.printStackTrace();
                        }

                        // Only the four credential entries are stored; neither connected-account
                        // id is touched, so a later Facebook or Kakao register still goes to the
                        // server.
                        if (res != null) {
                            setPrefString("SSAPI_PUBLIC_KEY", mPublicKey);
                            setPrefString("SSAPI_PRIVATE_KEY", mPrivateKey);
                            setPrefString("SSAPI_REALM", mRealm);
                            setPrefString("SSAPI_PLAYER_INFO_NAME", mPlayerName);

                            listener.onSSApiPlayerRegistered(true, isNew);
                            return;
                        }

                    }
                    listener.onSSApiPlayerRegistered(false, false);
                }
            });

            up.execute(SSNetworkThreadExecutor.inst(), new Long[]{});
        }
    }

    public interface OnSSApiPlayerUnRegisterListener {
        public void onSSApiPlayerUnRegistered(boolean success);
    }

    /**
     * Sends the player's private key, from memory or else from the stored preference.
     */
    public void playerUnRegister(final String realm, final OnSSApiPlayerUnRegisterListener listener) {
        // networkled state checking
        boolean bConn = SSPatcher.isNetworkAvailable(mApp);
        // This check runs before the try block, and with no network the listener is called
        // synchronously with false.
        if (!bConn) {
            listener.onSSApiPlayerUnRegistered(false);
            return;
        }

        String url = "";
        List<NameValuePair> data = null;
        try {
            url = String.format("%s/player/unregister/", mUrl);

            // Generating and caching the device id sits inside the try block, so an exception from
            // SSUDID or a null mApp reports failure through the listener instead of propagating to
            // the caller.
            String dev_id = getPrefString("SSAPI_DEVICE_ID", null);
            if (dev_id == null) {
                dev_id = SSUDID.getSSUDID(mApp.getApplicationContext());
                setPrefString("SSAPI_DEVICE_ID", dev_id);
            }

            data = new ArrayList<NameValuePair>();
            // getPrivateKey falls back to preferences, so unregister works after a restart as long
            // as a key was persisted; with none stored, the value is null.
            data.add(new BasicNameValuePair("private_key", getPrivateKey()));
            data.add(new BasicNameValuePair("device_id", dev_id));
        } catch (Exception e) {
            listener.onSSApiPlayerUnRegistered(false);
            return;
        }

        HttpRequestTask up = new HttpRequestTask();
        up.setParam(url, data, new _ResponseHandler() {
            public void handleResponse(boolean succ, String body) {
                // Only the HTTP outcome matters here; the body is not parsed, so any 2xx response
                // counts as a successful unregister.
                if (succ) {
                    // success
                    setPrefString("SSAPI_PUBLIC_KEY", null);
                    setPrefString("SSAPI_PRIVATE_KEY", null);
                    setPrefString("SSAPI_REALM", null);
                    setPrefString("SSAPI_PLAYER_INFO_NAME", null);
                    mPublicKey = null;
                    mPrivateKey = null;
                    mPlayerName = null;
                    mRealm = null;
                    listener.onSSApiPlayerUnRegistered(true);
                } else {
                    listener.onSSApiPlayerUnRegistered(false);
                }
            }
        });

        up.execute(SSNetworkThreadExecutor.inst(), new Long[]{});
    }

    public interface OnSSApiPlayerClearMetaListener {
        public void onSSApiPlayerClearMeta(boolean success, String tag);
    }

    /**
     * Asks the server to remove one metadata key for the player identified by the private key. The
     * caller's tag is sent as _tag when it has non-blank text and is passed back unchanged to the
     * listener in both outcomes.
     */
    public void playerClearMeta(String key, final String tag, final OnSSApiPlayerClearMetaListener listener) {
        // networkled state checking
        boolean bConn = SSPatcher.isNetworkAvailable(mApp);
        if (!bConn) {
            listener.onSSApiPlayerClearMeta(false, tag);
            return;
        }

        String url = "";
        List<NameValuePair> data = null;
        url = String.format("%s/player/clear_meta/", mUrl);
        data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("private_key", getPrivateKey()));
        data.add(new BasicNameValuePair("key", key));
        // A blank tag such as "  " is not sent, but the listener still receives the caller's
        // original tag value.
        if (tag != null && tag.trim().length() > 0) {
            data.add(new BasicNameValuePair("_tag", tag));
        }

        HttpRequestTask up = new HttpRequestTask();
        up.setParam(url, data, new _ResponseHandler() {
            public void handleResponse(boolean succ, String body) {
                // Success needs only a 2xx response with a body; the body is not parsed, so a
                // server reply reporting failure inside its JSON still reaches the listener as
                // true.
                if (succ && body != null) {
                    // success
                    listener.onSSApiPlayerClearMeta(true, tag);
                } else {
                    listener.onSSApiPlayerClearMeta(false, tag);
                }
            }
        });

        up.execute(SSNetworkThreadExecutor.inst(), new Long[]{});
    }

    public interface OnSSApiPlayerGetMetaListener {
        public void onSSApiPlayerGetMeta(boolean success, Object response);
    }

    /**
     * Reads one metadata value with a GET, because data stays null; the listener gets the raw body
     * string, not a parsed object.
     */
    public void playerGetMeta(String key, final OnSSApiPlayerGetMetaListener listener) {
        boolean bConn = SSPatcher.isNetworkAvailable(mApp);
        if (!bConn) {
            listener.onSSApiPlayerGetMeta(false, null);
            return;
        }

        String url = "";
        List<NameValuePair> data = null;
        // The key is percent-encoded by Uri.encode, while the public key is inserted as is; with
        // no public key available the query carries the text "null".
        url = String.format("%s/player/get_meta?public_key=%s&key=%s", mUrl, getPublicKey(), Uri.encode(key));

        HttpRequestTask up = new HttpRequestTask();
        up.setParam(url, data, new _ResponseHandler() {
            public void handleResponse(boolean succ, String body) {
                if (succ && body != null) {
                    listener.onSSApiPlayerGetMeta(true, body);
                } else {
                    listener.onSSApiPlayerGetMeta(false, null);
                }
            }
        });

        up.execute(SSNetworkThreadExecutor.inst(), new Long[]{});
    }

    public interface OnSSApiPlayerGetMetaByConnectIdListener {
        public void onSSApiPlayerGetMetaByConnectId(boolean success, Object result, String tag);
    }

    /**
     * Reads a metadata key for another player identified by Kakao user id and client id; no key of
     * the calling player is sent. The non-blank tag is sent as _tag and echoed back.
     */
    public void playerGetMetaByKakaoId(String userId, String clientId, String key, final String tag, final OnSSApiPlayerGetMetaByConnectIdListener listener) {
        boolean bConn = SSPatcher.isNetworkAvailable(mApp);
        if (!bConn) {
            listener.onSSApiPlayerGetMetaByConnectId(false, null, tag);
            return;
        }

        String url = "";
        List<NameValuePair> data = null;
        try {
            url = String.format("%s/player/connect/kakao/meta/", mUrl);
            data = new ArrayList<NameValuePair>();
            data.add(new BasicNameValuePair("key", key));
            data.add(new BasicNameValuePair("user_id", userId));
            data.add(new BasicNameValuePair("client_id", clientId));
            if (tag != null && tag.trim().length() > 0) {
                data.add(new BasicNameValuePair("_tag", tag));
            }
        } catch (Exception e) {
            listener.onSSApiPlayerGetMetaByConnectId(false, null, tag);
            return;
        }

        HttpRequestTask up = new HttpRequestTask();
        up.setParam(url, data, new _ResponseHandler() {
            public void handleResponse(boolean succ, String body) {
                if (succ && body != null) {
                    try {
                        JSONObject res = new JSONObject(body);
                        // On success the listener's tag comes from the response's _tag, or an
                        // empty string when the response has none; the caller's tag is used only
                        // on the failure paths.
                        String tagv = res.optString("_tag", "");
                        // The body is parsed and re-serialized, so the listener gets a JSON object
                        // string; a body that is valid JSON but not an object falls through to
                        // failure.
                        listener.onSSApiPlayerGetMetaByConnectId(true, res.toString(), tagv);
                        return;
                    } catch (Exception ignored) {
                    }
                }
                listener.onSSApiPlayerGetMetaByConnectId(false, null, tag);
            }
        });

        up.execute(SSNetworkThreadExecutor.inst(), new Long[]{});
    }

    /**
     * Facebook counterpart of playerGetMetaByKakaoId, with the same fields, tag handling and
     * callback shape, posted to the Facebook meta path.
     */
    public void playerGetMetaByFacebookId(String userId, String clientId, String key, final String tag, final OnSSApiPlayerGetMetaByConnectIdListener listener) {
        boolean bConn = SSPatcher.isNetworkAvailable(mApp);
        if (!bConn) {
            listener.onSSApiPlayerGetMetaByConnectId(false, null, tag);
            return;
        }

        String url = "";
        List<NameValuePair> data = null;
        try {
            url = String.format("%s/player/connect/facebook/meta/", mUrl);
            data = new ArrayList<NameValuePair>();
            data.add(new BasicNameValuePair("key", key));
            data.add(new BasicNameValuePair("user_id", userId));
            data.add(new BasicNameValuePair("client_id", clientId));
            if (tag != null && tag.trim().length() > 0) {
                data.add(new BasicNameValuePair("_tag", tag));
            }
        } catch (Exception e) {
            listener.onSSApiPlayerGetMetaByConnectId(false, null, tag);
            return;
        }

        HttpRequestTask up = new HttpRequestTask();
        up.setParam(url, data, new _ResponseHandler() {
            public void handleResponse(boolean succ, String body) {
                if (succ && body != null) {
                    try {
                        JSONObject res = new JSONObject(body);
                        String tagv = res.optString("_tag", "");
                        listener.onSSApiPlayerGetMetaByConnectId(true, res.toString(), tagv);
                        return;
                    } catch (Exception ignored) {
                    }
                }
                listener.onSSApiPlayerGetMetaByConnectId(false, null, tag);
            }
        });

        up.execute(SSNetworkThreadExecutor.inst(), new Long[]{});
    }

    public interface OnSSApiPlayerSetMetaExtensionListener {
        public void onSSApiPlayerSetMetaExtension(boolean success, Object result, String tag);
    }

    /**
     * Writes a metadata value and asks the server to return one stored object in the same
     * response. oper is sent as "operator" only when it has non-blank text, tag is sent as _tag
     * under the same rule, and getkey is always sent after it is resolved.
     */
    public void playerSetMetaExtension(String key, String val, String tag, String getkey, String oper,
                                       final OnSSApiPlayerSetMetaExtensionListener listener) {
        // networkled state checking
        boolean bConn = SSPatcher.isNetworkAvailable(mApp);
        if (!bConn) {
            listener.onSSApiPlayerSetMetaExtension(false, null, tag);
            return;
        }

        String url = "";
        List<NameValuePair> data = null;
        String retKey = null;
        try {
            url = String.format("%s/player/set_meta/", mUrl);
            data = new ArrayList<NameValuePair>();
            data.add(new BasicNameValuePair("value", val));
            data.add(new BasicNameValuePair("private_key", getPrivateKey()));
            data.add(new BasicNameValuePair("key", key));
            if (tag != null && tag.trim().length() > 0) {
                data.add(new BasicNameValuePair("_tag", tag));
            }
            // the response object is read back under getkey, or under key when none is given
            if (getkey == null || getkey.trim().length() <= 0) {
                retKey = key;
            } else {
                retKey = getkey;
            }
            if (oper != null && oper.trim().length() > 0) {
                data.add(new BasicNameValuePair("operator", oper));
            }
            // Because retKey always has a value here, the server is always told which key to
            // return, and the response handler looks up that same name.
            data.add(new BasicNameValuePair("getkey", retKey));
        } catch (Exception e) {
            listener.onSSApiPlayerSetMetaExtension(false, null, tag);
            return;
        }

        final String fRealGetKey = retKey;
        final String fTag = tag;
        HttpRequestTask up = new HttpRequestTask();
        up.setParam(url, data, new _ResponseHandler() {
            public void handleResponse(boolean succ, String body) {
                if (succ && body != null) {
                    try {
                        JSONObject res = new JSONObject(body);
                        // A missing or non-boolean "success" counts as false, which sends the call
                        // to the failure path with the caller's tag.
                        boolean s = res.optBoolean("success", false);
                        if (s) {
                            // getJSONObject throws when the named entry is missing or is not an
                            // object, and the catch turns that into failure. Example: key "score"
                            // with an empty getkey, and a response
                            // {"success":true,"score":{"v":3},"_tag":"t1"}, gives (true,
                            // "{\"v\":3}", "t1").
                            JSONObject r = res.getJSONObject(fRealGetKey);
                            String tagv = res.optString("_tag", "");
                            listener.onSSApiPlayerSetMetaExtension(true, r.toString(), tagv);
                            return;
                        }
                    } catch (Exception ignored) {
                    }
                }
                // Failure passes the caller's own tag, captured in fTag, whereas success passes
                // the server's _tag.
                listener.onSSApiPlayerSetMetaExtension(false, null, fTag);
            }
        });

        up.execute(SSNetworkThreadExecutor.inst(), new Long[]{});
    }


    public interface OnSSApiPlayerSetMetaListener {
        public void onSSApiPlayerSetMeta(boolean success);
    }

    /**
     * Plain metadata write with value, private key and key only; success requires a JSON object
     * whose "success" is true, and any parse error reports false.
     */
    public void playerSetMeta(String key, String val, final OnSSApiPlayerSetMetaListener listener) {
        // networkled state checking
        boolean bConn = SSPatcher.isNetworkAvailable(mApp);
        if (!bConn) {
            listener.onSSApiPlayerSetMeta(false);
            return;
        }

        String url = "";
        List<NameValuePair> data = null;
        try {
            url = String.format("%s/player/set_meta/", mUrl);
            data = new ArrayList<NameValuePair>();
            data.add(new BasicNameValuePair("value", val));
            data.add(new BasicNameValuePair("private_key", getPrivateKey()));
            data.add(new BasicNameValuePair("key", key));
        } catch (Exception e) {
            listener.onSSApiPlayerSetMeta(false);
            return;
        }

        HttpRequestTask up = new HttpRequestTask();
        up.setParam(url, data, new _ResponseHandler() {
            public void handleResponse(boolean succ, String body) {
                try {
                    if (succ && body != null) {
                        JSONObject res = new JSONObject(body);
                        // Example: a 2xx body {"success":false} and a body that is not JSON both
                        // end at the false call below; only {"success":true,...} reports true.
                        boolean s = res.optBoolean("success", false);
                        if (s) {
                            listener.onSSApiPlayerSetMeta(true);
                            return;
                        }
                    }
                } catch (Exception ignored) {
                }
                listener.onSSApiPlayerSetMeta(false);
            }
        });

        up.execute(SSNetworkThreadExecutor.inst(), new Long[]{});
    }

    public interface OnSSApiPlayerLoginListener {
        public void onSSApiPlayerLoggedin(boolean success);
    }

    /**
     * Email and password login tied to this device. On success it replaces both in-memory and
     * stored keys, realm and name. No connected-account id is stored, and the device id is cached
     * exactly as in the register methods.
     */
    public void playerLogin(String realm, String email, String pass, final OnSSApiPlayerLoginListener listener) {
        // networkled state checking
        boolean bConn = SSPatcher.isNetworkAvailable(mApp);
        if (!bConn) {
            listener.onSSApiPlayerLoggedin(false);
            return;
        }

        // device unique id checking
        String dev_id = getPrefString("SSAPI_DEVICE_ID", null);
        if (dev_id == null) {
            dev_id = SSUDID.getSSUDID(mApp.getApplicationContext());
            setPrefString("SSAPI_DEVICE_ID", dev_id);
        }

        String url = "";
        List<NameValuePair> data = null;
        try {
            url = String.format("%s/player/login/", mUrl);
            data = new ArrayList<NameValuePair>();
            data.add(new BasicNameValuePair("realm", realm));
            data.add(new BasicNameValuePair("email", email));
            data.add(new BasicNameValuePair("password", pass));
            data.add(new BasicNameValuePair("device_id", dev_id));
        } catch (Exception e) {
            listener.onSSApiPlayerLoggedin(false);
            return;
        }

        HttpRequestTask up = new HttpRequestTask();
        up.setParam(url, data, new _ResponseHandler() {
            public void handleResponse(boolean succ, String body) {
                if (succ && body != null) {
                    try {
                        JSONObject res = new JSONObject(body);
                        // optBoolean without a default is false for a missing key, so a response
                        // lacking "success" is a failed login and nothing is stored.
                        boolean s = res.optBoolean("success");
                        if (s) {
                            mPublicKey = res.optString("public_key");
                            mPrivateKey = res.optString("private_key");
                            mRealm = res.optString("realm");
                            mPlayerName = res.optString("name");
                            setPrefString("SSAPI_PUBLIC_KEY", mPublicKey);
                            setPrefString("SSAPI_PRIVATE_KEY", mPrivateKey);
                            setPrefString("SSAPI_REALM", mRealm);
                            setPrefString("SSAPI_PLAYER_INFO_NAME", mPlayerName);
                            listener.onSSApiPlayerLoggedin(true);
                            return;
                        } else {
                            // The server's message, or an empty string when absent, is only
                            // logged; the listener receives just false with no reason.
                            String msg = res.optString("message");
                            SSLog.e("SSAPI", msg);
                        }
                    } catch (Exception ignored) {
                    }
                }
                listener.onSSApiPlayerLoggedin(false);
            }
        });

        up.execute(SSNetworkThreadExecutor.inst(), new Long[]{});
    }

    public interface OnSSApiConnectKakaoSendPaymentListener {
        public void onSSApiConnectkakaoSendPayment(boolean success);
    }

    /**
     * Reports a Kakao-linked purchase by posting the given strings unchanged; amounts and codes
     * are not checked or reformatted here. Success requires "success" true in the JSON response.
     */
    public void connectKakaoSendPayment(String userId, String clientId, String platform, String os,
                                        String price, String currency, String contryIso, final OnSSApiConnectKakaoSendPaymentListener listener) {
        // networkled state checking
        boolean bConn = SSPatcher.isNetworkAvailable(mApp);
        if (!bConn) {
            listener.onSSApiConnectkakaoSendPayment(false);
            return;
        }

        String url = "";
        List<NameValuePair> data = null;
        try {
            url = String.format("%s/player/connect/kakao/payment/", mUrl);
            data = new ArrayList<NameValuePair>();
            data.add(new BasicNameValuePair("user_id", userId));
            data.add(new BasicNameValuePair("client_id", clientId));
            data.add(new BasicNameValuePair("platform", platform));
            data.add(new BasicNameValuePair("os", os));
            data.add(new BasicNameValuePair("price", price));
            data.add(new BasicNameValuePair("currency", currency));
            data.add(new BasicNameValuePair("country_iso", contryIso));
        } catch (Exception e) {
            listener.onSSApiConnectkakaoSendPayment(false);
            return;
        }

        HttpRequestTask up = new HttpRequestTask();
        up.setParam(url, data, new _ResponseHandler() {
            public void handleResponse(boolean succ, String body) {
                try {
                    if (succ && body != null) {
                        JSONObject res = new JSONObject(body);
                        boolean s = res.optBoolean("success", false);
                        if (s) {
                            listener.onSSApiConnectkakaoSendPayment(true);
                            return;
                        }
                    }
                } catch (Exception ignored) {
                }
                listener.onSSApiConnectkakaoSendPayment(false);
            }
        });

        up.execute(SSNetworkThreadExecutor.inst(), new Long[]{});
    }

    public interface OnSSApiPlayerGetInfoListener {
        public void onSSApiPlayerGetInfo(boolean success, Object info);
    }

    /**
     * Fetches the player's profile with a GET keyed by the public key and passes the raw body to
     * the listener.
     */
    public void playerGetInfo(final OnSSApiPlayerGetInfoListener listener) {
        boolean bConn = SSPatcher.isNetworkAvailable(mApp);
        if (!bConn) {
            listener.onSSApiPlayerGetInfo(false, null);
            return;
        }

        String url = "";
        List<NameValuePair> data = null;
        // With no public key in memory or storage, the query carries the text "null".
        url = String.format("%s/player/get_info?public_key=%s", mUrl, getPublicKey());

        HttpRequestTask up = new HttpRequestTask();
        up.setParam(url, data, new _ResponseHandler() {
            public void handleResponse(boolean succ, String body) {
                if (succ && body != null) {
                    try {
                        JSONObject res = new JSONObject(body);
                        // Only the in-memory name and email are updated, not preferences; a
                        // response lacking either field sets it to an empty string. If the body is
                        // not a JSON object, the listener gets failure even with a 2xx status.
                        mPlayerName = res.optString("name");
                        mPlayerEmail = res.optString("email");
                        listener.onSSApiPlayerGetInfo(true, body);
                        return;
                    } catch (Exception ignored) {
                    }
                }
                listener.onSSApiPlayerGetInfo(false, null);
            }
        });

        up.execute(SSNetworkThreadExecutor.inst(), new Long[]{});
    }

    public interface OnSSApiPlayerSetInfoListener {
        public void onSSApiPlayerSetInfo(boolean success, String msg);
    }

    /**
     * Updates profile fields. Each null argument is left out of the form so the server keeps that
     * field, and the private key identifies the player. The listener's message is null on success,
     * the server's message when one is given, and otherwise "network error" or "error".
     */
    public void playerSetInfo(final String name, final String email, final String pw, final String oldpw, final OnSSApiPlayerSetInfoListener listener) {
        boolean bConn = SSPatcher.isNetworkAvailable(mApp);
        if (!bConn) {
            listener.onSSApiPlayerSetInfo(false, "network error");
            return;
        }

        String url = "";
        List<NameValuePair> data = null;

        url = String.format("%s/player/set_info/", mUrl);

        data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("private_key", getPrivateKey()));
        // Example: name "Kim" with null email and passwords posts only private_key and name, and
        // on success only mPlayerName changes.
        if (name != null) {
            data.add(new BasicNameValuePair("name", name));
        }
        if (email != null) {
            data.add(new BasicNameValuePair("email", email));
        }
        if (pw != null) {
            data.add(new BasicNameValuePair("password", pw));
        }
        if (oldpw != null) {
            data.add(new BasicNameValuePair("old_password", oldpw));
        }

        HttpRequestTask up = new HttpRequestTask();
        up.setParam(url, data, new _ResponseHandler() {
            public void handleResponse(boolean succ, String body) {
                if (succ && body != null) {
                    try {
                        JSONObject res = new JSONObject(body);
                        boolean s = res.optBoolean("success", false);
                        // Only in-memory fields change on success, so getPlayerName returns the
                        // new name until a restart, after which it returns the stored one.
                        if (s) {
                            if (name != null) {
                                mPlayerName = name;
                            }
                            if (email != null) {
                                mPlayerEmail = email;
                            }
                            listener.onSSApiPlayerSetInfo(true, null);
                            return;
                        }
                        // isNull is true for a missing key and for JSON null, so either case falls
                        // through to the generic "error" message.
                        if (!res.isNull("message")) {
                            listener.onSSApiPlayerSetInfo(false, res.getString("message"));
                            return;
                        }
                    } catch (Exception ignored) {
                    }
                }
                listener.onSSApiPlayerSetInfo(false, "error");
            }
        });

        up.execute(SSNetworkThreadExecutor.inst(), new Long[]{});
    }

    public interface OnSSApiCounterDetailGetListener {
        public void onSSApiCounterDetailGet(boolean success, String key, Object value);
    }

    /**
     * Reads a counter with a GET; the listener gets the key it asked for and the raw body, or null
     * on failure.
     */
    public void counterDetailGet(String key, final OnSSApiCounterDetailGetListener listener) {
        boolean bConn = SSPatcher.isNetworkAvailable(mApp);
        if (!bConn) {
            listener.onSSApiCounterDetailGet(false, key, null);
            return;
        }

        String url = "";
        List<NameValuePair> data = null;
        // The key goes into the URL path without encoding, so a key containing "/" or "?" changes
        // the path or starts a query.
        url = String.format("%s/counter/%s", mUrl, key);

        final String fKey = key;
        HttpRequestTask up = new HttpRequestTask();
        up.setParam(url, data, new _ResponseHandler() {
            public void handleResponse(boolean succ, String body) {
                if (succ && body != null) {
                    listener.onSSApiCounterDetailGet(true, fKey, body);
                } else {
                    listener.onSSApiCounterDetailGet(false, fKey, null);
                }
            }
        });

        up.execute(SSNetworkThreadExecutor.inst(), new Long[]{});
    }

    public interface OnSSApiCounterDetailSetListener {
        public void onSSApiCounterDetailSet(boolean success, String key, Object value);
    }

    /**
     * Posts to the same URL as counterDetailGet; sending form data is what makes this request a
     * POST. Title and password are included only when non-null, and the raw body is returned on
     * success.
     */
    public void counterDetailSet(String key, int value, final String title,
                                 String password, final OnSSApiCounterDetailSetListener listener) {
        boolean bConn = SSPatcher.isNetworkAvailable(mApp);
        if (!bConn) {
            listener.onSSApiCounterDetailSet(false, key, null);
            return;
        }

        String url = "";
        List<NameValuePair> data = null;
        url = String.format("%s/counter/%s", mUrl, key);

        data = new ArrayList<NameValuePair>();
        // Formatting with Locale.US keeps ASCII digits whatever the device locale; for example, -7
        // becomes "-7".
        data.add(new BasicNameValuePair("value", String.format(Locale.US, "%d", value)));
        if (title != null) {
            data.add(new BasicNameValuePair("title", title));
        }
        if (password != null) {
            data.add(new BasicNameValuePair("password", password));
        }

        final String fKey = key;
        HttpRequestTask up = new HttpRequestTask();
        up.setParam(url, data, new _ResponseHandler() {
            public void handleResponse(boolean succ, String body) {
                if (succ && body != null) {
                    listener.onSSApiCounterDetailSet(true, fKey, body);
                } else {
                    listener.onSSApiCounterDetailSet(false, fKey, null);
                }
            }
        });

        up.execute(SSNetworkThreadExecutor.inst(), new Long[]{});
    }

    public interface OnSSApiEventCheckListener {
        public void onSSApiEventCheck(boolean success, int count);
    }

    /**
     * Asks how many times the player has taken part in an event; the count defaults to 0 when
     * missing and is also 0 on every failure, so the success flag is what tells the two apart.
     */
    public void eventCheck(int event_id, final OnSSApiEventCheckListener listener) {
        boolean bConn = SSPatcher.isNetworkAvailable(mApp);
        if (!bConn) {
            listener.onSSApiEventCheck(false, 0);
            return;
        }

        String url = "";
        List<NameValuePair> data = null;
        // Locale.US fixes the digits of the %d event id; the public key is inserted unencoded.
        url = String.format(Locale.US, "%s/event/check/%d/?public_key=%s", mUrl, event_id, getPublicKey());


        HttpRequestTask up = new HttpRequestTask();
        up.setParam(url, data, new _ResponseHandler() {
            public void handleResponse(boolean succ, String body) {
                if (succ && body != null) {
                    try {
                        JSONObject res = new JSONObject(body);
                        boolean s = res.optBoolean("success", false);
                        if (s) {
                            int count = res.optInt("count");
                            listener.onSSApiEventCheck(true, count);
                            return;
                        }
                    } catch (Exception ignored) {
                    }
                }
                listener.onSSApiEventCheck(false, 0);
            }
        });

        up.execute(SSNetworkThreadExecutor.inst(), new Long[]{});
    }

    public interface OnSSApiEventApplyListener {
        public void onSSApiEventApplied(boolean success, int count);
    }

    /**
     * Applies an event with a form POST that includes the device's raw UTC offset in seconds.
     * for_public_key and for_name_key are sent only when non-null, and the listener receives the
     * server's count on success.
     */
    public void recommendEventApply(int event_id, String for_public_key, String for_name_key,
                                    final OnSSApiEventApplyListener listener) {
        boolean bConn = SSPatcher.isNetworkAvailable(mApp);
        if (!bConn) {
            listener.onSSApiEventApplied(false, 0);
            return;
        }

        String url = "";
        List<NameValuePair> data = null;
        url = String.format("%s/event/apply/", mUrl);

        data = new ArrayList<NameValuePair>();
        TimeZone tz = TimeZone.getDefault();
        // Integer division by 1000 is exact because raw offsets are whole seconds, and it keeps
        // the sign, so western zones stay negative.
        int seconds = tz.getRawOffset() / 1000;

        // Example: in UTC+9 the raw offset is 32,400,000 ms, giving 32400 seconds and "+32400";
        // in UTC-5 it gives "-18000".
        // getRawOffset excludes daylight saving, so the value does not change across DST.
        String tz_offset = String.format(Locale.US, "%+d", seconds);
        data.add(new BasicNameValuePair("tz_offset", tz_offset));

        data.add(new BasicNameValuePair("private_key", getPrivateKey()));
        data.add(new BasicNameValuePair("event_id", String.format(Locale.US, "%d", event_id)));
        if (for_public_key != null) {
            data.add(new BasicNameValuePair("for_public_key", for_public_key));
        }
        if (for_name_key != null) {
            data.add(new BasicNameValuePair("for_name_key", for_name_key));
        }

        HttpRequestTask up = new HttpRequestTask();
        up.setParam(url, data, new _ResponseHandler() {
            public void handleResponse(boolean succ, String body) {
                if (succ && body != null) {
                    try {
                        JSONObject res = new JSONObject(body);
                        boolean s = res.optBoolean("success", false);
                        if (s) {
                            int count = res.optInt("count");
                            listener.onSSApiEventApplied(true, count);
                            return;
                        }
                    } catch (Exception ignored) {
                    }
                }
                listener.onSSApiEventApplied(false, 0);
            }
        });

        up.execute(SSNetworkThreadExecutor.inst(), new Long[]{});
    }

    public interface OnSSApiEventListListener {
        public void onSSApiEventList(boolean success, Object events);
    }

    /**
     * Lists events with a GET and filters out the ones the player has already used. The filtered
     * array is passed as a JSONArray, while the other calls hand back strings.
     */
    public void eventList(boolean showall, final OnSSApiEventListListener listener) {
        boolean bConn = SSPatcher.isNetworkAvailable(mApp);
        if (!bConn) {
            listener.onSSApiEventList(false, null);
            return;
        }

        String url = "";
        List<NameValuePair> data = null;
        TimeZone tz = TimeZone.getDefault();
        int seconds = tz.getRawOffset() / 1000;

        String tz_offset = String.format(Locale.US, "%+d", seconds);
        // mRealm is read from memory only, with no preference fallback, so before a register or
        // login call has run in this process the query carries "realm=null". The offset uses the
        // same "%+d" form as the apply calls.
        url = String.format("%s/event/?public_key=%s&realm=%s&tz_offset=%s&all=%s",
                mUrl, getPublicKey(), mRealm, tz_offset, String.valueOf(showall));

        HttpRequestTask up = new HttpRequestTask();
        up.setParam(url, data, new _ResponseHandler() {
            public void handleResponse(boolean succ, String body) {
                if (succ && body != null) {
                    try {
                        JSONArray eventlst = new JSONArray(body);
                        JSONArray newlst = new JSONArray();
                        if (eventlst != null) {
                            for (int i = 0; i < eventlst.length(); i++) {
                                JSONObject eobj = eventlst.optJSONObject(i);
                                if (eobj != null) {
                                    // Missing fields count as single-use and not applied, so an
                                    // event object with neither field is kept.
                                    boolean allow_multiple = eobj.optBoolean("allow_multiple", false);
                                    int applied_count = eobj.optInt("applied_count", 0);
                                    // Examples: allow_multiple false with applied_count 2 is
                                    // dropped; allow_multiple true with applied_count 3 is kept;
                                    // allow_multiple false with applied_count 0 is kept.
                                    if (!allow_multiple && applied_count != 0) {
                                        // already applied.
                                    } else {
                                        newlst.put(eobj);
                                    }
                                }
                            }
                            // Entries that are not JSON objects are skipped; a body that is not a
                            // JSON array ends in the failure call below.
                            listener.onSSApiEventList(true, newlst);
                            return;
                        }
                    } catch (Exception ignored) {
                    }
                }
                listener.onSSApiEventList(false, null);
            }
        });

        up.execute(SSNetworkThreadExecutor.inst(), new Long[]{});
    }

    /**
     * Same effect as recommendEventApply without the referral fields, but sent as a GET with query
     * parameters because no form data is set; the server's count is returned the same way.
     */
    public void eventApplyByEventId(int event_id, final OnSSApiEventApplyListener listener) {
        boolean bConn = SSPatcher.isNetworkAvailable(mApp);
        if (!bConn) {
            listener.onSSApiEventApplied(false, 0);
            return;
        }

        String url = "";
        List<NameValuePair> data = null;
        TimeZone tz = TimeZone.getDefault();
        int seconds = tz.getRawOffset() / 1000;

        String tz_offset = String.format(Locale.US, "%+d", seconds);

        // The private key and offset travel in the query string unencoded; the "+" of a positive
        // offset such as "+32400" is placed in the URL as is.
        url = String.format(Locale.US, "%s/event/apply/?private_key=%s&event_id=%d&tz_offset=%s",
                mUrl, getPrivateKey(), event_id, tz_offset);

        HttpRequestTask up = new HttpRequestTask();
        up.setParam(url, data, new _ResponseHandler() {
            public void handleResponse(boolean succ, String body) {
                if (succ && body != null) {
                    try {
                        JSONObject res = new JSONObject(body);
                        boolean s = res.optBoolean("success", false);
                        if (s) {
                            int count = res.optInt("count");
                            listener.onSSApiEventApplied(true, count);
                            return;
                        }
                    } catch (Exception ignored) {
                    }
                }
                listener.onSSApiEventApplied(false, 0);
            }
        });

        up.execute(SSNetworkThreadExecutor.inst(), new Long[]{});
    }


    /**
     * Non-static inner class that runs one HTTP call for the outer API and reports back only
     * through the _ResponseHandler given to setParam; the three generic Long types are unused
     * beyond the signature.
     */
    class HttpRequestTask extends SSAsyncTask<Long, Long, Long> {
        private List<NameValuePair> mData = null;
        /**
         * This mUrl shadows the outer class's base URL field, so inside the task it means the full
         * request URL that setParam stored.
         */
        private String mUrl = "";
        private _ResponseHandler mRes = null;
        /**
         * A client is created per task, but doInBackground points it at the process-wide default
         * connection pool, so connections can still be reused across requests.
         */
        OkHttpClient client;

        public HttpRequestTask() {
            client = new OkHttpClient();
        }

        /**
         * Must be called before execute; without it doInBackground builds a request from an empty
         * URL, fails, and then throws when calling the null handler.
         */
        public void setParam(String url, List<NameValuePair> data, _ResponseHandler res) {
            mData = data;
            mUrl = url;
            mRes = res;
        }

        // GET when no form data is set, otherwise a form-encoded POST
        @Override
        protected Long doInBackground(Long... params) {
            try {
                client.setConnectionPool(ConnectionPool.getDefault());
                // Only the connect timeout is set to 10 seconds; read and write timeouts keep the
                // OkHttp client's defaults.
                client.setConnectTimeout(10, TimeUnit.SECONDS);

                Request.Builder builder = new Request.Builder()
                        .url(mUrl);

                // A non-null list, even an empty one, makes the request a form-encoded POST; a
                // null list leaves the builder's default GET.
                if (mData != null) {
                    FormEncodingBuilder forms = new FormEncodingBuilder();
                    for (NameValuePair nv : mData) {
                        // FormEncodingBuilder percent-encodes each name and value in list order,
                        // so duplicate names would be sent as repeated fields.
                        forms.add(nv.getName(), nv.getValue());
                    }
                    builder.post(forms.build());
                }

                // execute blocks this thread until the response headers arrive or the call fails,
                // which is why the task runs on an executor rather than on the caller's thread.
                Response resp = client.newCall(builder.build()).execute();
                // A non-2xx status closes the body to release the connection and is turned into an
                // IOException, so it takes the same failure path as a network error.
                if (!resp.isSuccessful()) {
                    resp.body().close();
                    throw new IOException("Unexpected HTTP response: "
                            + resp.code()
                            + " "
                            + resp.message());
                }

                // string() reads the whole body and closes it. Any exception thrown here,
                // including one from the handler or its listener, lands in the catch below, which
                // then reports failure to the same handler.
                mRes.handleResponse(true, resp.body().string());
            } catch (Exception e) {
                SSLog.d("ssapi", String.format("httpRequest exception : %s", e.getMessage()));
                try {
                    // The inner try keeps an exception thrown by the failure handler from escaping
                    // doInBackground.
                    mRes.handleResponse(false, null);
                } catch (Exception ignored) {
                }
            }
            // The return value carries no meaning; results reach callers only through the handler.
            return null;
        }
    }

    private interface NameValuePair {
        String getName();

        String getValue();
    }

    /**
     * Immutable name/value pair used to build form bodies; the value may be null, but the name
     * must be a non-empty string.
     */
    private static class BasicNameValuePair implements NameValuePair {

        private String name;
        private String value;

        public BasicNameValuePair(String n, String v) {

            // TextUtils.isEmpty is true for both null and "", so either name throws
            // IllegalArgumentException; inside the request builders this is caught by the
            // surrounding try blocks where they exist.
            if (TextUtils.isEmpty(n))
                throw new IllegalArgumentException("Name must not be null");

            name = n;
            value = v;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getValue() {
            return value;
        }
    }

    /**
     * Callback between HttpRequestTask and the API methods; succ is true only for a 2xx response
     * whose body was read, and data is null whenever succ is false.
     */
    public interface _ResponseHandler {
        void handleResponse(boolean succ, String data);
    }

    /**
     * Base URL for every request built after it is set; the constructor sets it and setTestUrl
     * replaces it.
     */
    private String mUrl = null;

    /**
     * Chooses the HTTP base when toggle is true and the HTTPS base when false. The URL is
     * formatted when each API method runs, so requests already queued keep the base they were
     * built with.
     */
    public void setTestUrl(boolean toggle) {
        if (toggle) {
            mUrl = "http://api.patchservice.example";
        } else {
            mUrl = "https://api.patchservice.example";
        }
    }
}
