/*
 * Keeps one player session per realm for a remote player API: inst hands out a cached instance per
 * normalized realm, and initialize must run first because every preference read and HTTP task uses
 * the context it stores. Register, login and the provider-specific register calls either reuse
 * keys already saved in a realm-named SharedPreferences file or post a form and, on a parseable
 * reply, cache the public key, private key and player name in both fields and preferences.
 * Metadata, info, payment and unregister calls then read those keys through
 * getPublicKey/getPrivateKey, so a register or login should complete first. Every request is built
 * with OkHttp's FormEncodingBuilder or a query string, runs on the instance's executor, and
 * reports back only through a one-method listener.
 */
package kr.co.sysavan.ssserviceapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.squareup.okhttp.FormEncodingBuilder;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import kr.co.sysavan.sspatcher.SSLog;
import kr.co.sysavan.sspatcher.SSOneThreadExecutor;
import kr.co.sysavan.sspatcher.SSUDID;

import org.json.JSONException;
import org.json.JSONObject;

public class SSSApiPlayer {
	private static final String TAG = "sssapi_player";
	public static final String SSSAPI_PLAYER_URL = "https://player.api.example";
	public static final String SSSAPI_PLAYER_TEST_URL = "http://player.test.api.example";
	
	/**
	 * Written by initialize as the "player" version record whenever the recorded value is lower,
	 * so the record is raised to 1 once and then left alone.
	 */
	private static final int SSSAPI_PLAYER_FOR_ANDROID_VERSION = 1;

	/**
	 * Application context set once by initialize. While it is null, setPrefString and clearPref
	 * quietly do nothing, but getPrefString still reaches getPreferenceByRealm and dereferences
	 * it, so initialize has to come before any getter or register call.
	 */
	private static Context gContext = null;
	/**
	 * Keyed by the trimmed, lower-cased realm; entries are added by inst and never removed, so
	 * each instance lives for the whole process.
	 */
	private static ConcurrentHashMap<String, SSSApiPlayer> gRealm2SSApiPlayer = new ConcurrentHashMap<String, SSSApiPlayer>();
	/**
	 * Static, so it is shared by every realm and starts empty in each new process; it is set only
	 * after a successful playerRegisterToXiaomi and is what lets later calls to that method skip
	 * the server.
	 */
	private static String gXiaomiSessionID = null;
	
	private final String mRealm;

	/**
	 * The four player fields are in-memory copies. A null field makes the matching getter fall
	 * back to preferences, but a field holding an empty string (optString yields "" for a missing
	 * member) is returned as is.
	 */
	private String mPublicKey = null;
	private String mPrivateKey = null;
	private String mPlayerName = null;
	private String mPlayerEmail = null;
	/**
	 * Base URL that every endpoint is appended to with a path starting with "/", e.g. base +
	 * "/register/"; it defaults to the production constant and can be replaced through setUrl.
	 */
	private String mUrl = null;
	
	/**
	 * Package-private so SSServiceApi-side code can reach it; every HTTP task of this instance is
	 * handed to this executor.
	 */
	ThreadPoolExecutor mTaskExecutor;
	
	private SSSApiPlayer(String realm) {
		mRealm = realm;
		mUrl = SSSAPI_PLAYER_URL;
		// Picks either an executor of its own, named after the realm, or the shared common
		// executor, depending on the SSServiceApi flag read at construction time; later flag
		// changes do not affect existing instances.
		if (SSServiceApi.config_UseSeperateThreadPool) {
			setThreadPoolExecutor(new SSOneThreadExecutor("sssapi_player_" + mRealm));
		} else {
			setThreadPoolExecutor(SSServiceApi.gCommonTaskExecutor);
		}
	}
	
	synchronized void setThreadPoolExecutor(ThreadPoolExecutor executor) {
		mTaskExecutor = executor;
	}

	/**
	 * Returns null for a null, empty or blank realm, since a blank one trims to "". Because of
	 * normalization, " Game1 " and "game1" return the same instance, and the class-level lock
	 * keeps two threads from creating two instances for one realm.
	 */
	public static synchronized SSSApiPlayer inst(String realm) {
		realm = safeRealm(realm);
		SSSApiPlayer instance = TextUtils.isEmpty(realm) ? null : gRealm2SSApiPlayer.get(realm);
		if ( instance == null) {
			 if (TextUtils.isEmpty(realm))
				 instance = null;
			 else {
				instance = new SSSApiPlayer(realm);
				gRealm2SSApiPlayer.put(realm, instance);
			 }
		}
		return instance;
	}
	
	/**
	 * Only the first call has any effect; later calls, even with another context, are ignored.
	 * Storing the application context rather than the given one keeps an activity from being
	 * retained by this static field.
	 */
	public static synchronized void initialize(Context context) {
		if (gContext == null) {
			gContext = context.getApplicationContext();
			SSServiceApi.initialize(gContext);
			// upgrade
			int lastVersion = SSServiceApi.getLastVersionSSSApiForAndroid("player");
			if (lastVersion < SSSAPI_PLAYER_FOR_ANDROID_VERSION)
			{
				SSServiceApi.setLastVersionSSSApiForAndroid("player", SSSAPI_PLAYER_FOR_ANDROID_VERSION);
			}
		}
	}
	
	/**
	 * Locale.US keeps lower-casing independent of the device locale, so the same realm string
	 * always maps to the same registry key and preference file name.
	 */
	private static String safeRealm(String realm) {
		if (realm==null) {
			return null;
		}
		return realm.trim().toLowerCase(Locale.US);
	}
	
	/**
	 * Clears only local state: no request is sent, and the stored device id is left in place, so a
	 * later register posts the same device id.
	 */
	public synchronized void playerLogout() {
		clearPref("SSAPI_PUBLIC_KEY");
		clearPref("SSAPI_PRIVATE_KEY");
		clearPref("SSAPI_REALM");
		clearPref("SSAPI_PLAYER_INFO_NAME");
		clearPref("SSAPI_KAKAO_USERID");
		clearPref("SSAPI_FACEBOOK_USERID");
				
		mPublicKey = null;
		mPrivateKey = null;
		mPlayerName = null;
		mPlayerEmail = null;
	}
	
	/**
	 * Each getter prefers the cached field and otherwise reads the realm's preferences, returning
	 * null when neither holds a value.
	 */
	public synchronized String getPublicKey() {
		return mPublicKey == null ? getPrefString("SSAPI_PUBLIC_KEY", null) : mPublicKey;
	}
	
	public synchronized String getPrivateKey() {
		return mPrivateKey == null ? getPrefString("SSAPI_PRIVATE_KEY", null) : mPrivateKey;
	}
	
	public synchronized String getPlayerName() {
		return mPlayerName == null ? getPrefString("SSAPI_PLAYER_INFO_NAME", null) : mPlayerName;
	}
	
	public synchronized String getRealm() {
		return mRealm ;
	}
	
	/**
	 * The shortcut needs a public key, a private key and some saved provider user id; any saved id
	 * counts, and the listener is then called synchronously on the caller's thread with isNew
	 * false. Otherwise the listener fires later from the response handler on the executor.
	 */
	public synchronized void playerRegisterToFacebook(String userId, String accToken, final String clientId, final OnSSSApiPlayerRegisterListener listener) {
		if (TextUtils.isEmpty(mRealm))
			throw new IllegalStateException("Realm is empty");
		
		// If already registered with facebook, then call callback and return
		String pubKey = getPrefString("SSAPI_PUBLIC_KEY", null);
		String priKey = getPrefString("SSAPI_PRIVATE_KEY", null);
		String savedUserId = getPrefString("SSAPI_FACEBOOK_USERID", null);
		if (pubKey != null && priKey != null && savedUserId != null) {
			mPublicKey = pubKey;
			mPrivateKey = priKey;
			mPlayerName = getPrefString("SSAPI_PLAYER_INFO_NAME", null);
			SSLog.d(TAG, "Already registered. Call listener with local data, user_id="+mPlayerName);
			listener.onSSSApiPlayerRegistered(true, false);
		} else {
			// Makes sure a device id is generated once and persisted before the request, so the
			// same id is reused by every later call for this realm.
			String deviceId = getPrefString("SSAPI_DEVICE_ID", null);
			if (deviceId == null) {
				deviceId = SSUDID.getSSUDID(gContext);
				setPrefString("SSAPI_DEVICE_ID", deviceId);
			}
			SSLog.d(TAG, String.format("device id = %s", deviceId));
			
			String url = String.format("%s/connect/facebook/register/", mUrl);
			FormEncodingBuilder formBuilder = new FormEncodingBuilder();
			formBuilder.add("realm", mRealm);
			formBuilder.add("user_id", userId);
			formBuilder.add("access_token", accToken);
			formBuilder.add("client_id", clientId);
			// obj stays null unless the HTTP call succeeded and the body parsed as JSON, and that
			// null is the only failure signal. A reply of "{}" therefore counts as success and
			// stores empty-string keys.
			SSServiceApi.createHttpRequestTask(gContext, url, formBuilder.build(), new SSSApiHttpRequestTask.ResponseHandler() {
				@Override
				public void handleResponse(boolean httpOk, String response) {
					boolean isNew = false;
					JSONObject obj = null;
					if (httpOk && response != null) {
						try {
							obj = new JSONObject(response);
							mPublicKey = obj.optString("public_key");
							mPrivateKey = obj.optString("private_key");
							mPlayerName = obj.optString("name");
							String serverSideRealm = obj.optString("realm");
							// A realm mismatch is only logged; the local realm is still the one
							// stored and used for the preference file.
							if (!mRealm.equals(serverSideRealm)) {
								Log.e(TAG, "Realm is different [" + mRealm + "] != [" + serverSideRealm + "]");
							}
							isNew = obj.optBoolean("new");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Fields are written before the preferences and the listener runs last, so a
					// listener that calls a getter already sees the new keys.
					if (obj != null) {
						setPrefString("SSAPI_PUBLIC_KEY", mPublicKey);
						setPrefString("SSAPI_PRIVATE_KEY", mPrivateKey);
						setPrefString("SSAPI_REALM", mRealm);
						setPrefString("SSAPI_PLAYER_INFO_NAME", mPlayerName);
						setPrefString("SSAPI_FACEBOOK_USERID", userId);
						listener.onSSSApiPlayerRegistered(true, isNew);
					} else {
						listener.onSSSApiPlayerRegistered(false, false);
					}
				}
			}).execute(mTaskExecutor);
		}
	}
	
	/**
	 * Same flow as playerRegisterToFacebook, but the shortcut checks SSAPI_KAKAO_USERID, the form
	 * also carries sdkver, and a successful reply stores the user id under that key.
	 */
	public void playerRegisterToKakao(String userId, String accToken, final String clientId, final String sdkVer, final OnSSSApiPlayerRegisterListener listener) {
		// If already registered with kakao, then call callback and return
		String pubKey = getPrefString("SSAPI_PUBLIC_KEY", null);
		String priKey = getPrefString("SSAPI_PRIVATE_KEY", null);
		String savedUserId = getPrefString("SSAPI_KAKAO_USERID", null);
		if (pubKey != null && priKey != null && savedUserId != null) {
			mPublicKey = pubKey;
			mPrivateKey = priKey;
			mPlayerName = getPrefString("SSAPI_PLAYER_INFO_NAME", null);
			SSLog.d(TAG, "Already registered. Call listener with local data, user_id="+mPlayerName);
			listener.onSSSApiPlayerRegistered(true, false);
		} else {
			
			String deviceId = getPrefString("SSAPI_DEVICE_ID", null);
			if (deviceId == null) {
				deviceId = SSUDID.getSSUDID(gContext);
				setPrefString("SSAPI_DEVICE_ID", deviceId);
			}
			
			String url = String.format("%s/connect/kakao/register/", mUrl);
			FormEncodingBuilder formBuilder = new FormEncodingBuilder();
			formBuilder.add("realm", mRealm);
			formBuilder.add("user_id", userId);
			formBuilder.add("access_token", accToken);
			formBuilder.add("client_id", clientId);
			formBuilder.add("sdkver", sdkVer);
			SSServiceApi.createHttpRequestTask(gContext, url, formBuilder.build(), new SSSApiHttpRequestTask.ResponseHandler() {
				
				@Override
				public void handleResponse(boolean httpOk, String response) {
					boolean isNew = false;
					JSONObject obj = null;
					if (httpOk && response != null) {
						try {
							obj = new JSONObject(response);
							mPublicKey = obj.optString("public_key");
							mPrivateKey = obj.optString("private_key");
							mPlayerName = obj.optString("name");
							String serverSideRealm = obj.optString("realm");
							if (!mRealm.equals(serverSideRealm)) {
								Log.e(TAG, "Realm is different [" + mRealm + "] != [" + serverSideRealm + "]");
							}
							isNew = obj.optBoolean("new");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if (obj != null) {
						setPrefString("SSAPI_PUBLIC_KEY", mPublicKey);
						setPrefString("SSAPI_PRIVATE_KEY", mPrivateKey);
						setPrefString("SSAPI_REALM", mRealm);
						setPrefString("SSAPI_PLAYER_INFO_NAME", mPlayerName);
						setPrefString("SSAPI_KAKAO_USERID", userId);
						listener.onSSSApiPlayerRegistered(true, isNew);
					} else {
						listener.onSSSApiPlayerRegistered(false, false);
					}
				}
			}).execute(mTaskExecutor);
		}
	}
	
	
	/**
	 * The shortcut here requires the process-wide gXiaomiSessionID rather than a saved user id, so
	 * after a process restart the first call always posts to the server even though the keys are
	 * still stored. The SSAPI_XIAOMI_* values written on success are not read back by this method.
	 */
	public synchronized void playerRegisterToXiaomi(String appID, String uid, final String sessionID, final OnSSSApiPlayerRegisterListener listener) {
		if (TextUtils.isEmpty(mRealm))
			throw new IllegalStateException("Realm is empty");
		
		// If already registered with a Xiaomi session in this process, then call callback and return
		String pubKey = getPrefString("SSAPI_PUBLIC_KEY", null);
		String priKey = getPrefString("SSAPI_PRIVATE_KEY", null);
		if (pubKey != null && priKey != null &&
				!TextUtils.isEmpty(gXiaomiSessionID)
			) {
			mPublicKey = pubKey;
			mPrivateKey = priKey;
			mPlayerName = getPrefString("SSAPI_PLAYER_INFO_NAME", null);
			SSLog.d(TAG, "Already registered. Call listener with local data, user_id="+mPlayerName);
			listener.onSSSApiPlayerRegistered(true, false);
		} else {
			String deviceId = getPrefString("SSAPI_DEVICE_ID", null);
			if (deviceId == null) {
				deviceId = SSUDID.getSSUDID(gContext);
				setPrefString("SSAPI_DEVICE_ID", deviceId);
			}
			SSLog.d(TAG, String.format("device id = %s", deviceId));
			
			String url = String.format("%s/connect/xiaomi/register/", mUrl);
			FormEncodingBuilder formBuilder = new FormEncodingBuilder();
			formBuilder.add("realm", mRealm);
			// The form field names differ from the other providers: user_uid, session_string and
			// app_id, with no access token or client id.
			formBuilder.add("user_uid", uid);
			formBuilder.add("session_string", sessionID);
			formBuilder.add("app_id", appID);
			SSServiceApi.createHttpRequestTask(gContext, url, formBuilder.build(), new SSSApiHttpRequestTask.ResponseHandler() {
				@Override
				public void handleResponse(boolean httpOk, String response) {
					boolean isNew = false;
					JSONObject obj = null;
					if (httpOk && response != null) {
						try {
							obj = new JSONObject(response);
							mPublicKey = obj.optString("public_key");
							mPrivateKey = obj.optString("private_key");
							mPlayerName = obj.optString("name");
							String serverSideRealm = obj.optString("realm");
							if (!mRealm.equals(serverSideRealm)) {
								Log.e(TAG, "Realm is different [" + mRealm + "] != [" + serverSideRealm + "]");
							}
							isNew = obj.optBoolean("new");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if (obj != null) {
						setPrefString("SSAPI_PUBLIC_KEY", mPublicKey);
						setPrefString("SSAPI_PRIVATE_KEY", mPrivateKey);
						setPrefString("SSAPI_REALM", mRealm);
						setPrefString("SSAPI_PLAYER_INFO_NAME", mPlayerName);
						setPrefString("SSAPI_XIAOMI_USERUID", uid);
						setPrefString("SSAPI_XIAOMI_APPID", appID);
						setPrefString("SSAPI_XIAOMI_SESSIONID", sessionID);
						
						// Set only after the preferences are written and only on success, so a
						// failed registration leaves the next call going to the server again.
						gXiaomiSessionID = sessionID;
						listener.onSSSApiPlayerRegistered(true, isNew);
					} else {
						listener.onSSSApiPlayerRegistered(false, false);
					}
				}
			}).execute(mTaskExecutor);
		}
	}
	
	/**
	 * Each realm gets its own preference file, "SSApiPlayerPref_" + realm, which isolates keys,
	 * names and device ids between realms. The empty-realm check cannot trigger for instances made
	 * by inst, which refuses empty realms.
	 */
	private SharedPreferences getPreferenceByRealm() {
		if (TextUtils.isEmpty(mRealm)) {
			throw new IllegalStateException("Developer bug");
		}
		String prefName = "SSApiPlayerPref_" + mRealm;
		return gContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
	}

	private String getPrefString(String key, String defVal) {
		SharedPreferences pref = getPreferenceByRealm();
		if (pref != null)
			return pref.getString(key, defVal);
		return defVal;
	}

	/**
	 * Writes only when the key is present, and commit writes synchronously, so the removal is on
	 * disk before playerLogout returns.
	 */
	private void clearPref(String key) {
		if (gContext != null) {
			SharedPreferences pref = getPreferenceByRealm();
			if (pref != null && pref.contains(key)) {
				SharedPreferences.Editor edit = pref.edit();
				if (edit != null) {
					edit.remove(key);
					edit.commit();
				}
			}
		}
	}
	
	/**
	 * With a null val, SharedPreferences treats putString as a removal of the key;
	 * playerUnRegister relies on this to drop its four keys.
	 */
	private void setPrefString(String key, String val) {
		if (gContext != null) {
			SharedPreferences pref = getPreferenceByRealm();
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
	 * Anonymous registration: any stored key pair, however it was obtained, short-circuits with
	 * isNew false. Otherwise the request sends only the realm and the device id.
	 */
	public void playerRegister(final OnSSSApiPlayerRegisterListener listener) {
		String pubKey = getPrefString("SSAPI_PUBLIC_KEY", null);
		String priKey = getPrefString("SSAPI_PRIVATE_KEY", null);
		if (pubKey != null && priKey != null) {
			mPublicKey = pubKey;
			mPrivateKey = priKey;
			mPlayerName = getPrefString("SSAPI_PLAYER_INFO_NAME", null);
			SSLog.d(TAG, "Already registered. Call listener with local data, user_id="+mPlayerName);
			listener.onSSSApiPlayerRegistered(true, false);
		} else {
			
			String deviceId = getPrefString("SSAPI_DEVICE_ID", null);
			if (deviceId == null) {
				deviceId = SSUDID.getSSUDID(gContext);
				setPrefString("SSAPI_DEVICE_ID", deviceId);
			}
			
			
			String url = String.format("%s/register/", mUrl);
			FormEncodingBuilder formBuilder = new FormEncodingBuilder();
			formBuilder.add("realm", mRealm);
			formBuilder.add("device_id", deviceId);
			SSServiceApi.createHttpRequestTask(gContext, url, formBuilder.build(), new SSSApiHttpRequestTask.ResponseHandler() {
				
				@Override
				public void handleResponse(boolean httpOk, String response) {
					boolean isNew = false;
					JSONObject obj = null;
					if (httpOk && response != null) {
						try {
							obj = new JSONObject(response);
							mPublicKey = obj.optString("public_key");
							mPrivateKey = obj.optString("private_key");
							mPlayerName = obj.optString("name");
							String serverSideRealm = obj.optString("realm");
							if (!mRealm.equals(serverSideRealm)) {
								Log.e(TAG, "Realm is different [" + mRealm + "] != [" + serverSideRealm + "]");
							}
							isNew = obj.optBoolean("new");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if (obj != null) {
						setPrefString("SSAPI_PUBLIC_KEY", mPublicKey);
						setPrefString("SSAPI_PRIVATE_KEY", mPrivateKey);
						setPrefString("SSAPI_REALM", mRealm);
						setPrefString("SSAPI_PLAYER_INFO_NAME", mPlayerName);
						listener.onSSSApiPlayerRegistered(true, isNew);
					} else {
						listener.onSSSApiPlayerRegistered(false, false);
					}
				}
			}).execute(mTaskExecutor);
		}
	}
	
	/**
	 * Posts the current private key with the device id. Any HTTP success counts: the body is not
	 * inspected, and the four session keys plus the cached fields are cleared. The device id and
	 * any provider user ids stay stored.
	 */
	public void playerUnRegister(final OnSSSApiPlayerUnRegisterListener listener) {
		String url = String.format("%s/unregister/", mUrl);
		String deviceId = getPrefString("SSAPI_DEVICE_ID", null);
		if (deviceId == null) {
			deviceId = SSUDID.getSSUDID(gContext);
			setPrefString("SSAPI_DEVICE_ID", deviceId);
		}
		FormEncodingBuilder formBuilder = new FormEncodingBuilder();
		formBuilder.add("private_key", getPrivateKey());
		formBuilder.add("device_id", deviceId);
		SSServiceApi.createHttpRequestTask(gContext, url, formBuilder.build(), new SSSApiHttpRequestTask.ResponseHandler() {
			@Override
			public void handleResponse(boolean httpOk, String response) {
				if (httpOk) {
					setPrefString("SSAPI_PUBLIC_KEY", null);
					setPrefString("SSAPI_PRIVATE_KEY", null);
					setPrefString("SSAPI_REALM", null);
					setPrefString("SSAPI_PLAYER_INFO_NAME", null);
					mPublicKey = null;
					mPrivateKey = null;
					mPlayerName = null;
					listener.onSSSApiPlayerUnRegistered(true);
				} else {
					listener.onSSSApiPlayerUnRegistered(false);
				}
			}
		}).execute(mTaskExecutor);
	}
	
	/**
	 * The tag is sent as _tag only when it is non-blank, but the listener always gets back the tag
	 * exactly as passed, including null or blank. Success needs only an HTTP success with a
	 * non-null body; the body is not parsed.
	 */
	public void playerClearMeta(String key, String tag, final OnSSSApiPlayerClearMetaListener listener) {
		String url = String.format("%s/clear_meta/", mUrl);
		FormEncodingBuilder formBuilder = new FormEncodingBuilder();
		formBuilder.add("private_key", getPrivateKey());
		formBuilder.add("key", key);
		if (tag != null && tag.trim().length() > 0) {
			formBuilder.add("_tag", tag);
		}
		final String fTag = tag;
		SSServiceApi.createHttpRequestTask(gContext, url, formBuilder.build(), new SSSApiHttpRequestTask.ResponseHandler() {
			@Override
			public void handleResponse(boolean httpOk, String response) {
				if (httpOk && response != null) {
					listener.onSSSApiPlayerClearMeta(true, fTag);
				} else {
					listener.onSSSApiPlayerClearMeta(false, fTag);
				}
			}
		}).execute(mTaskExecutor);
	}
	
	/**
	 * Identifies the player by public key in the query string, with the metadata key URL-encoded
	 * through Uri.encode, and passes no form body. A body that JSONVar.parse rejects is logged and
	 * reported as failure with a null result.
	 */
	public void playerGetMeta(String key, final OnSSSApiPlayerGetMetaListener listener) {
		String url = String.format("%s/get_meta?public_key=%s&key=%s", mUrl, getPublicKey(), Uri.encode(key));
		SSServiceApi.createHttpRequestTask(gContext, url, null, new SSSApiHttpRequestTask.ResponseHandler() {
			@Override
			public void handleResponse(boolean httpOk, String response) {
				if (httpOk && response != null) {
					try {
						listener.onSSSApiPlayerGetMeta(true, JSONVar.parse(response));
						return;
					} catch (Exception e) {
						SSLog.e(TAG, "", e);
					}
				}
				listener.onSSSApiPlayerGetMeta(false, null);
				
			}
		}).execute(mTaskExecutor);
	}
	

	/**
	 * Looks the player up by provider user id and client id instead of the stored keys, so it
	 * works before this device has registered. On success the tag comes from the reply's _tag, or
	 * "" when it is missing; on failure the caller's tag is echoed.
	 */
	public void playerGetMetaByKakaoId(String userId, String clientId, String key, final String tag, final OnSSSApiPlayerGetMetaByConnectIdListener listener) {
		String url = String.format("%s/connect/kakao/meta/", mUrl);
			FormEncodingBuilder formBuilder = new FormEncodingBuilder();
			formBuilder.add("key", key);
			formBuilder.add("user_id", userId);
			formBuilder.add("client_id", clientId);
			if (tag != null && tag.trim().length() > 0) {
				formBuilder.add("_tag", tag);
			}
		SSServiceApi.createHttpRequestTask(gContext, url, formBuilder.build(), new SSSApiHttpRequestTask.ResponseHandler() {
			@Override
			public void handleResponse(boolean httpOk, String response) {
				if (httpOk && response != null) {
					try {
						JSONObject res = new JSONObject(response);
						String tag = res.optString("_tag", "");
						listener.onSSSApiPlayerGetMetaByConnectId(true, JSONVar.parse(response), tag);
						return;
					} catch (Exception e) {
						SSLog.e(TAG, "", e);
					}
				}
				listener.onSSSApiPlayerGetMetaByConnectId(false, null, tag);
				
			}
		}).execute(mTaskExecutor);
	}
	
	public void playerGetMetaByFacebookId(String userId, String clientId, String key, final String tag, final OnSSSApiPlayerGetMetaByConnectIdListener listener) {
		String url = String.format("%s/connect/facebook/meta/", mUrl);
			FormEncodingBuilder formBuilder = new FormEncodingBuilder();
			formBuilder.add("key", key);
			formBuilder.add("user_id", userId);
			formBuilder.add("client_id", clientId);
			if (tag != null && tag.trim().length() > 0) {
				formBuilder.add("_tag", tag);
			}
		SSServiceApi.createHttpRequestTask(gContext, url, formBuilder.build(), new SSSApiHttpRequestTask.ResponseHandler() {
			@Override
			public void handleResponse(boolean httpOk, String response) {
				if (httpOk && response != null) {
					try {
						JSONObject res = new JSONObject(response);
						String tag = res.optString("_tag", "");
						listener.onSSSApiPlayerGetMetaByConnectId(true, JSONVar.parse(response), tag);
						return;
					} catch (Exception e) {
						SSLog.e(TAG, "", e);
					}
				}
				listener.onSSSApiPlayerGetMetaByConnectId(false, null, tag);
				
			}
		}).execute(mTaskExecutor);
	}
	
	/**
	 * getkey falls back to key when it is null or blank; for example key "score" with getKey ""
	 * sends getkey "score", and the result is read from the reply member "score". The operator is
	 * sent only when it is non-blank.
	 */
	public void playerSetMetaExtension(String key, JSONVar value, String tag, String getKey, String oper, final OnSSSApiPlayerSetMetaExtensionListener listener) {
		String url = String.format("%s/set_meta/", mUrl);
			FormEncodingBuilder formBuilder = new FormEncodingBuilder();
			
		String realGetKey;
		try {
			formBuilder.add("value", value.getJsonString());
			formBuilder.add("private_key", getPrivateKey());
			formBuilder.add("key", key);
			if (tag != null && tag.trim().length() > 0) {
				formBuilder.add("_tag", tag);
			}
		
			realGetKey = (getKey!=null&&getKey.trim().length()>0)? getKey: key;
			if (oper!=null&&oper.trim().length()>0) {
				formBuilder.add("operator", oper);
			}
			formBuilder.add("getkey", realGetKey);
		} catch (Exception e1) {
			listener.onSSSApiPlayerSetMetaExtension(false, null, tag);
			return;
		}
			final String fRealGetKey = realGetKey;
			final String fTag = tag;
			SSServiceApi.createHttpRequestTask(gContext, url, formBuilder.build(), new SSSApiHttpRequestTask.ResponseHandler() {
				@Override
				public void handleResponse(boolean httpOk, String response) {
					if (httpOk && response != null) {
						try {
							JSONObject res = new JSONObject(response);
							// Success needs "success": true and a JSON object under the resolved
							// get key; if that member is missing or not an object, getJSONObject
							// throws and the call reports failure with the caller's tag.
							if (res.optBoolean("success", false)) {
								String tag = res.optString("_tag", "");
								listener.onSSSApiPlayerSetMetaExtension(true, JSONVar.valueOf(res.getJSONObject(fRealGetKey)), tag);
								return;
							}
						} catch (Exception e) {
							SSLog.e(TAG, "", e);
						}
					}
					listener.onSSSApiPlayerSetMetaExtension(false, null, fTag);
					
				}
			}).execute(mTaskExecutor);
	}
	
	/**
	 * Same set_meta endpoint without tag, operator or getkey; only a reply whose "success" is true
	 * counts, and parse errors are reported as failure without logging.
	 */
	public void playerSetMeta(String key, JSONVar value, final OnSSSApiPlayerSetMetaListener listener) {
		String url = String.format("%s/set_meta/", mUrl);
		   
		FormEncodingBuilder formBuilder = new FormEncodingBuilder();
		try {
			formBuilder.add("value", value.getJsonString());
			formBuilder.add("private_key", getPrivateKey());
			formBuilder.add("key", key);
		} catch (Exception e) {
			listener.onSSSApiPlayerSetMeta(false);
			return;
		} 
		SSServiceApi.createHttpRequestTask(gContext, url, formBuilder.build(), new SSSApiHttpRequestTask.ResponseHandler() {
		    @Override
		    public void handleResponse(boolean httpOk, String response) {
		        try {
					if (httpOk && response != null) {
						JSONObject res = new JSONObject(response);
						if (res.optBoolean("success", false)) {
							listener.onSSSApiPlayerSetMeta(true);
							return;
						}
					}
				} catch (Exception e2) {
				}
		        listener.onSSSApiPlayerSetMeta(false);
		    }
		}).execute(mTaskExecutor);
	}


	/**
	 * On a successful reply the keys and name are cached and saved just as after registration.
	 * When "success" is false, the server's message is logged and the listener gets false, the
	 * same result as a network or parse failure.
	 */
	public void playerLogin(String email, String password, final OnSSSApiPlayerLoginListener listener) {
		   String url = String.format("%s/login/", mUrl);
		   String deviceId = getPrefString("SSAPI_DEVICE_ID", null);
			if (deviceId == null) {
				deviceId = SSUDID.getSSUDID(gContext);
				setPrefString("SSAPI_DEVICE_ID", deviceId);
			}
			FormEncodingBuilder formBuilder = new FormEncodingBuilder();
			formBuilder.add("realm", mRealm);
			formBuilder.add("email", email);
			formBuilder.add("password", password);
			formBuilder.add("device_id", deviceId);

			SSServiceApi.createHttpRequestTask(gContext, url, formBuilder.build(), new SSSApiHttpRequestTask.ResponseHandler() {
		    @Override
		    public void handleResponse(boolean httpOk, String response) {
		        try {
					if (httpOk && response != null) {
						JSONObject res = new JSONObject(response);
						boolean succ = res.optBoolean("success");
						if (succ) {
							mPublicKey = res.optString("public_key");
							mPrivateKey = res.optString("private_key");
							String serverSideRealm = res.optString("realm");
							if (!mRealm.equals(serverSideRealm)) {
								Log.e(TAG, "Realm is different [" + mRealm + "] != [" + serverSideRealm + "]");
							}
							mPlayerName = res.optString("name");
							setPrefString("SSAPI_PUBLIC_KEY", mPublicKey);
							setPrefString("SSAPI_PRIVATE_KEY", mPrivateKey);
							setPrefString("SSAPI_REALM", mRealm);
							setPrefString("SSAPI_PLAYER_INFO_NAME", mPlayerName);
							listener.onSSSApiPlayerLoggedin(true);
							return;
						} else {
							String message = res.optString("message");
							SSLog.e("SSAPI", message);
						}
					}
				} catch (Exception e2) {
				}
		        listener.onSSSApiPlayerLoggedin(false);
		    }
		}).execute(mTaskExecutor);
	}
	
	/**
	 * All values are forwarded as given strings, with no local checks; the result depends only on
	 * the reply's "success" flag.
	 */
	public void connectKakaoSendPayment(String userId, String clientId, String platform, String os, String price, String currency, String contryIso, final OnSSSApiConnectKakaoSendPaymentListener listener) {
		String url = String.format("%s/connect/kakao/payment/", mUrl);
		FormEncodingBuilder formBuilder = new FormEncodingBuilder(); 
		formBuilder.add("user_id", userId); 
		formBuilder.add("client_id", clientId); 
		formBuilder.add("platform", platform); 
		formBuilder.add("os", os); 
		formBuilder.add("price", price); 
		formBuilder.add("currency", currency); 
		formBuilder.add("country_iso", contryIso); 

		SSServiceApi.createHttpRequestTask(gContext,  url, formBuilder.build(), new SSSApiHttpRequestTask.ResponseHandler() {
			@Override
			public void handleResponse(boolean httpOk, String response) {
				try {
					if(httpOk && response != null) {
						JSONObject res = new JSONObject(response);
						boolean success = res.optBoolean("success", false);
						if (success) {
							listener.onSSSApiConnectkakaoSendPayment(true);
							return;
						}
					}
				} catch (Exception e) {
				}
				listener.onSSSApiConnectkakaoSendPayment(false);
			}
		}).execute(mTaskExecutor);
	}

    /**
     * Refreshes the cached name and email from the reply, with missing members becoming "", but
     * does not write them to preferences, so after a restart getPlayerName still returns the
     * stored registration name.
     */
    public void playerGetInfo(final OnSSSApiPlayerGetInfoListener listener) {
        String url = String.format("%s/get_info?public_key=%s", mUrl, getPublicKey());
        SSServiceApi.createHttpRequestTask(gContext, url, null, new SSSApiHttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean httpOk, String response) {
                if (httpOk && response != null) {
                    try {
                        JSONVar json = JSONVar.parse(response);

                        JSONObject res = json.getJSONObject();
                        mPlayerName = res.optString("name");
                        mPlayerEmail = res.optString("email");
                        listener.onSSSApiPlayerGetInfo(true, json);
                        return;
                    } catch (Exception e) {
                        SSLog.e(TAG, "", e);
                    }
                }
                listener.onSSSApiPlayerGetInfo(false, null);
            }
        }).execute(mTaskExecutor);
    }
    
    /**
     * Only non-null arguments are sent, so a null leaves that attribute unchanged on the server.
     * On success the cached name and email are updated in memory only.
     */
    public void playerSetInfo(String name, String email, String pw, String oldpw, final OnSSSApiPlayerSetInfoListener listener) {
        String url = String.format("%s/set_info/", mUrl);
        FormEncodingBuilder formBuilder = new FormEncodingBuilder();
        formBuilder.add("private_key", getPrivateKey());
        if (name != null)
        	formBuilder.add("name", name);
        if (email != null)
        	formBuilder.add("email", email);
        if (pw != null)
        	formBuilder.add("password", pw);
        if (oldpw != null)
        	formBuilder.add("old_password", oldpw);
        
        SSServiceApi.createHttpRequestTask(gContext, url, formBuilder.build(), new SSSApiHttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean httpOk, String response) {
                if (httpOk && response != null) {
                    try {
                        JSONObject res = new JSONObject(response);
                        if (res.optBoolean("success", false)) {
                          if (name != null)
                              mPlayerName = name; 
                          if (email != null)
                              mPlayerEmail = email; 
                          listener.onSSSApiPlayerSetInfo(true, null);
                          return;
                        } else {
                            // Failure carries the server's message when the reply has one; every
                            // other failure, including network and parse errors, reports the fixed
                            // text "error".
                            if (!res.isNull("message")) {
                                listener.onSSSApiPlayerSetInfo(false, res.getString("message"));
                                return;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                listener.onSSSApiPlayerSetInfo(false, "error");
            }
        }).execute(mTaskExecutor);
    }
    
	/**
	 * isNew is true only when the server reply says so; the cached shortcut and every failure
	 * report false.
	 */
	public interface OnSSSApiPlayerRegisterListener {
		void onSSSApiPlayerRegistered(boolean success, boolean isNew);
	}

	public interface OnSSSApiPlayerUnRegisterListener {
		void onSSSApiPlayerUnRegistered(boolean success);
	}

	public interface OnSSSApiPlayerLoginListener {
		void onSSSApiPlayerLoggedin(boolean success);
	}

	public interface OnSSSApiPlayerSetMetaListener {
		void onSSSApiPlayerSetMeta(boolean success);
	}
	
	public interface OnSSSApiPlayerSetMetaExtensionListener {
		void onSSSApiPlayerSetMetaExtension(boolean success, JSONVar getResult, String tag);
	}
	
	public interface OnSSSApiPlayerGetMetaListener {
		void onSSSApiPlayerGetMeta(boolean success, JSONVar getResult);
	}
	
	public interface OnSSSApiPlayerClearMetaListener {
		void onSSSApiPlayerClearMeta(boolean success, String tag);
	}
	
	public interface OnSSSApiPlayerGetMetaByConnectIdListener {
		void onSSSApiPlayerGetMetaByConnectId(boolean success, JSONVar value, String tag);
	}
	
	public interface OnSSSApiConnectKakaoSendPaymentListener {
		void onSSSApiConnectkakaoSendPayment(boolean success);
	}
    
    public interface OnSSSApiPlayerGetInfoListener {
        void onSSSApiPlayerGetInfo(boolean success, JSONVar info);
    }
    
    public interface OnSSSApiPlayerSetInfoListener {
        void onSSSApiPlayerSetInfo(boolean success, String message);
    }
    
    /**
     * Affects only this realm's instance and only requests built after the call, since each method
     * formats its URL when invoked.
     */
    public void setUrl(String apiBaseUrl) {
    	mUrl = apiBaseUrl;
    }
}
