/*
 * Connects SSGameIServiceAPI player, metadata, counter, event and payment calls to a listener.
 * Static methods forward requests straight to SSGameIServiceAPI, while results come back through
 * the handler registered by the first sharedInstance call. Each result callback packs its values
 * into a JSON string, or a bare True/False for the two boolean-only results. It then passes that
 * string to SSUnityCBHandler.CallFunc with the stored listener name and an event name. The static
 * request methods work without sharedInstance, but results are relayed only after sharedInstance
 * has run and a handler has been set.
 */
package kr.co.sysavan.ssgamelib.unity;

import kr.co.sysavan.SSGameIServiceAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class SSUnityGameIServiceAPI {
    private static SSUnityGameIServiceAPI mInst = null;

    private String mUnityListener = null;
    private SSUnityCBHandler mUnityCBHandler = null;

    /**
     * Repeated calls return the same object without registering another handler.
     */
    public static SSUnityGameIServiceAPI sharedInstance() {
        if(mInst==null) {
            mInst = new SSUnityGameIServiceAPI();

            mInst.initHandler();
        }

        return mInst;
    }
    void initHandler() {
        // None of these callbacks checks mUnityCBHandler for null, so setUnityCBHandler must be
        // called before any result can arrive.
        SSGameIServiceAPI.setUnityHandler(new SSGameIServiceAPI.SSGameIServiceAPIUnityHandler() {
            @Override
            public void onPlayerRegisterToRealm(boolean isSucc, boolean isNewPlayer) {
                // jsonText stays null if a put throws, and null is then passed as the payload. The
                // same pattern repeats in every JSON-building callback below.
                String jsonText = null;
                try {
                    JSONObject jo = new JSONObject();
                    jo.put("isSucc", isSucc);
                    // The isNew key carries isNewPlayer. For example, a successful registration of
                    // an existing player sends isSucc true and isNew false.
                    jo.put("isNew", isNewPlayer);
                    jsonText = jo.toString();
                }catch (JSONException e) { }
                mUnityCBHandler.CallFunc(mUnityListener, "OnPlayerRegisterToRealm", jsonText);
            }

            @Override
            public void onPlayerGetMetaByKey(boolean isSucc, String metaVal) {
                String jsonText = null;
                try {
                    JSONObject jo = new JSONObject();
                    jo.put("isSucc", isSucc);
                    // org.json drops a key whose value is null, so a null metaVal leaves meta out
                    // of the payload entirely.
                    jo.put("meta", metaVal);
                    jsonText = jo.toString();
                }catch (JSONException e) { }
                mUnityCBHandler.CallFunc(mUnityListener, "OnPlayerGetMetaByKey", jsonText);
            }

            @Override
            public void onPlayerSetMetaByKey(boolean isSucc) {
                // The payload is the plain text True or False, not JSON, so the receiver must
                // parse this event differently from the others.
                mUnityCBHandler.CallFunc(mUnityListener, "OnPlayerSetMetaByKey", (isSucc? "True" : "False"));
            }

            @Override
            public void onPlayerSetMetaExtensionByKey(boolean isSucc, String metaVal, String tag) {
                String jsonText = null;
                try {
                    JSONObject jo = new JSONObject();
                    jo.put("isSucc", isSucc);
                    jo.put("meta", metaVal);
                    jo.put("tag", tag);
                    jsonText = jo.toString();
                }catch (JSONException e) { }
                mUnityCBHandler.CallFunc(mUnityListener, "OnPlayerSetMetaExtensionByKey", jsonText);
            }

            @Override
            public void onPlayerClearMetaByKey(boolean isSucc, String tag) {
                String jsonText = null;
                try {
                    JSONObject jo = new JSONObject();
                    jo.put("isSucc", isSucc);
                    jo.put("tag", tag);
                    jsonText = jo.toString();
                }catch (JSONException e) { }
                mUnityCBHandler.CallFunc(mUnityListener, "OnPlayerClearMetaByKey", jsonText);
            }

            @Override
            public void onCounter(boolean isSucc, String key, int count) {
                String jsonText = null;
                try {
                    JSONObject jo = new JSONObject();
                    jo.put("isSucc", isSucc);
                    // The counter key goes out under the name tag, not key. For example, key daily
                    // with count 3 yields isSucc, tag daily and count 3.
                    jo.put("tag", key);
                    jo.put("count", count);
                    jsonText = jo.toString();
                }catch (JSONException e) { }
                mUnityCBHandler.CallFunc(mUnityListener, "OnCounter", jsonText);
            }

            @Override
            public void onPlayerRegisterToKakao(boolean isSucc, boolean isNewPlayer) {
                String jsonText = null;
                try {
                    JSONObject jo = new JSONObject();
                    jo.put("isSucc", isSucc);
                    jo.put("isNew", isNewPlayer);
                    jsonText = jo.toString();
                }catch (JSONException e) { }
                mUnityCBHandler.CallFunc(mUnityListener, "OnPlayerRegisterToKakao", jsonText);
            }

            @Override
            public void onPlayerGetMetaByKakaoId(boolean isSucc, String metaVal, String tag) {
                String jsonText = null;
                try {
                    JSONObject jo = new JSONObject();
                    jo.put("isSucc", isSucc);
                    // Kakao and Facebook metadata lookups share the isSucc, meta and tag layout
                    // used by OnPlayerSetMetaExtensionByKey.
                    jo.put("meta", metaVal);
                    jo.put("tag", tag);
                    jsonText = jo.toString();
                }catch (JSONException e) { }
                mUnityCBHandler.CallFunc(mUnityListener, "OnPlayerGetMetaByKakaoId", jsonText);
            }

            @Override
            public void onSendPaymentToKakao(boolean isSucc) {
                // Like OnPlayerSetMetaByKey, this result is the bare string True or False.
                mUnityCBHandler.CallFunc(mUnityListener, "OnSendPaymentToKakao", (isSucc? "True" : "False"));
            }

            @Override
            public void onPlayerRegisterToFacebook(final boolean isSucc, final boolean isNewAccount) {
                String jsonText = null;
                try {
                    JSONObject jo = new JSONObject();
                    jo.put("isSucc", isSucc);
                    // The Facebook result puts isNewAccount under the isNew key, matching the
                    // realm and Kakao registration payloads.
                    jo.put("isNew", isNewAccount);
                    jsonText = jo.toString();
                }catch (JSONException e) { }
                mUnityCBHandler.CallFunc(mUnityListener, "OnPlayerRegisterToFacebook", jsonText);
            }
            @Override
            public void onPlayerGetMetaByFacebookId(final boolean isSucc, final String metaVal, final String tag) {
                String jsonText = null;
                try {
                    JSONObject jo = new JSONObject();
                    jo.put("isSucc", isSucc);
                    jo.put("meta", metaVal);
                    jo.put("tag", tag);
                    jsonText = jo.toString();
                }catch (JSONException e) { }
                mUnityCBHandler.CallFunc(mUnityListener, "OnPlayerGetMetaByFacebookId", jsonText);
            }

            @Override
            public void onEventList(boolean isSucc, String resJson) {
                String jsonText = null;
                try {
                    JSONObject jo = new JSONObject();
                    jo.put("isSucc", isSucc);
                    // resJson is stored as a string value under meta. It therefore arrives as an
                    // escaped string inside the object and must be parsed a second time.
                    jo.put("meta", resJson);
                    jsonText = jo.toString();
                }catch (JSONException e) { }
                mUnityCBHandler.CallFunc(mUnityListener, "OnEventList", jsonText);
            }

            @Override
            public void onEventApply(boolean isSucc, int eventIdx, int rewardCnt) {
                String jsonText = null;
                try {
                    JSONObject jo = new JSONObject();
                    jo.put("isSucc", isSucc);
                    // eventIdx is sent under eventId and rewardCnt under count.
                    jo.put("eventId", eventIdx);
                    jo.put("count", rewardCnt);
                    jsonText = jo.toString();
                }catch (JSONException e) { }
                mUnityCBHandler.CallFunc(mUnityListener, "OnEventApply", jsonText);
            }
        });
    }

    /**
     * Both the handler and the listener are read each time a result arrives, so replacing either
     * one redirects all later results.
     */
    public void setUnityCBHandler(SSUnityCBHandler callback) {
        this.mUnityCBHandler = callback;
    }

    public void setUnityListener(String listener) {
        this.mUnityListener = listener;
    }

    public static void setPlayer(String uniqueId, String sscUuid, String platform, String clientVersion)  {SSGameIServiceAPI.setPlayer(uniqueId, sscUuid, platform, clientVersion); }

    public static void playerRegisterToRealm(String playerName)  {
        SSGameIServiceAPI.playerRegisterToRealm(playerName);
    }

    public static void playerRegisterToFacebook(String fbUserId, String sscUuid, String fbAccessToken, String fbUserNickname)  {
        SSGameIServiceAPI.playerRegisterToFacebook(fbUserId, sscUuid, fbAccessToken, fbUserNickname);
    }

    /**
     * All five arguments are passed positionally to SSGameIServiceAPI.playerRegisterToKakao,
     * including the three fb-named ones.
     */
    public static void playerRegisterToKakao(String fbUserId, String sscUuid, String fbAccessToken, String fbUserNickname, String kakaoAccessToken )  {
        SSGameIServiceAPI.playerRegisterToKakao(fbUserId, sscUuid, fbAccessToken, fbUserNickname, kakaoAccessToken);
    }

    public static void playerGetMetaByKey(String metaKey)  {
        SSGameIServiceAPI.playerGetMetaByKey(metaKey);
    }

    public static void playerGetMetaByFacebookId(String uniqueId, String platform, String fbAccessToken, String metaKey)  {
        SSGameIServiceAPI.playerGetMetaByFacebookId(uniqueId, platform, fbAccessToken, metaKey);
    }

    public static void playerGetMetaByKakaoId(String uniqueId, String platform, String kakaoAccessToken, String metaKey)  {
        SSGameIServiceAPI.playerGetMetaByKakaoId(uniqueId, platform, kakaoAccessToken, metaKey);
    }

    public static void playerSetMetaByKey(String metaKey, String metaValue)  {
        SSGameIServiceAPI.playerSetMetaByKey(metaKey, metaValue);
    }

    /**
     * This five-argument overload of playerSetMetaByKey calls playerSetMetaExtensionByKey instead.
     * The matching callback in this class is therefore onPlayerSetMetaExtensionByKey, which relays
     * meta and tag rather than the True/False OnPlayerSetMetaByKey payload.
     */
    public static void playerSetMetaByKey(String metaKey, String metaValue, String operStr, String unityTag, String fbAccessToken) { SSGameIServiceAPI.playerSetMetaExtensionByKey(metaKey, metaValue, operStr, unityTag, fbAccessToken); }

    public static void playerClearMetaByKey(String metaKey, String unityTag)  {
        SSGameIServiceAPI.playerClearMetaByKey(metaKey, unityTag);
    }

    /**
     * Returns the value directly, unlike playerGetMetaByKey, which returns nothing.
     */
    public static String playerGetLocalMetaByKey(String metaKey)  {
        return SSGameIServiceAPI.playerGetLocalMetaByKey(metaKey);
    }

    public static void clearLocalMeta() { SSGameIServiceAPI.clearLocalMeta(); }

    public static void playerLogout() { SSGameIServiceAPI.playerLogout(); }

    public static String getPlayerName()
    {
        return SSGameIServiceAPI.getPlayerName();
    }

    public static boolean isLoggedIn() {
        return SSGameIServiceAPI.isLoggedIn();
    }

    /**
     * eventApply, counter and eventList return nothing. In this class, the onEventApply, onCounter
     * and onEventList callbacks are where their results appear.
     */
    public static void eventApply(int eventIndex) {  SSGameIServiceAPI.eventApply(eventIndex); }

    public static void counter(String key, boolean isLocaleCounterType) {  SSGameIServiceAPI.counter(key, isLocaleCounterType); }

    public static void eventList(boolean isSkipTimeIssue) {  SSGameIServiceAPI.eventList(isSkipTimeIssue); }

    /**
     * This seven-argument eventList overload forwards all seven payment values, in order, to
     * sendPaymentToKakao. The outcome relayed by this class is the True/False OnSendPaymentToKakao
     * event.
     */
    public static void eventList(String transactionId, String productId, String subscriptionYn, String subscriptionPeriod, String price, String currency, String receipt) {  SSGameIServiceAPI.sendPaymentToKakao(transactionId,productId,subscriptionYn,subscriptionPeriod,price,currency,receipt); }


}
