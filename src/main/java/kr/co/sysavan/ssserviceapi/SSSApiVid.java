/*
 * Client for a video service that asks for signed episode URLs and for the caller's IP and
 * country. Each request method builds a URL from the current base address and wraps it in a task
 * from SSServiceApi.createHttpRequestTask. It runs that task on the executor chosen when the
 * singleton was constructed. The JSON reply is parsed inside the task's handler and handed to a
 * listener, which receives null or false on any failure. initialize stores the application context
 * and records this API's version in shared preferences.
 */
package kr.co.sysavan.ssserviceapi;

import android.content.Context;
import android.text.TextUtils;

import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import kr.co.sysavan.sspatcher.SSOneThreadExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SSSApiVid {

    /**
     * Stored under the "vid" category by initialize. A stored value below this number is raised to
     * it.
     */
    private static final int SSSAPI_VID_FOR_ANDROID_VERSION = 1;
    public static final String SSSAPI_VID_URL = "https://vid.service.example";
    public static final String SSSAPI_VID_TEST_URL = "http://vid.service.example";

    private static final String TAG = "sssapi_vid";

    private static Context gContext = null;
    private static
    SSSApiVid gInstance = null;
    /**
     * Chosen once in the constructor, so changing SSServiceApi.config_UseSeperateThreadPool after
     * the first inst call does not affect the existing instance.
     */
    ThreadPoolExecutor mTaskExecutor;

    private String mUrl = null;

    /**
     * mUrl starts at the production address and can be replaced with setUrl. It must stay an
     * absolute http or https URL, because every request passes it to HttpUrl.parse, which returns
     * null for anything else.
     */
    private SSSApiVid() {
        mUrl = SSSAPI_VID_URL;

        if(SSServiceApi.config_UseSeperateThreadPool) {
            setThreadPoolExecutor(new SSOneThreadExecutor(TAG));
        }
        else {
            setThreadPoolExecutor(SSServiceApi.gCommonTaskExecutor);
        }
    }

    synchronized
    void setThreadPoolExecutor(ThreadPoolExecutor executor) { mTaskExecutor = executor; }

    synchronized
    public static void initialize(Context context) {
        // gContext is set before SSServiceApi.initialize is called. SSServiceApi.initialize calls
        // back into this method, and the non-null check ends that nested call at once.
        // SSServiceApi.initialize also sets the context that the version helpers below read.
        if(gContext == null) {
            gContext = context.getApplicationContext();

            SSServiceApi.initialize(gContext);

            // A category never saved reads as 0, so the first run stores 1. Later runs leave an
            // equal or higher stored value alone.
            int iLastVersion = SSServiceApi.getLastVersionSSSApiForAndroid("vid");
            if (iLastVersion < SSSAPI_VID_FOR_ANDROID_VERSION) {
                SSServiceApi.setLastVersionSSSApiForAndroid("vid", SSSAPI_VID_FOR_ANDROID_VERSION);
            }
        }
    }

    synchronized
    public static SSSApiVid inst() {
        // inst does not require initialize. Without it, requests pass a null context and rely on
        // SSServiceApi's stored context for the network check.
        if (gInstance == null) {
            gInstance = new SSSApiVid();
        }
        return gInstance;
    }

    synchronized
    public void setUrl(String url) { mUrl = url; }

    /**
     * The listener is called from inside the task's doInBackground, so it runs on whatever thread
     * runs that task. It receives null on any failure, and an empty list when the reply has
     * neither known format.
     */
    public interface OnSSSApiVidSignedUrlListener {
        void onSSSApiVidSignedUrl(ArrayList<SignedUrlInfo> output);
    }

    public static class SignedUrlInfo {
        public final String url;
        public final String key;
        public final boolean isDefault;
        /**
         * Taken from the "mb_per_min" field in the newer reply format. It is 0 for the single
         * entry built from the older format.
         */
        public final double quality;

        SignedUrlInfo(String _url, String _key, boolean _default, double _quality) {
            url = _url;
            key = _key;
            isDefault = _default;
            quality = _quality;
        }
    }

    /**
     * Query values for the deprecated lookup. device is optional and is left out of the URL when
     * null or empty.
     */
    public static class OldSignedUrlParam {
        private final String category;
        private final String group_id;
        private final String lang;
        private final String season_no;
        private final String episode_no;
        private final String device;

        public OldSignedUrlParam(String category, String group_id, String lang, String season_no, String episode_no) {
            this.category = category;
            this.group_id = group_id;
            this.lang = lang;
            this.season_no = season_no;
            this.episode_no = episode_no;
            device = null;
        }

        public OldSignedUrlParam(String category, String group_id, String lang, String season_no, String episode_no, String device) {
            this.category = category;
            this.group_id = group_id;
            this.lang = lang;
            this.season_no = season_no;
            this.episode_no = episode_no;
            this.device = device;
        }
    }

    /**
     * deprecated. use vidSignedUrl(String uid, OnSSSApiVidSignedUrlListener listener)
     */
    @Deprecated
    public void vidSignedUrl(OldSignedUrlParam signedUrl, final OnSSSApiVidSignedUrlListener listener) {
        HttpUrl.Builder builder = HttpUrl.parse(mUrl).newBuilder();
        builder.addEncodedPathSegment("episode")
                .addEncodedPathSegment("url")
                .addQueryParameter("category", signedUrl.category)
                .addQueryParameter("group_id", signedUrl.group_id)
                .addQueryParameter("lang", signedUrl.lang)
                .addQueryParameter("season_no", signedUrl.season_no)
                .addQueryParameter("episode_no", signedUrl.episode_no);

        if(!TextUtils.isEmpty(signedUrl.device)) builder.addQueryParameter("device", signedUrl.device);
        String url = builder.build().toString();

        // No body is passed, so the request is a GET.
        SSSApiHttpRequestTask task = SSServiceApi.createHttpRequestTask(
                gContext, url, null, new SSSApiHttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean ok, String output) {
                // A parse error, or a missing field in any entry, makes the listener get null
                // rather than a partial list.
                if (!ok || output == null) {
                    listener.onSSSApiVidSignedUrl(null);
                } else {
                    try {
                        ArrayList<SignedUrlInfo> result = getSignedUrlArrayListInfo(output);
                        listener.onSSSApiVidSignedUrl(result);
                    } catch (Exception e) {
                        listener.onSSSApiVidSignedUrl(null);
                    }
                }
            }
        });

        task.execute(mTaskExecutor);
    }


    public void vidSignedUrl(String uid, final OnSSSApiVidSignedUrlListener listener) {
        // For uid "abc" this yields the base address followed by /episode/url?uid=abc, with the
        // uid query-encoded by HttpUrl.
        final String url = HttpUrl.parse(mUrl).newBuilder()
                .addEncodedPathSegment("episode")
                .addEncodedPathSegment("url")
                .addQueryParameter("uid", uid).build().toString();

        SSSApiHttpRequestTask task = SSServiceApi.createHttpRequestTask(
                gContext, url, null, new SSSApiHttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean ok, String output) {
                if (!ok || output == null) {
                    listener.onSSSApiVidSignedUrl(null);
                } else {
                    try {
                        ArrayList<SignedUrlInfo> result = getSignedUrlArrayListInfo(output);
                        listener.onSSSApiVidSignedUrl(result);
                    } catch (Exception e) {
                        listener.onSSSApiVidSignedUrl(null);
                    }
                }
            }
        });

        task.execute(mTaskExecutor);
    }

    /**
     * Throws JSONException when the text is not a JSON object. The request handlers catch this and
     * report null.
     */
    public static ArrayList<SignedUrlInfo> getSignedUrlArrayListInfo(String response) throws JSONException  {
        JSONObject res = new JSONObject(response);
        return getSignedUrlArrayListInfo(res);
    }

    public static ArrayList<SignedUrlInfo> getSignedUrlArrayListInfo(JSONObject response) throws JSONException  {
        ArrayList<SignedUrlInfo> signedUrls = new ArrayList<>();

        // A reply holding both "episode_files" and "signed_url" is read in the newer format only.
        // isNull treats a missing key and a JSON null alike.
        if (isNewSignedUrl(response)) {
            JSONArray array = response.getJSONArray("episode_files");
            // One SignedUrlInfo per array element, in array order. Each element must have url,
            // key, default and mb_per_min, or getString, getBoolean or getDouble throws.
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);

                String url = jsonObject.getString("url");
                String key = jsonObject.getString("key");
                boolean isDefault = jsonObject.getBoolean("default");
                double quality = jsonObject.getDouble("mb_per_min");
                SignedUrlInfo signedUrl = new SignedUrlInfo(url, key, isDefault, quality);
                signedUrls.add(signedUrl);
            }
        } else if (isOldSignedUrl(response)) {
            // The older format carries a single URL. It is marked as the default with quality 0,
            // so callers can treat both formats the same way.
            String url = response.getString("signed_url");
            String key = response.getString("key");
            SignedUrlInfo signedUrl = new SignedUrlInfo(url, key, true, 0);
            signedUrls.add(signedUrl);
        }

        return signedUrls;
    }

    private static boolean isNewSignedUrl(JSONObject response) {
        return (response != null && !response.isNull("episode_files"));
    }

    private static boolean isOldSignedUrl(JSONObject response) {
        return (response != null && !response.isNull("signed_url"));
    }

    public interface OnSSSApiVidGeoIpListener {
        void onSSSApiVidGeoIp(boolean ok, String ip, String geoIp);
    }

    /**
     * Passing no IP lets the service use the address the request comes from.
     */
    public void vidRequestGeoIp(final OnSSSApiVidGeoIpListener listener) {
        vidRequestGeoIp(null, listener);
    }

    public void vidRequestGeoIp(String ip, final OnSSSApiVidGeoIpListener listener) {
        HttpUrl.Builder builder = HttpUrl.parse(mUrl).newBuilder();
        builder.addEncodedPathSegment("ip");
        // A null or empty ip adds no query, so the request goes to the bare /ip path.
        if(!TextUtils.isEmpty(ip)) builder.addQueryParameter("ip", ip);
        String url = builder.build().toString();

        SSSApiHttpRequestTask task = SSServiceApi.createHttpRequestTask(
                gContext, url, null, new SSSApiHttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean ok, String output) {
                if (!ok || output == null) {
                    listener.onSSSApiVidGeoIp(false, null, null);
                } else {
                    try {
                        JSONObject res = new JSONObject(output);

                        final String ip = res.getString("ip");
                        final String countryCode = res.getString("country");

                        // A country value of "NOT FOUND", in any letter case, is reported as a
                        // successful lookup with a null country. The ip field is still passed on.
                        if (countryCode == null || countryCode.equalsIgnoreCase("NOT FOUND")) {
                            listener.onSSSApiVidGeoIp(true, ip, null);
                        } else {
                            listener.onSSSApiVidGeoIp(true, ip, countryCode);
                        }
                    } catch (Exception e) {
                        listener.onSSSApiVidGeoIp(false, null, null);
                    }
                }
            }
        });

        task.execute(mTaskExecutor);
    }
}
