/*
 * Shared setup for the service API clients. It holds the application context, a common task
 * executor and one OkHttp client used by every request task it creates. initialize wires up each
 * client's initialize. The version helpers keep a per-category integer in shared preferences and
 * read the stored context, so initialize must have run before they are called.
 */
package kr.co.sysavan.ssserviceapi;

import android.content.Context;
import android.content.SharedPreferences;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.RequestBody;

import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

import kr.co.sysavan.sspatcher.SSLog;
import kr.co.sysavan.sspatcher.SSOneThreadExecutor;

public class SSServiceApi {
	final static String TAG = "sssapi";

	static Context gContext = null;
	static ThreadPoolExecutor gCommonTaskExecutor = new SSOneThreadExecutor("SSServiceApi");
	static OkHttpClient gCommonHttpClient = new OkHttpClient();

    /**
     * SSSApiVid reads this only in its constructor, so it must be set before the first vidInstance
     * or inst call.
     */
    public static boolean config_UseSeperateThreadPool = false; // 각각의 sssapi 객체별로 별도의 스레드 사용
	
	public static void initialize(Context context) {
		// The context is stored before the client initializers run. When SSSApiVid.initialize
		// calls back into this method, the check fails and the nesting stops.
		if (gContext == null) {
			gContext = context.getApplicationContext();
			
			SSSApiPlayer.initialize(gContext);
			SSSApiEvent.initialize(gContext);
			SSSApiCounter.initialize(gContext);
            SSSApiVid.initialize(gContext);
		}
	}
	
	static
	int getLastVersionSSSApiForAndroid(String category)
	{
		SharedPreferences versionPref=gContext.getSharedPreferences("ssserviceapi_versions", Context.MODE_PRIVATE);
		// Keys are lower-cased with Locale.US, so "VID" and "vid" share one entry. A category
		// never saved reads as 0.
		return versionPref.getInt(category.toLowerCase(Locale.US), 0);
	}
	
	static
	void setLastVersionSSSApiForAndroid(String category, int currentVersion)
	{
		SharedPreferences versionPref=gContext.getSharedPreferences("ssserviceapi_versions", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = versionPref.edit();
		edit.putInt(category.toLowerCase(Locale.US), currentVersion);
		// commit writes the preference synchronously before the log line.
		edit.commit();
		SSLog.d(TAG, String.format(Locale.US, "version saved [%s] : %d", category, currentVersion));
	}
	
	public static SSSApiPlayer playerInstance(String realm) {
		return SSSApiPlayer.inst(realm);
	}
	
	public static SSSApiCounter counterInstance() {
		return SSSApiCounter.inst();
	}
	
	public static SSSApiEvent eventInstance() {
		return SSSApiEvent.inst();
	}

    public static SSSApiVid vidInstance() {
        return SSSApiVid.inst();
    }

    public static SSSApiHttpRequestTask createHttpRequestTask(Context context, String url, RequestBody bodyData, SSSApiHttpRequestTask.ResponseHandler handler) {
		// A null context falls back to the stored one. If that is also null, the task skips its
		// network check.
		Context appContext = (context != null) ? context.getApplicationContext() : gContext;

		SSSApiHttpRequestTask ret = new SSSApiHttpRequestTask(appContext, gCommonHttpClient);
		ret.setParam(url, bodyData, handler);
		return ret;
	}
}
