/*
 * Forwards player, meta-data, counter, payment and event requests to the SSApi singleton, then
 * returns each result on the CommonGLQueueMessage set through setQueueMessage. Every listener
 * copies its result into final locals and posts a Runnable. When that Runnable runs, it gives the
 * result to the handler if one is set, or otherwise to the native method of the same name.
 * Successful meta-data fetches are also kept in memory, encrypted with mDefaultSeed, in mInfo or
 * mKakaoInfo. playerGetLocalMetaByKey reads mInfo back without a network call.
 */
package kr.co.sysavan;

import android.app.Activity;

import java.util.Hashtable;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sspatcher.SSApi;
import kr.co.sysavan.sspatcher.SSCrypto;
import kr.co.sysavan.ssutils.SSUtils;

import org.json.JSONObject;

public class SSGameIServiceAPI {
	private static boolean mUnityMode = false;
	private static Activity mAct = null;
	/**
	 * Every listener posts its result through this, so it must be set before the first result
	 * arrives, or the listener throws a NullPointerException.
	 */
	private static CommonGLQueueMessage mQueueMessage = null;
	/**
	 * Used as the key by both setEncryptVal and getDecryptVal, so a cached value can only be read
	 * back while this stays the same.
	 */
	private static String mDefaultSeed = "<ENCRYPTION_SEED>";
	private static SSGameIServiceAPIUnityHandler mUnityHandler = null;
	/**
	 * Encrypted meta-data text keyed by request key. It is filled on success by playerGetMetaByKey
	 * and playerSetMetaExtensionByKey, read by playerGetLocalMetaByKey and emptied by
	 * clearLocalMeta.
	 */
	private static Hashtable<String, Object> mInfo = new Hashtable<String, Object>();
	/**
	 * Filled by both connect-id lookups, so the same key from either one overwrites the other;
	 * clearLocalMeta leaves it untouched.
	 */
	private static Hashtable<String, Object> mKakaoInfo = new Hashtable<String, Object>();

	public static void setActivity(Activity act) {
		mAct = act;
		// act must not be null, since getApplication is called on it.
		SSApi.inst().setApplication(mAct.getApplication());
	}

	public static void setQueueMessage(CommonGLQueueMessage q) {
		mQueueMessage = q;
	}

	/**
	 * Adds no members, so any CommonGLQueueMessage can be passed to setQueueMessage.
	 */
	public static interface SSGameIServiceAPIQueueMessage extends
			CommonGLQueueMessage {
	}

	/**
	 * Each method has the same name and parameters as one of the native callbacks below, so
	 * switching between handler and native delivery keeps the same arguments.
	 */
	public static interface SSGameIServiceAPIUnityHandler {
		public void onPlayerSetMetaByKey(boolean isSuccess);

		public void onPlayerSetMetaExtensionByKey(boolean isSuccess,
				String info, String tag);

		public void onPlayerClearMetaByKey(boolean isSuccess, String tag);

		public void onPlayerRegisterToRealm(boolean isSuccess, boolean isNew);

		public void onPlayerRegisterToFacebook(boolean isSuccess, boolean isNew);

		public void onPlayerRegisterToKakao(boolean isSuccess, boolean isNew);

		public void onPlayerGetMetaByKakaoId(boolean isSuccess, String info,
				String tag);

		public void onPlayerGetMetaByFacebookId(boolean isSuccess, String info,
				String tag);

		public void onSendPaymentToKakao(boolean isSuccess);

		public void onPlayerGetMetaByKey(boolean isSuccess, String info);

		public void onCounter(boolean isSuccess, String key, int cnt);

		public void onEventList(boolean isSuccess, String info);

		public void onEventApply(boolean isSuccess, int eventId, int cnt);
	}

	/**
	 * Logged in means SSApi holds a private key that SSUtils.isEmptyString does not reject.
	 */
	public static boolean isLoggedIn() {
		String s = SSApi.inst().getPrivateKey();
		boolean emptyStr = SSUtils.isEmptyString(s);
		return !emptyStr;
	}

	/**
	 * Every result goes to the handler while one is set; passing null goes back to the native
	 * callbacks.
	 */
	public static void setUnityHandler(SSGameIServiceAPIUnityHandler handler) {
		mUnityMode = (handler != null);
		mUnityHandler = handler;
	}

	/**
	 * If encryption throws, the stack trace is printed and "" is stored under k instead. Hashtable
	 * rejects a null k or info, so those throw.
	 */
	public static void setEncryptVal(String k, String v,
			Hashtable<String, Object> info) {
		String eValue = "";
		try {
			eValue = SSCrypto.LegacySimpleCrypto.encrypt(mDefaultSeed, v);
		} catch (Exception e) {
			e.printStackTrace();
		}
		info.put(k, eValue);
	}

	/**
	 * Returns "" when k is absent or decryption throws, so a missing key cannot be told apart from
	 * a cached empty value.
	 */
	public static String getDecryptVal(String k,
			Hashtable<String, Object> info) {
		Object obj = info.get(k);
		String ret = "";
		if (obj != null) {
			String eValue = obj.toString();
			try {
				ret = SSCrypto.LegacySimpleCrypto.decrypt(mDefaultSeed, eValue);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	// native functions
	public static native void onPlayerSetMetaByKey(boolean isSuccess);

	/**
	 * Called here only from queued Runnables, and only while no handler is set.
	 */
	public static native void onPlayerSetMetaExtensionByKey(boolean isSuccess,
			String info, String tag);

	public static native void onPlayerClearMetaByKey(boolean isSuccess,
			String tag);

	public static native void onPlayerRegisterToRealm(boolean isSuccess,
			boolean isNew);

	public static native void onPlayerRegisterToFacebook(boolean isSuccess, boolean isNew);
	public static native void onPlayerRegisterToKakao(boolean isSuccess, boolean isNew);

	public static native void onPlayerGetMetaByKakaoId(boolean isSuccess, String info, String tag);
	public static native void onPlayerGetMetaByFacebookId(boolean isSuccess, String info, String tag);
	
	public static native void onSendPaymentToKakao(boolean isSuccess);

	public static native void onPlayerGetMetaByKey(boolean isSuccess,
			String info);
	
	public static native void onCounter(boolean isSuccess, String key, int cnt);

	public static native void onEventList(boolean isSuccess, String info);
	
	public static native void onEventApply(boolean isSuccess, int eventId, int cnt);

	/**
	 * Leaves mInfo and mKakaoInfo as they are; call clearLocalMeta to drop the cached meta-data as
	 * well.
	 */
	public static void playerLogout() {
		SSApi.inst().playerLogout();
	}

	public static String getPlayerName() {
		// A null name becomes "", so callers never receive null.
		String name = SSApi.inst().getPlayerName();
		if (name == null) {
			name = "";
		}
		return name;
	}

	public static void setPlayer(String realm, String privateKey,
			String publicKey, String name) {
		SSApi.inst().setPlayer(realm, privateKey, publicKey, name);
	}
	
	public static void playerRegisterToFacebook(String realm, String userId, String accToken, String clientId) {
		SSApi.inst().playerRegisterToFacebook(realm, userId, accToken, clientId, new SSApi.OnSSApiPlayerRegisterListener() {
			
			@Override
			public void onSSApiPlayerRegistered(boolean succ, boolean isNew) {
				final boolean fSucc = succ;
				final boolean fIsNew = isNew;
				mQueueMessage.run(new Runnable() {
					@Override
					public void run() {
						// The handler is checked when the Runnable runs, not when the request is
						// made, so setting or clearing it meanwhile changes where this result
						// goes.
						if (mUnityHandler != null)
							mUnityHandler.onPlayerRegisterToFacebook(fSucc, fIsNew);
						else
							onPlayerRegisterToFacebook(fSucc, fIsNew);
					}
				});
			}
		});
	}
	
	public static void playerRegisterToKakao(String realm, String userId, String accToken, String clientId, String sdkVer) {
		SSApi.inst().playerRegisterToKakao(realm, userId, accToken, clientId, sdkVer, new SSApi.OnSSApiPlayerRegisterListener() {
			
			@Override
			public void onSSApiPlayerRegistered(boolean succ, boolean isNew) {
				final boolean fSucc = succ;
				final boolean fIsNew = isNew;
				mQueueMessage.run(new Runnable() {
					@Override
					public void run() {
						if (mUnityHandler != null)
							mUnityHandler.onPlayerRegisterToKakao(fSucc, fIsNew);
						else
							onPlayerRegisterToKakao(fSucc, fIsNew);
					}
				});
			}
		});
	}

	/**
	 * Same flow as the two connect-id registrations, without account credentials.
	 */
	public static void playerRegisterToRealm(String realm) {
		SSApi.inst().playerRegister(realm, new SSApi.OnSSApiPlayerRegisterListener() {
			@Override
			public void onSSApiPlayerRegistered(boolean succ, boolean isNew) {
				final boolean fSucc = succ;
				final boolean fIsNew = isNew;
				mQueueMessage.run(new Runnable() {
					@Override
					public void run() {
						if(mUnityHandler!=null)
							mUnityHandler.onPlayerRegisterToRealm(fSucc, fIsNew);
						else 
							onPlayerRegisterToRealm(fSucc, fIsNew);
					}
				});
			}
		});
	}

	/**
	 * Gives the text from the last successful fetch of key, decrypted, or "" if none has been
	 * cached.
	 */
	public static String playerGetLocalMetaByKey(String key) {
		return getDecryptVal(key,mInfo);
	}

	/**
	 * Only mInfo is emptied; entries in mKakaoInfo survive.
	 */
	public static void clearLocalMeta() {
		mInfo.clear();
	}

	public static void playerGetMetaByKey(final String key) {
		SSApi.inst().playerGetMeta(key, new SSApi.OnSSApiPlayerGetMetaListener() {

			@Override
			public void onSSApiPlayerGetMeta(final boolean succ,
					final Object obj) {

				// A null result becomes "{}", so callers always get JSON-shaped text.
				final String fObj = (obj != null) ? obj.toString() : "{}";
				mQueueMessage.run(new Runnable() {
					@Override
					public void run() {
						// The value is cached before the callback fires, so a callback that calls
						// playerGetLocalMetaByKey(key) already sees the new value.
						if(succ)
							setEncryptVal(key, fObj, mInfo);
						if (mUnityHandler != null)
							mUnityHandler.onPlayerGetMetaByKey(succ, fObj);
						else
							onPlayerGetMetaByKey(succ, fObj);
					}
				});
			}
		});
	}

	/**
	 * Does not touch mInfo, so the local copy stays stale until the next fetch or extension call.
	 */
	public static void playerSetMetaByKey(String key, String val) {
		SSApi.inst().playerSetMeta(key, val, new SSApi.OnSSApiPlayerSetMetaListener() {
			@Override
			public void onSSApiPlayerSetMeta(boolean succ) {
				final boolean fSucc = succ;
				mQueueMessage.run(new Runnable() {
					@Override
					public void run() {
						if (mUnityHandler != null)
							mUnityHandler.onPlayerSetMetaByKey(fSucc);
						else
							onPlayerSetMetaByKey(fSucc);
					}
				});
			}
		});
	}

	/**
	 * The returned object is cached under getKey, not key, and the tag reported back comes from
	 * the listener.
	 */
	public static void playerSetMetaExtensionByKey(final String key, String val,
			String tag, final String getKey, String oper) {
		SSApi.inst().playerSetMetaExtension(key, val, tag, getKey, oper,
				new SSApi.OnSSApiPlayerSetMetaExtensionListener() {

					@Override
					public void onSSApiPlayerSetMetaExtension(
							final boolean succ, final Object obj,
							final String tag) {

						final String fObj = (obj != null) ? obj.toString()
								: "{}";
						mQueueMessage.run(new Runnable() {

							@Override
							public void run() {
								if(succ)
									setEncryptVal(getKey,fObj,mInfo);
								if (mUnityHandler != null)
									mUnityHandler.onPlayerSetMetaExtensionByKey(succ, fObj, tag);
								else
									onPlayerSetMetaExtensionByKey(succ, fObj, tag);
							}
						});
					}
				});
	}

	/**
	 * The cached copy in mInfo is not removed.
	 */
	public static void playerClearMetaByKey(String key, String tag) {
		SSApi.inst().playerClearMeta(key, tag,
				new SSApi.OnSSApiPlayerClearMetaListener() {

					@Override
					public void onSSApiPlayerClearMeta(boolean succ,
							final String tag) {

						final boolean fSucc = succ;
						mQueueMessage.run(new Runnable() {

							@Override
							public void run() {
								if (mUnityHandler != null)
									mUnityHandler.onPlayerClearMetaByKey(fSucc, tag);
								else
									onPlayerClearMetaByKey(fSucc, tag);
							}
						});
					}
				});
	}

	/**
	 * Only the success flag reaches the callback.
	 */
	public static void sendPaymentToKakao(String userId, String clientId,
			String platform, String os, String price,
			String currency, String contryIso) {
		SSApi.inst().connectKakaoSendPayment(userId, clientId, platform,
				os, price, currency, contryIso,
				new SSApi.OnSSApiConnectKakaoSendPaymentListener() {
					@Override
					public void onSSApiConnectkakaoSendPayment(boolean succ) {

						final boolean fSucc = succ;
						mQueueMessage.run(new Runnable() {
							@Override
							public void run() {
								if (mUnityHandler != null)
									mUnityHandler.onSendPaymentToKakao(fSucc);
								else
									onSendPaymentToKakao(fSucc);
							}
						});
					}
				});
	}

	/**
	 * A failed request, or text that is not valid JSON, reports false. A missing "value" gives 0.
	 */
	private static void processCounter(final boolean succ, final String key,
			Object obj) {
		// A null result becomes "{}". That text parses and gives count 0 while keeping succ as
		// reported.
		final String fObj = (obj!=null) ? obj.toString() : "{}";
		mQueueMessage.run(new Runnable() {
			@Override
			public void run() {
				int count=0;
				boolean ok = succ;
				try{
					JSONObject jobj = new JSONObject(fObj);
					// For example, {"value":7} gives 7, while {} or a non-numeric "value" gives 0.
					count = jobj.optInt("value",0);
				} catch (Exception e) {
					ok = false;
				}
				if (mUnityHandler != null)
					mUnityHandler.onCounter(ok, key, count);
				else
					onCounter(ok, key, count);
			}
		});		
	}

	public static void counter(String key,
			boolean update) {
		// update true adds 1 through counterDetailSet, and false only reads. Both results go
		// through processCounter with the key the listener returns.
		if (update) {
			SSApi.inst().counterDetailSet(key, 1, null,
					null, new SSApi.OnSSApiCounterDetailSetListener() {

						@Override
						public void onSSApiCounterDetailSet(boolean succ,
								final String key, Object obj) {
							processCounter(succ, key, obj);
						}
					});
		} else {
			SSApi.inst().counterDetailGet(key,
					new SSApi.OnSSApiCounterDetailGetListener() {

						@Override
						public void onSSApiCounterDetailGet(boolean succ,
								final String key, Object obj) {
							processCounter(succ, key, obj);
						}
					});
		}
	}
	
	public static void playerGetMetaByFacebookId(String userId, String clientId, final String key, String tag) {
		SSApi.inst().playerGetMetaByFacebookId(userId, clientId, key, tag, new SSApi.OnSSApiPlayerGetMetaByConnectIdListener() {
			
			@Override
			public void onSSApiPlayerGetMetaByConnectId(boolean succ, Object obj, String tag) {
				final boolean fSucc = succ;
				final String fObj = (obj!=null)?obj.toString():"{}";
				final String fTag = tag;
				mQueueMessage.run(new Runnable() {
					@Override
					public void run() {
						// Cached in mKakaoInfo, which the Kakao lookup also fills.
						if(fSucc)
							setEncryptVal(key,fObj,mKakaoInfo);
						if (mUnityHandler != null)
							mUnityHandler.onPlayerGetMetaByFacebookId(fSucc,fObj,fTag);
						else
							onPlayerGetMetaByFacebookId(fSucc,fObj,fTag);
					}
				});
			}
		});
	}
	
	public static void playerGetMetaByKakaoId(String userId, String clientId, final String key, String tag) {
		SSApi.inst().playerGetMetaByKakaoId(userId, clientId, key, tag, new SSApi.OnSSApiPlayerGetMetaByConnectIdListener() {
			@Override
			public void onSSApiPlayerGetMetaByConnectId(boolean succ, Object obj, String tag) {
				final boolean fSucc = succ;
				final String fObj = (obj!=null)?obj.toString():"{}";
				final String fTag = tag;
				mQueueMessage.run(new Runnable() {
					@Override
					public void run() {
						if(fSucc)
							setEncryptVal(key,fObj,mKakaoInfo);
						if (mUnityHandler != null)
							mUnityHandler.onPlayerGetMetaByKakaoId(fSucc,fObj,fTag);
						else
							onPlayerGetMetaByKakaoId(fSucc,fObj,fTag);
					}
				});
			}
		});
	}
	
	public static void eventList(boolean showAll) {
		SSApi.inst().eventList(showAll, new SSApi.OnSSApiEventListListener() {
			
			@Override
			public void onSSApiEventList(boolean succ, Object obj) {
				final boolean fSucc = succ;
				// The raw text is passed on unparsed; a null result becomes "{}".
				final String fObj = (obj!=null)?obj.toString():"{}"; 
				mQueueMessage.run(new Runnable() {
					
					@Override
					public void run() {
						if (mUnityHandler != null)
							mUnityHandler.onEventList(fSucc,fObj);
						else
							onEventList(fSucc,fObj);
					}
				});				
			}
		});		
	}
		
	public static void eventApply(final int eventId) {
		SSApi.inst().eventApplyByEventId(eventId, new SSApi.OnSSApiEventApplyListener() {
			@Override
			public void onSSApiEventApplied(boolean succ, int count) {
				final boolean fSucc = succ;
				final int fCount = count;
				mQueueMessage.run(new Runnable() {
					@Override
					public void run() {
						// eventId is the one captured from the request, while the count comes from
						// the listener.
						if (mUnityHandler != null)
							mUnityHandler.onEventApply(fSucc,eventId,fCount);
						else
							onEventApply(fSucc,eventId,fCount);
					}
				});				
			}
		});
	}
}
