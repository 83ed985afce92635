/*
 * Exercises SSGameIServiceAPI and its Unity front end SSUnityGameIServiceAPI against the game API
 * that StubServers answers. Each call is fired and its answer read back by callback name through
 * result, which goes to TestHost.unityResult. Player keys persist between calls within a test, so
 * order matters: register must come first wherever a logged-in player is needed, and several steps
 * read back state that earlier ones left. Reflection reaches into mInfo and SSApi.sInst to inspect
 * the meta cache and to make the API start over from stored keys.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicBoolean;

import host.NativeHost;
import host.TestHost;
import kr.co.sysavan.ssgamelib.unity.SSUnityGameIServiceAPI;
import kr.co.sysavan.sspatcher.SSApi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.GameApi;
import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class SSGameIServiceAPITest {

    @Before
    public void setUp() throws Exception {
        StubServers.start();
        TestHost.start();
        TestHost.unity(SSUnityGameIServiceAPI.sharedInstance());
    }

    /**
     * Gives the answer Unity got for the named callback; when one call site produced two answers,
     * successive calls read them in order, as the event test relies on.
     */
    static String result(String method) {
        return TestHost.unityResult(method);
    }

    /**
     * Asserts isNew true, so it only fits a state with no stored player keys.
     */
    static void register() {
        SSUnityGameIServiceAPI.playerRegisterToRealm("realm1");
        assertEquals("{\"isSucc\":true,\"isNew\":true}", result("OnPlayerRegisterToRealm"));
    }

    @Test
    public void registrationReusesTheStoredKeysUntilLogout() {
        assertFalse(SSUnityGameIServiceAPI.isLoggedIn());
        register();
        assertTrue(SSUnityGameIServiceAPI.isLoggedIn());
        String name = SSUnityGameIServiceAPI.getPlayerName();
        assertTrue(name.startsWith("player"));

        // Requests are cleared so the check below sees only what the second registration sent.
        StubServers.requests.clear();
        SSUnityGameIServiceAPI.playerRegisterToRealm("realm1");
        assertEquals("{\"isSucc\":true,\"isNew\":false}", result("OnPlayerRegisterToRealm"));
        // The stored keys are reused: the answer says not new and no register request reaches the
        // server.
        assertFalse(StubServers.requests.toString().contains("/player/register/"));

        SSUnityGameIServiceAPI.playerRegisterToFacebook("realm1", "fb-1", "token", "client");
        assertEquals("{\"isSucc\":true,\"isNew\":true}", result("OnPlayerRegisterToFacebook"));
        // A Facebook registration replaces the current player, so the name changes.
        assertNotEquals(name, SSUnityGameIServiceAPI.getPlayerName());
        SSUnityGameIServiceAPI.playerRegisterToKakao("realm1", "kk-1", "token", "client", "1.0");
        assertEquals("{\"isSucc\":true,\"isNew\":true}", result("OnPlayerRegisterToKakao"));

        SSUnityGameIServiceAPI.playerLogout();
        assertFalse(SSUnityGameIServiceAPI.isLoggedIn());
        // After logout the name reads as an empty string.
        assertEquals("", SSUnityGameIServiceAPI.getPlayerName());
        SSUnityGameIServiceAPI.setPlayer("realm1", "priv-9", "pub-9", "hana");
        assertTrue(SSUnityGameIServiceAPI.isLoggedIn());
        assertEquals("hana", SSUnityGameIServiceAPI.getPlayerName());
        SSUnityGameIServiceAPI.playerLogout();
        SSUnityGameIServiceAPI.playerRegisterToKakao("realm1", "kk-1", "token", "client", "1.0");
        // kk-1 was registered above, so registering it again after logout is not new.
        assertEquals("{\"isSucc\":true,\"isNew\":false}", result("OnPlayerRegisterToKakao"));

        // an unregistered player's keys are gone from memory too
        AtomicBoolean unregistered = new AtomicBoolean();
        // playerUnRegister reports through its callback; waitUntil keeps the host running until
        // true is set, and login must be gone afterwards.
        SSApi.inst().playerUnRegister("realm1", unregistered::set);
        TestHost.waitUntil(unregistered::get);
        assertFalse(SSUnityGameIServiceAPI.isLoggedIn());
    }

    @Test
    public void nativeGamesGetTheResultsThroughTheirNativeMethods() {
        // A null Unity handler sends results to the native methods that NativeHost records.
        SSGameIServiceAPI.setUnityHandler(null);
        SSGameIServiceAPI.playerRegisterToRealm("realm1");
        TestHost.waitFor(NativeHost.calls, "onPlayerRegisterToRealm(true, true)");
        SSGameIServiceAPI.counter("native", true);
        // The first increment of a fresh counter gives 1.
        assertEquals("onCounter(true, native, 1)", TestHost.waitFor(NativeHost.calls, "onCounter"));
    }

    @Test
    public void metaIsSetReadChangedClearedAndCachedEncrypted() throws Exception {
        register();
        SSUnityGameIServiceAPI.playerSetMetaByKey("gold", "10");
        // Setting meta answers with the plain string True rather than JSON.
        assertEquals("True", result("OnPlayerSetMetaByKey"));
        SSUnityGameIServiceAPI.playerGetMetaByKey("gold");
        JSONObject got = new JSONObject(result("OnPlayerGetMetaByKey"));
        assertTrue(got.getBoolean("isSucc"));
        // The meta field is itself a JSON string that holds the value.
        assertEquals(10, new JSONObject(got.getString("meta")).getInt("value"));

        // the local cache holds the answer encrypted and gives it back in plain text
        assertEquals(got.getString("meta"), SSUnityGameIServiceAPI.playerGetLocalMetaByKey("gold"));
        Field info = SSGameIServiceAPI.class.getDeclaredField("mInfo");
        info.setAccessible(true);
        // mInfo is a static Hashtable keyed by meta key; the stored text lacks the word value, so
        // it is not the plain JSON the game reads.
        String stored = (String) ((Hashtable<?, ?>) info.get(null)).get("gold");
        assertFalse(stored.contains("value"));

        // the five-argument form: add 5 under tag t1 and read gold back
        SSUnityGameIServiceAPI.playerSetMetaByKey("gold", "5", "t1", "gold", "+");
        JSONObject ext = new JSONObject(result("OnPlayerSetMetaExtensionByKey"));
        assertEquals("t1", ext.getString("tag"));
        // The stored 10 plus 5 gives 15.
        assertEquals(15, new JSONObject(ext.getString("meta")).getInt("value"));
        // The local cache is refreshed with the meta from this answer.
        assertEquals(ext.getString("meta"), SSUnityGameIServiceAPI.playerGetLocalMetaByKey("gold"));

        SSUnityGameIServiceAPI.playerClearMetaByKey("gold", "t2");
        // Clearing echoes back the tag it was given.
        assertEquals("{\"isSucc\":true,\"tag\":\"t2\"}", result("OnPlayerClearMetaByKey"));
        SSUnityGameIServiceAPI.clearLocalMeta();
        // A key missing from the cleared cache reads as an empty string.
        assertEquals("", SSUnityGameIServiceAPI.playerGetLocalMetaByKey("gold"));
    }

    @Test
    public void anotherPlayersMetaIsFoundByFacebookAndKakaoId() throws Exception {
        SSUnityGameIServiceAPI.playerRegisterToFacebook("realm1", "fb-7", "token", "client");
        result("OnPlayerRegisterToFacebook");
        // The value is quoted so it is stored as a JSON string.
        SSUnityGameIServiceAPI.playerSetMetaByKey("hero", "\"knight\"");
        assertEquals("True", result("OnPlayerSetMetaByKey"));

        SSUnityGameIServiceAPI.playerGetMetaByFacebookId("fb-7", "client", "hero", "t");
        JSONObject fb = new JSONObject(result("OnPlayerGetMetaByFacebookId"));
        assertEquals("knight", new JSONObject(fb.getString("meta")).getString("value"));
        assertEquals("t", fb.getString("tag"));
        SSUnityGameIServiceAPI.playerGetMetaByKakaoId("fb-7", "client", "hero", "t");
        // Ids are looked up per service: the Facebook id fb-7 is not found as a Kakao id.
        assertFalse(new JSONObject(result("OnPlayerGetMetaByKakaoId")).getBoolean("isSucc"));
    }

    @Test
    public void countersRiseAndAreRead() {
        SSUnityGameIServiceAPI.counter("visits", true);
        // true raises the counter and answers with the new count.
        assertEquals("{\"isSucc\":true,\"tag\":\"visits\",\"count\":1}", result("OnCounter"));
        SSUnityGameIServiceAPI.counter("visits", true);
        assertEquals("{\"isSucc\":true,\"tag\":\"visits\",\"count\":2}", result("OnCounter"));
        SSUnityGameIServiceAPI.counter("visits", false);
        // false reads the count without raising it, so 2 stays 2.
        assertEquals("{\"isSucc\":true,\"tag\":\"visits\",\"count\":2}", result("OnCounter"));
    }

    @Test
    public void eventsAreListedAndAppliedOnceUnlessRepeatable() throws Throwable {
        // a device west of UTC sends a negative offset
        TestHost.inTimeZone("America/New_York", this::listAndApplyEvents);
    }

    void listAndApplyEvents() throws Exception {
        register();
        SSUnityGameIServiceAPI.eventList(false);
        JSONArray events = new JSONArray(new JSONObject(result("OnEventList")).getString("meta"));
        // Only event ids are compared, as the JSON array string ids builds.
        assertEquals("[1,2]", ids(events));

        SSUnityGameIServiceAPI.eventApply(1);
        // Event 1 applies once; a second apply fails with count 0.
        assertEquals("{\"isSucc\":true,\"eventId\":1,\"count\":1}", result("OnEventApply"));
        SSUnityGameIServiceAPI.eventApply(1);
        assertEquals("{\"isSucc\":false,\"eventId\":1,\"count\":0}", result("OnEventApply"));
        SSUnityGameIServiceAPI.eventApply(2);
        SSUnityGameIServiceAPI.eventApply(2);
        // The first of the two answers is read and dropped; event 2 applies again and reaches
        // count 2.
        result("OnEventApply");
        assertEquals("{\"isSucc\":true,\"eventId\":2,\"count\":2}", result("OnEventApply"));

        SSUnityGameIServiceAPI.eventList(true);
        // The true flag yields a different list, [2,3].
        assertEquals("[2,3]", ids(new JSONArray(new JSONObject(result("OnEventList")).getString("meta"))));
    }

    /**
     * Collects event_id from each object in order, so two events with ids 1 and 2 give "[1,2]".
     */
    static String ids(JSONArray events) throws Exception {
        JSONArray ids = new JSONArray();
        for (int i = 0; i < events.length(); i++)
            ids.put(events.getJSONObject(i).getInt("event_id"));
        return ids.toString();
    }

    @Test
    public void aKakaoPaymentIsReported() {
        // Payments are cleared so index 0 is this test's.
        GameApi.payments.clear();
        // This seven-argument eventList overload sends a Kakao payment and answers on
        // OnSendPaymentToKakao.
        SSUnityGameIServiceAPI.eventList("kk-1", "client", "android", "aos", "1.99", "USD", "US");
        assertEquals("True", result("OnSendPaymentToKakao"));
        assertEquals("1.99", GameApi.payments.get(0).get("price"));
        SSUnityGameIServiceAPI.eventList("kk-1", "client", "android", "aos", "", "USD", "US");
        // An empty price is refused with False.
        assertEquals("False", result("OnSendPaymentToKakao"));
    }

    @Test
    public void withoutAPlayerOrWithAServerErrorUnityGetsAFailure() {
        SSUnityGameIServiceAPI.playerSetMetaByKey("gold", "1");
        // With no player, set answers False and get answers isSucc false with an empty meta
        // object.
        assertEquals("False", result("OnPlayerSetMetaByKey"));
        SSUnityGameIServiceAPI.playerGetMetaByKey("gold");
        assertEquals("{\"isSucc\":false,\"meta\":\"{}\"}", result("OnPlayerGetMetaByKey"));

        register();
        // failNext makes the next request fail with that status; the answer keeps the tag and
        // reports failure.
        StubServers.failNext = 500;
        SSUnityGameIServiceAPI.playerClearMetaByKey("gold", "t");
        assertEquals("{\"isSucc\":false,\"tag\":\"t\"}", result("OnPlayerClearMetaByKey"));
        StubServers.failNext = 503;
        SSUnityGameIServiceAPI.counter("visits", false);
        // A failed counter read reports count 0.
        assertEquals("{\"isSucc\":false,\"tag\":\"visits\",\"count\":0}", result("OnCounter"));
    }

    @Test
    public void aRestartedGameThatIsLoggedInUsesItsStoredKeys() throws Exception {
        register();
        SSUnityGameIServiceAPI.playerSetMetaByKey("gold", "3");
        assertEquals("True", result("OnPlayerSetMetaByKey"));

        Field inst = SSApi.class.getDeclaredField("sInst");
        inst.setAccessible(true);
        // Nulling sInst makes the next use build a new SSApi instance, which must load the stored
        // keys.
        inst.set(null, null);
        SSGameIServiceAPI.setActivity(TestHost.activity);
        assertTrue(SSUnityGameIServiceAPI.isLoggedIn());
        SSUnityGameIServiceAPI.playerGetMetaByKey("gold");
        // The value 3 written before the reset is read back through the new instance.
        assertEquals(3, new JSONObject(new JSONObject(result("OnPlayerGetMetaByKey")).getString("meta")).getInt("value"));
    }
}
