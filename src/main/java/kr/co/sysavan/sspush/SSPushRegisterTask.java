/*
 * Sends this device's push registration to the push server as a form-encoded HTTP POST.
 * sendToSSPushServer reads the token and app id from SSPushPref and builds the fields with
 * fillBaseParametersForRegisterToSSPushServer. It then posts a Runnable on SSPush's main handler
 * that, after 100 ms, runs a new task on the push executor, replacing any earlier pending
 * Runnable. The task makes the blocking request off the main thread and hands the outcome to a
 * ResponseHandler. Its success branch clears PREF_DIRTY; a failure leaves it set, so a later
 * registration retries.
 */
package kr.co.sysavan.sspush;

import android.content.Context;
import android.text.TextUtils;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.HashMap;
import java.util.Set;

import kr.co.sysavan.sspatcher.SSAsyncTask;
import kr.co.sysavan.sspatcher.SSLog;

class SSPushRegisterTask extends SSAsyncTask<Long, Long, Long> {

    static final String TAG = SSPush.TAG;

    /**
     * Form fields, target URL and callback; setParam must be called before execute, since
     * doInBackground does nothing while mData is null.
     */
    private HashMap<String, String> mData = null;
    private String mUrl = "";
    private ResponseHandler mRes = null;

    public void setParam(String url, HashMap<String, String> param, SSPushRegisterTask.ResponseHandler handler) {
        mData = param;
        mUrl = url;
        mRes = handler;
    }

    private static final String PUSHAPI_BASE_URL = "https://notify.example";
    /**
     * Shared across all calls and guarded by the synchronized sendToSSPushServer; holds the one
     * Runnable still waiting on the main handler.
     */
    private static Runnable sPendingRunnable = null;

    @Override
    protected Long doInBackground(Long... params) {

        if (mData != null) {
            try {
                final FormEncodingBuilder formBuilder = new FormEncodingBuilder();
                for (final String key : mData.keySet()) {
                    formBuilder.add(key, mData.get(key));
                }
                final OkHttpClient httpClient = new OkHttpClient();
                final Request.Builder bodyBuilder = new Request.Builder().url(mUrl);
                bodyBuilder.post(formBuilder.build());
                // execute blocks this worker thread until the response arrives; a non-2xx status
                // is not an exception here and reaches the handler as isSuccessful false.
                final Response response = httpClient.newCall(bodyBuilder.build()).execute();

                mRes.handleResponse(response.isSuccessful(), response);
                // The body is closed only after the handler returns, so the handler may still read
                // it.
                response.body().close();
            } catch (Exception e) {
                SSLog.e(TAG, "", e);
                try {
                    // Any exception above lands here, including one thrown by the handler itself
                    // after a successful response. In that case the handler is called a second
                    // time, with false and null.
                    mRes.handleResponse(false, null);
                } catch (Exception ignored) {
                }
            }
        }

        return null;
    }


    /**
     * Every value except method and devicetoken comes from stored prefs, and absent prefs are sent
     * as empty strings. playerkey and topics are left out entirely when empty.
     */
    static HashMap<String, String> fillBaseParametersForRegisterToSSPushServer(Context c, String serviceName, String deviceToken) {
        HashMap<String, String> data = new HashMap<>();

        data.put("method", serviceName);
        data.put("language", SSPushPref.getPref(c, SSPushPref.PREF_LANGUGAGE));
        data.put("country", SSPushPref.getPref(c, SSPushPref.PREF_COUNTRY));
        data.put("timezone", SSPushPref.getPref(c, SSPushPref.PREF_TIMEZONE));
        data.put("devicetoken", deviceToken);
        data.put("deviceuid", SSPushPref.getPref(c, SSPushPref.PREF_DEVICEUID));

        String playerKey = SSPushPref.getPref(c, SSPushPref.PREF_PLAYER_PUBLICKEY);
        if (!TextUtils.isEmpty(playerKey)) {
            data.put("playerkey", playerKey);
        }

        data.put("appversion", SSPushPref.getPref(c, SSPushPref.PREF_APPVERSION));
        data.put("devicename", SSPushPref.getPref(c, SSPushPref.PREF_DEVICENAME));
        data.put("devicemodel", SSPushPref.getPref(c, SSPushPref.PREF_DEVICEMODEL));
        data.put("deviceversion", SSPushPref.getPref(c, SSPushPref.PREF_DEVICEVERSION));

        // With notifications off, the same subscribe post becomes the unsubscribe request through
        // the "uninstalled" status.
        boolean pushEnabled = SSPush.getPushNoti(c);
        if (pushEnabled) {
            data.put("status", "active");
        } else {
            data.put("status", "uninstalled");
        }

        Set<String> topics = SSPush.getTopicsAll(c);
        if (!topics.isEmpty()) {
            // Topics go as one comma-joined value, e.g. {"news","sale"} becomes "news,sale", in
            // the set's iteration order.
            data.put("topics", TextUtils.join(",", topics));
        }

        return data;
    }


    public static synchronized void sendToSSPushServer(final Context c, final String serviceName, final String prefNameToken) {
        final String deviceToken = SSPushPref.getPref(c, prefNameToken);
        String appid = SSPushPref.getPref(c, SSPushPref.PREF_APPID);
        if (TextUtils.isEmpty(appid))
            appid = SSPushPref.getPref(c, SSPushPref.PREF_DEPRECATED_OLD_APPNAME);

        if (TextUtils.isEmpty(deviceToken) || TextUtils.isEmpty(appid)) {
            SSLog.e(TAG, "sendToSSPushServer : deviceToken or appid is empty");
            return;
        }

        final HashMap<String, String> params = fillBaseParametersForRegisterToSSPushServer(c, serviceName, deviceToken);
        // Example: app id "app1" gives PUSHAPI_BASE_URL + "/app1/subscribe/".
        final String baseUrl = PUSHAPI_BASE_URL + "/" + appid + "/subscribe/";

        final SSPushRegisterTask up = new SSPushRegisterTask();
        up.setParam(baseUrl, params, new SSPushRegisterTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean isSuccess, Response response) {
                if (isSuccess) {
                    SSLog.e(TAG,"sendToSSPushServer request success");
                    SSPushPref.setPrefBool(c, SSPushPref.PREF_DIRTY, false);
                    if ("uninstalled".equals(params.get("status"))) {
                        // Once the server has been told the device is off, the stored token is
                        // erased; a post sent while push was on keeps it, even if push went off
                        // meanwhile.
                        SSPushPref.setPref(c, prefNameToken, "");
                    }
                } else {
                    if (response != null) {
                        SSLog.e(TAG,"sendToSSPushServer request error: errorCode = " + response.code());
                    }
                }
            }
        });

        // debounce: only the most recent request is sent
        SSPush.gMainHandler.removeCallbacks(sPendingRunnable);
        // If three calls arrive within 100 ms, only the last Runnable stays queued; the earlier
        // tasks are built but never executed, and their parameters are dropped.
        sPendingRunnable = new Runnable() {
            @Override
            public void run() {
                up.execute(SSPush.sPushThreadExecutor);
            }
        };
        SSPush.gMainHandler.postDelayed(sPendingRunnable, 100);
    }

    public interface ResponseHandler {
        /**
         * res is null when the request threw; on a non-2xx reply it is the live response carrying
         * its status code.
         */
        void handleResponse(boolean isSuccess, Response res);
    }
}
