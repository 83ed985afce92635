/*
 * Client for an event service: it checks a player's count for an event, applies to an event either
 * with a form or with query parameters, and lists events. initialize stores the application
 * context and records the module version, and it must run before any request; inst returns a
 * shared instance that runs tasks on either its own single-thread executor or the common one. Each
 * method builds a URL from mUrl and values taken from SSSApiPlayer, passes it with an optional
 * form body to SSServiceApi.createHttpRequestTask, and runs it on mTaskExecutor. The handlers turn
 * the JSON reply into listener calls, using false with 0 or null on each failure path.
 */
package kr.co.sysavan.ssserviceapi;

import android.content.Context;

import com.squareup.okhttp.FormEncodingBuilder;

import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

import kr.co.sysavan.sspatcher.SSOneThreadExecutor;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSSApiEvent {
	public static final String SSSAPI_EVENT_URL = "https://api.service.example";
	public static final String SSSAPI_EVENT_TEST_URL = "http://api.service.example";
	private static final int SSSAPI_EVENT_FOR_ANDROID_VERSION = 1;
	private static final String TAG = "sssapi_event";
	
	private static Context gContext = null;

	private static SSSApiEvent gInstance = null;
	private String mUrl = SSSAPI_EVENT_URL;

	ThreadPoolExecutor mTaskExecutor;
	
	/**
	 * Only the first call takes effect; the version stored under "event" is raised to 1 if it is
	 * lower, and never lowered.
	 */
	public static void initialize(Context ctx) {
		if(gContext == null) {
			gContext = ctx.getApplicationContext();
			
			SSServiceApi.initialize(gContext);
			
			int lastversion = SSServiceApi.getLastVersionSSSApiForAndroid("event");
			if(lastversion < SSSAPI_EVENT_FOR_ANDROID_VERSION) {
				SSServiceApi.setLastVersionSSSApiForAndroid("event", SSSAPI_EVENT_FOR_ANDROID_VERSION);
			}
		}
	}

	public synchronized static SSSApiEvent inst() {
		if(gInstance == null) {
			gInstance = new SSSApiEvent();
		}

		return gInstance;
	}

	public SSSApiEvent() {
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
	
	public static interface OnSSSApiEventCheckListener {
		void onSSSApiEventCheck(boolean successed, int count);
	}
	
	public void eventCheck(SSSApiPlayer player, int event_id, OnSSSApiEventCheckListener listener) {
		final OnSSSApiEventCheckListener fListener = listener;

		// Locale.US keeps event_id in ASCII digits; the public key goes into the query string
		// without encoding.
		String url = String.format(Locale.US, "%s/event/check/%d/?public_key=%s", mUrl, event_id, player.getPublicKey());

		SSServiceApi.createHttpRequestTask(gContext, url, null, new SSSApiHttpRequestTask.ResponseHandler() {

			@Override
			public void handleResponse(boolean successed, String strResponse) {
				// Success needs a completed request, a non-null body and a JSON object whose
				// success field is true, and a missing count then reads as 0. Parse errors are
				// swallowed without logging and end in the false call.
				if(successed && strResponse != null) {
					try {
						JSONObject res = new JSONObject(strResponse);

						if(res.optBoolean("success", false)) {
							int count = res.optInt("count");

							fListener.onSSSApiEventCheck(true, count);
							return;
						}
					} catch (Exception e) {
						;
					}
				}
				
				fListener.onSSSApiEventCheck(false, 0);
			}
			
		}).execute(mTaskExecutor);
	}
	
	public static interface OnSSSApiEventApplyListener {
		void onSSSApiEventApplied(boolean successed, int count);
	}
	
	public void recommendEventApply(SSSApiPlayer player, int event_id, String for_public_key, String for_name_key, OnSSSApiEventApplyListener listener) {
		final OnSSSApiEventApplyListener fListener = listener;

		String url = String.format("%s/event/apply/", mUrl);
		
		// getRawOffset ignores daylight saving. UTC+9 gives 32400000 ms, which is sent as
		// "+32400"; UTC-5 is sent as "-18000".
		TimeZone tz = TimeZone.getDefault();
		int seconds = tz.getRawOffset()/1000;
		String tz_offset = String.format(Locale.US, "%+d", seconds);

		FormEncodingBuilder formBuilder = new FormEncodingBuilder();

		// tz_offset, private_key and event_id are always sent, while the two for_ fields are sent
		// only when non-null.
		formBuilder.add("tz_offset", tz_offset);
		formBuilder.add("private_key", player.getPrivateKey());
		formBuilder.add("event_id", String.format(Locale.US, "%d", event_id));

		if(for_public_key != null) {
			formBuilder.add("for_public_key", for_public_key);
		}
		if(for_name_key != null) {
			formBuilder.add("for_name_key", for_name_key);
		}

		SSServiceApi.createHttpRequestTask(gContext, url, formBuilder.build(), new SSSApiHttpRequestTask.ResponseHandler() {

			@Override
			public void handleResponse(boolean successed, String strResponse) {
				if(successed && strResponse != null) {
					try {
						JSONObject res = new JSONObject(strResponse);

						if(res.optBoolean("success", false)) {
							int count = res.optInt("count");

							fListener.onSSSApiEventApplied(true, count);
							return;
						}
					} catch (Exception e) {
						;
					}
				}
				
				fListener.onSSSApiEventApplied(false, 0);
			}
			
		}).execute(mTaskExecutor);
	}
	
	public static interface OnSSSApiEventListListener {
		void onSSSApiEventList(boolean successed, JSONArray eventList);
	}
	
	public void eventList(SSSApiPlayer player, boolean showAll, OnSSSApiEventListListener listener) {
		final OnSSSApiEventListListener fListener = listener;
		
		TimeZone tz = TimeZone.getDefault();
		int seconds = tz.getRawOffset()/1000;
		String tz_offset = String.format(Locale.US, "%+d", seconds);

		// showAll becomes "true" or "false"; the offset uses the same raw-offset seconds format as
		// recommendEventApply, for example "+32400".
		String url = String.format("%s/event/?public_key=%s&realm=%s&tz_offset=%s&all=%s", mUrl, player.getPublicKey(), player.getRealm(), tz_offset, String.valueOf(showAll));

		SSServiceApi.createHttpRequestTask(gContext, url, null, new SSSApiHttpRequestTask.ResponseHandler() {

			@Override
			public void handleResponse(boolean successed, String strResponse) {
				if(successed && strResponse != null) {
					try {
						// The body must be a JSON array; an object body throws here and leads to
						// the false call with a null list.
						JSONArray eventList = new JSONArray(strResponse);
						
						//filtering
						JSONArray newEventList = new JSONArray();
						if(eventList != null) {
							for(int i=0; i<eventList.length(); i++) {
								JSONObject event = eventList.optJSONObject(i);
								
								if(event != null) {
									// An event is kept when it allows multiple entries or has not
									// been applied to yet, with a missing applied_count counting
									// as 0. For example, allow_multiple false with applied_count 2
									// is dropped, while applied_count 0 is kept. Entries that are
									// not objects are skipped.
									if(event.optBoolean("allow_multiple", false) == true || (event.optInt("applied_count", 0) == 0)) {
										newEventList.put(event);
									}
								}
							}
							
							fListener.onSSSApiEventList(true, newEventList);
							return;
						}
					} catch (Exception e) {
						;
					}
				}
				
				fListener.onSSSApiEventList(false, null);
			}
			
		}).execute(mTaskExecutor);
	}
	
	public void eventApplyByEventId(SSSApiPlayer player, int event_id, OnSSSApiEventApplyListener listener) {
		final OnSSSApiEventApplyListener fListener = listener;
		
		TimeZone tz = TimeZone.getDefault();
		int seconds = tz.getRawOffset()/1000;
		String tz_offset = String.format(Locale.US, "%+d", seconds);

		// Unlike recommendEventApply, this puts the private key, event id and offset in the query
		// string, sends no form body and no for_ fields, and reads replies the same way.
		String url = String.format(Locale.US, "%s/event/apply/?private_key=%s&event_id=%d&tz_offset=%s", mUrl, player.getPrivateKey(), event_id, tz_offset);

		SSServiceApi.createHttpRequestTask(gContext, url, null, new SSSApiHttpRequestTask.ResponseHandler() {

			@Override
			public void handleResponse(boolean successed, String strResponse) {
				if(successed && strResponse != null) {
					try {
						JSONObject res = new JSONObject(strResponse);

						if(res.optBoolean("success", false)) {
							int count = res.optInt("count");

							fListener.onSSSApiEventApplied(true, count);
							return;
						}
					} catch (Exception e) {
						;
					}
				}
				
				fListener.onSSSApiEventApplied(false, 0);
			}
			
		}).execute(mTaskExecutor);
	}
}
