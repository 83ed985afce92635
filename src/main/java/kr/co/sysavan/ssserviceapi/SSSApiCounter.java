/*
 * Client for a counter service: it reads a counter's details by key and sets its value with an
 * optional title and password. initialize stores the application context and records the counter
 * module version, and it must run before any request because every request passes that static
 * context. inst returns one shared instance whose constructor picks either its own single-thread
 * executor or the common executor. Each request builds a URL from mUrl and the key, hands it to
 * SSServiceApi.createHttpRequestTask with a response handler, and runs it on mTaskExecutor; the
 * handler reports parsed JSON on success or false with null otherwise.
 */
package kr.co.sysavan.ssserviceapi;

import android.content.Context;

import com.squareup.okhttp.FormEncodingBuilder;

import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

import kr.co.sysavan.sspatcher.SSLog;
import kr.co.sysavan.sspatcher.SSOneThreadExecutor;

import org.json.JSONObject;

public class SSSApiCounter {
	public static final String SSSAPI_COUNTER_URL = "https://api.service.example";
	public static final String SSSAPI_COUNTER_TEST_URL = "http://api.service.example";
	private static final int SSSAPI_COUNTER_FOR_ANDROID_VERSION = 1;
	private static final String TAG = "sssapi_counter";
	
	private static Context gContext = null;

	private static SSSApiCounter gInstance = null;
	private String mUrl = SSSAPI_COUNTER_URL;

	ThreadPoolExecutor mTaskExecutor;
	
	/**
	 * Only the first call has any effect, and later calls with another context are ignored. The
	 * application context is kept so that the static field holds no activity.
	 */
	public static void initialize(Context ctx) {
		if(gContext == null) {
			gContext = ctx.getApplicationContext();
			
			SSServiceApi.initialize(gContext);
			
			// The stored version is only raised, never lowered, so a higher number already
			// recorded stays.
			int lastversion = SSServiceApi.getLastVersionSSSApiForAndroid("counter");
			if(lastversion < SSSAPI_COUNTER_FOR_ANDROID_VERSION) {
				SSServiceApi.setLastVersionSSSApiForAndroid("counter", SSSAPI_COUNTER_FOR_ANDROID_VERSION);
			}
		}
	}

	public synchronized static SSSApiCounter inst() {
		if(gInstance == null) {
			gInstance = new SSSApiCounter();
		}

		return gInstance;
	}

	public SSSApiCounter() {
		
		if(SSServiceApi.config_UseSeperateThreadPool) {
			setThreadPoolExecutor(new SSOneThreadExecutor(TAG));
		} else {
			setThreadPoolExecutor(SSServiceApi.gCommonTaskExecutor);
		}
	}

	synchronized public void setUrl(String url) {
		mUrl = url;
	}
	
	synchronized void setThreadPoolExecutor(ThreadPoolExecutor executor) {
		mTaskExecutor = executor;
	}
	
	public static interface OnSSSApiCounterDetailGetListener {
		void onSSSApiCounterDetailGet(boolean successed, String key, JSONObject result);
	}
	
	public void counterDetailGet(String key, final OnSSSApiCounterDetailGetListener listener) {
		final String fKey = key;

		// The key is placed into the path exactly as given, without URL encoding.
		String url = String.format("%s/counter/%s", mUrl, key);

		SSServiceApi.createHttpRequestTask(gContext, url, null, new SSSApiHttpRequestTask.ResponseHandler() {

			@Override
			public void handleResponse(boolean success, String strResponse) {
				// A failed request, a null body or a body that is not a JSON object all lead to
				// the false call below with a null result.
				if(success && strResponse != null) {
					try {
						JSONObject detail = new JSONObject(strResponse);
						
						listener.onSSSApiCounterDetailGet(true, fKey, detail);
						return;
					} catch (Exception e) {
						SSLog.e(TAG, "", e);
					}
				}
				
				listener.onSSSApiCounterDetailGet(false, fKey, null);
			}
			
		}).execute(mTaskExecutor);
	}
	
	public static interface OnSSSApiCounterDetailSetListener {
		void onSSSApiCounterDetailSet(boolean successed, String key, JSONObject result);
	}
	
	public void counterDetailSet(String key, int value, String title, String password, OnSSSApiCounterDetailSetListener listener) {
		final String fKey = key;
		final OnSSSApiCounterDetailSetListener fListener = listener;

		String url = String.format("%s/counter/%s", mUrl, key);

		FormEncodingBuilder formBuilder = new FormEncodingBuilder();

		// Locale.US keeps the digits ASCII, so 1500 is sent as "1500". Title and password are
		// added only when they are non-null.
		formBuilder.add("value", String.format(Locale.US, "%d", value));

		if(title != null) {
			formBuilder.add("title", title);
		}

		if(password != null) {
			formBuilder.add("password", password);
		}
		
		SSServiceApi.createHttpRequestTask(gContext, url, formBuilder.build(), new SSSApiHttpRequestTask.ResponseHandler() {
			
			@Override
			public void handleResponse(boolean success, String strResponse) {
				if(success && strResponse != null) {
					try {
						JSONObject detail = new JSONObject(strResponse);

						fListener.onSSSApiCounterDetailSet(true, fKey, detail);
						return;
					} catch (Exception e) {
						SSLog.e(TAG, "", e);
					}					
				}
				
				fListener.onSSSApiCounterDetailSet(false, fKey, null);
			}
		}).execute(mTaskExecutor);
	}
}
